/*
 * Binds a student card for the signed-in user. The user id comes from the "data" preferences, and
 * the starting school and card number come from the launching intent. A bottom-sheet dialog lets
 * the user pick one of two school codes, "yizhong" or "erzhong". submit sends the trimmed number,
 * the user id and the chosen school through bindStudentCard, and closes the screen only when the
 * server reports success. Pending calls are tracked in callList like the other screens in this
 * package.
 */
package com.dr.culturalglory.activity.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.service.HttpService;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserStudentActivity extends BaseActivity implements View.OnClickListener {
    String userId;
    GifImageView backButton;
    AppCompatTextView submitButton;
    AppCompatEditText studentEdit;
    HttpService httpService;
    LinearLayoutCompat progressBar;
    ConstraintLayout schoolBlock;
    AppCompatTextView schoolText;
    Dialog bottomDialog;
    AppCompatTextView yizhongSelect;
    AppCompatTextView erzhongSelect;
    /**
     * number and school are what submit sends; school holds the code ("yizhong" or "erzhong"), not
     * the displayed label.
     */
    String number = "";
    String school = "";
    SharedPreferences pref;

    public UserStudentActivity() {

        httpService = MyGloryApplication.getHttpService();
    }

    /**
     * Extras are read back by initData under the same "school" and "number" keys.
     */
    public static void startUserStudentActivity(Context context, String school, String number) {
        Intent intent = new Intent(context, UserStudentActivity.class);
        intent.putExtra("school", school);
        intent.putExtra("number", number);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_student);
        bindView();
        bindEvent();
        initData();
    }

    private void bindView() {
        backButton = findViewById(R.id.toolbar_back);
        submitButton = findViewById(R.id.button_submit);
        studentEdit = findViewById(R.id.input_student);
        progressBar = findViewById(R.id.progress_bar);
        schoolBlock = findViewById(R.id.block_school);
        schoolText = findViewById(R.id.text_school);

    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        schoolBlock.setOnClickListener(this);
    }

    private void initData() {
        pref = getSharedPreferences("data", MODE_PRIVATE);
        userId = pref.getString("USERID", null);
        if (userId == null) {
            Toast.makeText(this, "获取用户信息异常!", Toast.LENGTH_SHORT).show();
            // finish only schedules closing, so the rest of this method still runs with a null
            // userId.
            finish();
        }
        // Without extras, school stays "" and the label keeps its layout text until the user picks
        // a school.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            school = bundle.getString("school");
            // An empty or missing school defaults to "yizhong", so the label and later submit
            // always have a code when extras exist.
            if (TextUtils.isEmpty(school)) {
                school = "yizhong";
            }
            number = bundle.getString("number");
            // Any code other than "erzhong" shows the 一中 label.
            if (school.equals("erzhong")) {
                schoolText.setText("二中");
            } else {
                schoolText.setText("一中");
            }
            studentEdit.setText(number);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.button_submit:
                submit();
                break;
            case R.id.block_school:
                showSelectDialog();
                break;

            default:
                break;
        }

    }

    private void showSelectDialog() {

        // A new dialog and content view are built on every tap. The fields yizhongSelect and
        // erzhongSelect point at the latest ones.
        bottomDialog = new Dialog(this, R.style.BottomDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_school_select, null);
        yizhongSelect = contentView.findViewById(R.id.school_yizhong);
        yizhongSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code and the label change together, so what is shown always matches what
                // submit will send.
                school = "yizhong";
                schoolText.setText("一中");
                bottomDialog.dismiss();
            }
        });
        erzhongSelect = contentView.findViewById(R.id.school_erzhong);
        erzhongSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                school = "erzhong";
                schoolText.setText("二中");
                bottomDialog.dismiss();
            }
        });
        bottomDialog.setContentView(contentView);
        // The view was inflated with no parent, so its layout params are read only after
        // setContentView has placed it in the dialog window.
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        // Stretching to the full screen width and using bottom gravity turn the dialog into a
        // bottom sheet.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
        bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        bottomDialog.show();

    }

    private void submit() {
        // The number is trimmed but not checked, so an empty number is sent as-is and left to the
        // server to accept or reject.
        number = studentEdit.getText().toString().trim();
        progressBar.setVisibility(View.VISIBLE);
        Call<ResultEntity> call = httpService.bindStudentCard(number, userId, school);
        callList.add(call);
        call.enqueue(new Callback<ResultEntity>() {
            @Override
            public void onResponse(Call<ResultEntity> call, Response<ResultEntity> response) {
                progressBar.setVisibility(View.GONE);
                callList.remove(call);
                ResultEntity resultEntity = response.body();
                // On success, the toast is shown and the screen closes. A reply with isSuccess
                // false keeps the screen open with the server's message, and a missing body shows
                // the generic failure text.
                if (resultEntity != null) {
                    if (resultEntity.isSuccess()) {
                        Toast.makeText(UserStudentActivity.this, "绑定成功!", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(UserStudentActivity.this, resultEntity.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(UserStudentActivity.this, "绑定失败!", Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onFailure(Call<ResultEntity> call, Throwable t) {
                // A network failure only hides the progress bar and shows the failure toast; the
                // entered number stays for a retry.
                progressBar.setVisibility(View.GONE);
                callList.remove(call);
                Toast.makeText(UserStudentActivity.this, "绑定失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
