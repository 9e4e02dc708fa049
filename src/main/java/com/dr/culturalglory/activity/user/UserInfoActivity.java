/*
 * Shows the signed-in reader's profile and lets them turn face capture on or off. The user id
 * comes from the "data" preferences when the screen is created. Each onResume calls loadDetail,
 * which fills the views, sets isFace and sets the switch and header image to the server's state.
 * Both the switch listener and the confirm dialog send openAndClose and then call onResume, so the
 * screen reloads from the server. Every request is kept in callList so that freeResources can
 * cancel the ones still pending when the activity finishes.
 */
package com.dr.culturalglory.activity.user;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.Reader;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.service.HttpService;
import com.dr.culturalglory.util.CommonUtil;
import com.dr.culturalglory.util.DownLoadUtil;
import com.dr.culturalglory.util.permission.PermissionListener;
import com.dr.culturalglory.util.permission.PermissionUtil;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
    SharedPreferences pref;
    GifImageView backButton;
    String userId;
    HttpService httpService;
    LinearLayoutCompat progressBar;
    RoundedImageView headerImg;
    Switch openSwitch;
    AppCompatTextView nameView;
    AppCompatTextView cardView;
    AppCompatTextView sexView;
    AppCompatTextView birthday;
    AppCompatTextView stateView;
    AppCompatTextView timeView;
    AppCompatTextView readerTypeView;
    LinearLayoutCompat peopleBlock;
    AppCompatTextView phoneView;
    LinearLayoutCompat studentBlock;
    /**
     * Face-capture state from the last loaded reader. The switch listener compares against it to
     * tell a user toggle from loadDetail's own setChecked, and onClick uses it to choose between
     * the image screen and the confirm dialog.
     */
    boolean isFace;
    /**
     * The last reader that loadDetail received; onClick passes its cards to the card screens.
     */
    Reader reader = new Reader();
    /**
     * Requests still in flight: each is added before enqueue and removed in both callbacks, so
     * only unfinished calls remain to be cancelled in freeResources.
     */
    protected List<Call> callList = new ArrayList<>();
    /**
     * Status codes in the reader's R01S field; loadDetail maps each one to its label, and any
     * other code shows an empty label.
     */
    static final String STATE_VALID = "n";

    static final String STATE_PAUSED = "z";

    static final String STATE_LOCK = "y";

    static final String STATE_CANCEL = "d";

    static final String STATE_LOST = "l";

    static final String TAG = UserInfoActivity.class.getSimpleName();

    /**
     * The service is taken when the object is built, so it is ready before onCreate and onResume
     * issue any requests.
     */
    public UserInfoActivity() {
        httpService = MyGloryApplication.getHttpService();
    }

    public static void startUserInfoActivity(Context context) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        context.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        // Views must be found before bindEvent attaches listeners to them. initData runs before
        // the first onResume, so userId is set before loadDetail uses it.
        bindView();
        bindEvent();
        initData();
    }

    private void bindView() {
        nameView = findViewById(R.id.text_user_name);
        cardView = findViewById(R.id.text_user_card);
        stateView = findViewById(R.id.text_user_state);
        timeView = findViewById(R.id.text_user_time);
        readerTypeView = findViewById(R.id.text_user_type);
        phoneView = findViewById(R.id.text_user_phone);
        progressBar = findViewById(R.id.progress_bar);
        headerImg = findViewById(R.id.img_user);
        backButton = findViewById(R.id.toolbar_back);
        openSwitch = findViewById(R.id.switch_head);
        sexView = findViewById(R.id.text_user_sex);
        birthday = findViewById(R.id.text_user_birthday);
        peopleBlock = findViewById(R.id.block_people);
        studentBlock = findViewById(R.id.block_student);


    }

    private void bindEvent() {
        headerImg.setOnClickListener(this);
        backButton.setOnClickListener(this);
        peopleBlock.setOnClickListener(this);
        studentBlock.setOnClickListener(this);

        // Each change the user makes sends openAndClose with the new value. The window stops taking
        // touches until a reply or failure arrives, so the switch cannot be toggled again
        // mid-request.
        openSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // loadDetail setting the switch to the server's state sends nothing.
                if (isChecked == isFace) {
                    return;
                }
                if (isChecked) {
                    // Style the switch text straight away, before the server replies; the reload
                    // after the reply sets the style again from the server's state.
                    openSwitch.setSwitchTextAppearance(UserInfoActivity.this, R.style.s_true);
                } else {
                    openSwitch.setSwitchTextAppearance(UserInfoActivity.this, R.style.s_false);
                }
                progressBar.setVisibility(View.VISIBLE);
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Call<ResultEntity> call = httpService.openAndClose(isChecked, userId);
                callList.add(call);
                call.enqueue(new Callback<ResultEntity>() {
                    @Override
                    public void onResponse(Call<ResultEntity> call, Response<ResultEntity> response) {
                        progressBar.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        // A reply with no body, or a successful one, shows nothing. Only a reply
                        // with isSuccess false shows the server's message.
                        callList.remove(call);
                        ResultEntity resultEntity = response.body();
                        if (resultEntity != null) {
                            if (!resultEntity.isSuccess()) {
                                Toast.makeText(UserInfoActivity.this, resultEntity.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Calling onResume directly runs loadDetail again, so the switch goes back
                        // to whatever the server now holds. If the toggle was rejected, that
                        // undoes it.
                        onResume();
                    }

                    @Override
                    public void onFailure(Call<ResultEntity> call, Throwable t) {
                        progressBar.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        callList.remove(call);
                        Toast.makeText(UserInfoActivity.this, "操作异常!", Toast.LENGTH_SHORT).show();
                        // The reload also resets the switch here, because isFace was never changed
                        // by the failed request.
                        onResume();
                    }
                });
            }
        });
    }

    private void initData() {
        pref = getSharedPreferences("data", MODE_PRIVATE);
        userId = pref.getString("USERID", null);
        // Only a warning: the activity stays open, and loadDetail still sends a request with a
        // null id.
        if (userId == null) {
            Toast.makeText(this, "登录异常，请注销登录后重新登陆", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadDetail() {
        progressBar.setVisibility(View.VISIBLE);
        // Each call adds its own request to callList, so several onResume calls in a row can leave
        // more than one load pending.
        Call<ResultEntity<Reader>> call = httpService.getReaderInfoByNum(userId, "3");
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<Reader>>() {
            @Override
            public void onResponse(Call<ResultEntity<Reader>> call, Response<ResultEntity<Reader>> response) {
                callList.remove(call);
                progressBar.setVisibility(View.GONE);
                ResultEntity<Reader> resultEntity = response.body();
                // A missing body or a reply with isSuccess false leaves the views, the switch and
                // the header image as they were, and shows no message.
                if (resultEntity != null) {
                    if (resultEntity.isSuccess()) {
                        Reader reader = resultEntity.getData();
                        if (reader != null) {
                            // Keep the reader so onClick can pass its student and bianmin card
                            // data to the card screens.
                            UserInfoActivity.this.reader = reader;
                            nameView.setText(CommonUtil.removeNull(reader.getR01A()));
                            cardView.setText(CommonUtil.removeNull(reader.getR01B()));
                            String state = CommonUtil.removeNull(reader.getR01S());
                            String stateText = "";
                            switch (state) {
                                case STATE_VALID:
                                    stateText = "有效";
                                    break;
                                case STATE_PAUSED:
                                    stateText = "暂停";
                                    break;
                                case STATE_CANCEL:
                                    stateText = "注销";
                                    break;
                                case STATE_LOST:
                                    stateText = "挂失";
                                    break;
                                case STATE_LOCK:
                                    stateText = "验证";
                                    break;
                                default:
                                    break;
                            }
                            stateView.setText(stateText);
                            // The validity period is the two date fields joined by "-", for
                            // example "A-B" when R04B is "A" and R04E is "B".
                            timeView.setText(CommonUtil.removeNull(reader.getR04B()) + "-" + CommonUtil.removeNull(reader.getR04E()));
                            phoneView.setText(CommonUtil.removeNull(reader.getR03M()));
                            String type = reader.getPersonType();
                            readerTypeView.setText(CommonUtil.removeNull(type));
                            String sex = CommonUtil.removeNull(reader.getR02S());
                            // Only "0" and "1" set the label; any other value leaves the sex text
                            // unchanged.
                            switch (sex) {
                                case "0":
                                    sexView.setText("女");
                                    break;
                                case "1":
                                    sexView.setText("男");
                                    break;
                                default:
                                    break;
                            }
                            // isFace has to be set before setChecked below. Otherwise the switch
                            // listener would see a mismatch and send openAndClose again.
                            isFace = reader.isFalge();
                            if (isFace) {
                                // Loads the "<userId>.jpg" image into headerImg, passing sex and
                                // the current time in milliseconds as a string.
                                DownLoadUtil.downLoadHeaderImage(userId + ".jpg", headerImg, sex, String.valueOf(System.currentTimeMillis()));
                            } else {
                                // Any sex other than "0", including empty, gets the male
                                // placeholder.
                                if (sex.equals("0")) {
                                    headerImg.setImageResource(R.drawable.famale);
                                } else {
                                    headerImg.setImageResource(R.drawable.male);
                                }

                            }
                            birthday.setText(CommonUtil.removeNull(reader.getR02B()));
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean("FACE", reader.isFalge());
                            // commit writes the FACE flag synchronously, before the switch is
                            // updated.
                            editor.commit();
                            if (isFace) {
                                openSwitch.setChecked(true);
                                openSwitch.setSwitchTextAppearance(UserInfoActivity.this, R.style.s_true);
                            } else {
                                openSwitch.setChecked(false);
                                openSwitch.setSwitchTextAppearance(UserInfoActivity.this, R.style.s_false);
                            }
                            openSwitch.setEnabled(true);
                            headerImg.setEnabled(true);
                        } else {


                            // The request succeeded but had no reader data, so the switch and
                            // header image are disabled until a later load brings a reader back.
                            openSwitch.setEnabled(false);
                            headerImg.setEnabled(false);
                            Toast.makeText(UserInfoActivity.this, resultEntity.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<Reader>> call, Throwable t) {
                // A network failure also disables the switch and header image, so nothing can be
                // toggled without a loaded reader.
                openSwitch.setEnabled(false);
                headerImg.setEnabled(false);
                callList.remove(call);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(UserInfoActivity.this, "获取用户信息失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadDetail();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            // With face capture already on, the header image opens the image screen. Otherwise it
            // asks for confirmation before turning capture on.
            case R.id.img_user:
                if (isFace) {
                    UserImageActivity.startUserImageActivity(UserInfoActivity.this);
                } else {
                    showConfirmDialog();
                }

                break;
            case R.id.block_people:
                // If no reader has loaded yet, these cards come from the empty default Reader.
                UserUpdateActivity.startUserUpdateActivity(this, CommonUtil.removeNull(reader.getBianminCard()));
                break;
            case R.id.block_student:
                UserStudentActivity.startUserStudentActivity(this, CommonUtil.removeNull(reader.getSchool()), CommonUtil.removeNull(reader.getStudentCard()));
                break;
            default:
                break;
        }
    }

    /**
     * Asks before enabling face capture. Confirming first requests WRITE_EXTERNAL_STORAGE. Only
     * when that is granted is openAndClose(true) sent, and only a successful reply opens
     * UserImageActivity. If permission is denied, nothing is sent.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(UserInfoActivity.this);
        dialog.setMessage("确定要开启人脸采集吗？");
        dialog.setTitle("提示");
        dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                PermissionUtil.requestPermission(getApplicationContext(), new PermissionListener() {
                    @Override
                    public void permissionGranted(String[] permission) {
                        progressBar.setVisibility(View.VISIBLE);
                        getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        Call<ResultEntity> call = httpService.openAndClose(true, userId);
                        callList.add(call);
                        call.enqueue(new Callback<ResultEntity>() {
                            @Override
                            public void onResponse(Call<ResultEntity> call, Response<ResultEntity> response) {
                                progressBar.setVisibility(View.GONE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                callList.remove(call);
                                ResultEntity resultEntity = response.body();
                                if (resultEntity != null) {
                                    if (resultEntity.isSuccess()) {
                                        // The screen reloads first, then the image screen opens on
                                        // top of it.
                                        onResume();
                                        UserImageActivity.startUserImageActivity(UserInfoActivity.this);
                                    } else {
                                        Toast.makeText(UserInfoActivity.this, resultEntity.getMessage(), Toast.LENGTH_SHORT).show();
                                        onResume();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<ResultEntity> call, Throwable t) {
                                progressBar.setVisibility(View.GONE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                callList.remove(call);
                                Toast.makeText(UserInfoActivity.this, "操作异常!", Toast.LENGTH_SHORT).show();
                                onResume();
                            }
                        });
                    }

                    @Override
                    public void permissionDenied(String[] permissions) {

                    }
                }, Manifest.permission.WRITE_EXTERNAL_STORAGE);


            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

            }
        });
        dialog.create().show();

    }

    /**
     * Cancels pending requests only when the activity is finishing. If it is merely paused,
     * requests keep running and their callbacks still update the views.
     */
    @Override
    public void freeResources() {
        if (this.isFinishing()) {
            // Callbacks remove calls from callList on the main thread, not during this loop, so
            // the index walk sees a stable list.
            for (int i = 0; i < callList.size(); i++) {
                Call call = callList.get(i);
                if (call != null) {
                    call.cancel();
                }
            }
        }

    }

    @Override
    protected void onPause() {
        // Runs before super.onPause so cancelling happens while the activity is still in its
        // paused transition.
        freeResources();
        super.onPause();
    }
}
