/*
 * Shows one article as NewsDetailActivity does and, for TYPE_ACTIVITY, lets the signed-in user
 * register for it, cancel, and register again. Each onResume runs loadData, which re-reads USERID
 * from the "data" preferences, loads the article, and then either offers the submit button to a
 * guest or calls checkRegister. checkRegister stores the server's status and registration id in
 * status and activityId and picks which of submit, cancel and the status text are visible; onClick
 * and the dialog read those fields to choose between submit and changeStatus. A successful submit
 * re-checks the state and a successful changeStatus reloads the page, so the buttons follow the
 * server's record.
 */
package com.dr.culturalglory.activity.detail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.activity.user.LoginActivity;
import com.dr.culturalglory.activity.web.WebActivity;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.ActivityRegister;
import com.dr.culturalglory.model.MyConstant;
import com.dr.culturalglory.model.Notice;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.service.HttpService;
import com.dr.culturalglory.util.CommonUtil;

import java.io.InputStream;
import java.net.URL;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 显示资讯详情
 */
public class NoticeDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values for the type extra; only TYPE_ACTIVITY triggers the registration check after loading,
     * and any other type leaves the buttons as they are.
     */
    public static final int TYPE_ACTIVITY = 0;
    public static final int TYPE_NOTICE = 1;

    GifImageView backButton;
    AppCompatTextView toolbarTitleText;

    AppCompatTextView titleText;
    AppCompatTextView timeText;
    AppCompatTextView contentText;

    AppCompatButton submitButton;
    AppCompatButton cancelButton;
    AppCompatTextView checkText;
    LinearLayoutCompat progressBar;

    String title;
    String id;
    int type;
    /**
     * Registration status from checkRegister, reset to "" by every loadData; onClick treats "2" as
     * a cancelled registration to reactivate.
     */
    String status;
    /**
     * Id of the user's registration record, set by checkRegister for any non-null status and
     * passed to changeStatus; it is "" until that check answers.
     */
    String activityId;
    /**
     * Re-read from preferences on every loadData; null means no user is signed in.
     */
    String userId;

    HttpService httpService = MyGloryApplication.getHttpService();

    SharedPreferences pref;

    /**
     * Titles longer than 12 characters become their first 12 plus "...". The result is not only
     * toolbar text: submit sends this same title with the registration.
     */
    public static void startNoticeDetailActivity(Context context, String title, String id, int type) {
        Intent intent = new Intent(context, NoticeDetailActivity.class);
        if (title != null && title.length() > 12) {
            title = title.substring(0, 12) + "...";
        }
        intent.putExtra("title", title);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);

        // Without extras, title and id stay null and type stays 0, which equals TYPE_ACTIVITY.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            title = b.getString("title");
            id = b.getString("id");
            type = b.getInt("type");
        }

        bindView();
        bindEvent();
    }

    private void bindView() {
        backButton = (GifImageView) findViewById(R.id.toolbar_back);
        toolbarTitleText = (AppCompatTextView) findViewById(R.id.text_title);
        titleText = (AppCompatTextView) findViewById(R.id.text_detail_title);
        timeText = (AppCompatTextView) findViewById(R.id.text_detail_time);
        contentText = (AppCompatTextView) findViewById(R.id.text_detail_content);
        submitButton = (AppCompatButton) findViewById(R.id.button_submit);
        cancelButton = (AppCompatButton) findViewById(R.id.button_cancel);
        progressBar = (LinearLayoutCompat) findViewById(R.id.progress_bar);
        checkText = (AppCompatTextView) findViewById(R.id.text_check_done);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void loadData() {
        status = "";
        activityId = "";
        // Reading USERID here, on each resume, picks up a login made in LoginActivity once the
        // user comes back to this screen.
        pref = getSharedPreferences("data", MODE_PRIVATE);
        userId = pref.getString("USERID", null);
        toolbarTitleText.setText(title);
        progressBar.setVisibility(View.VISIBLE);
        Call<ResultEntity<Notice>> call = httpService.article(id);
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<Notice>>() {
            @Override
            public void onResponse(Call<ResultEntity<Notice>> call, Response<ResultEntity<Notice>> response) {
                // The spinner covers only the article request; checkRegister runs without it.
                progressBar.setVisibility(View.GONE);
                callList.remove(call);
                ResultEntity<Notice> body = response.body();
                if (body != null) {
                    if (body.isSuccess()) {
                        Notice notice = body.getData();
                        // A successful result without data ends silently and skips the
                        // registration check.
                        if (notice == null) return;
                        // Articles with a non-empty source open in WebActivity instead, and this
                        // screen finishes so Back skips it.
                        if (!TextUtils.isEmpty(notice.getSource())) {
                            WebActivity.startWebActivity(NoticeDetailActivity.this, notice.getName(), notice.getSource());
                            finish();
                            return ;
                        }
                        titleText.setText(CommonUtil.removeNull(notice.getName()));
                        timeText.setText(CommonUtil.timeToString(notice.getPubDate()));
                        final String content = notice.getContent();
                        if (content != null) {
                            // imgGetter downloads the images, so the text is built off the main
                            // thread and shown when it is done.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final Spanned text = Html.fromHtml(content, imgGetter, null);
                                    // Views may only be changed on the main thread, so the built
                                    // text is posted back to it.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            contentText.setText(text);
                                        }
                                    });
                                }
                            }).start();
                        }
                        // The registration views are set only for activities and only after a
                        // successful load.
                        if (type == TYPE_ACTIVITY) {
                            // A guest sees the submit button; pressing it leads to the login
                            // screen.
                            if (userId == null) {
                                submitButton.setVisibility(View.VISIBLE);
                                checkText.setVisibility(View.GONE);
                            } else {
                                checkRegister();
                            }
                        }
                    } else {
                        Toast.makeText(NoticeDetailActivity.this, "加载内容失败!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(NoticeDetailActivity.this, "加载内容失败!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<Notice>> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                callList.remove(call);
                Toast.makeText(NoticeDetailActivity.this, "加载内容失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks the server for this user's registration on this article and sets the buttons from its
     * status. "1" and "3" show cancel with the text 您已报名, "2" (the value the cancel dialog writes)
     * offers submit again, and "4" hides both buttons and shows that an administrator cancelled
     * it. Missing data, a null status or an unsuccessful result are all read as not registered and
     * offer submit.
     */
    private void checkRegister() {
        Call<ResultEntity<ActivityRegister>> call = httpService.checkRegister(userId, id);
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<ActivityRegister>>() {
            @Override
            public void onResponse(Call<ResultEntity<ActivityRegister>> call, Response<ResultEntity<ActivityRegister>> response) {
                callList.remove(call);
                ResultEntity<ActivityRegister> body = response.body();
                if (body != null) {
                    if (body.isSuccess()) {
                        ActivityRegister activityRegister = body.getData();
                        if (activityRegister != null) {
                            status = activityRegister.getStatus();
                            if (status != null) {
                                switch (status) {
                                    case "1":
                                        closeSubmit();
                                        checkText.setText("您已报名");
                                        break;
                                    case "2":
                                        openSubmit();
                                        break;
                                    case "3":
                                        closeSubmit();
                                        checkText.setText("您已报名");
                                        break;
                                    case "4":
                                        // Both buttons are hidden here, so this state cannot be
                                        // changed from this screen.
                                        submitButton.setVisibility(View.GONE);
                                        cancelButton.setVisibility(View.GONE);
                                        checkText.setVisibility(View.VISIBLE);
                                        checkText.setText("报名被管理员取消，无法再次报名");
                                        break;
                                }
                                // Stored for every non-null status, listed or not, so an unlisted
                                // value changes no views but still records the id.
                                activityId = activityRegister.getId();
                            } else {
                                openSubmit();
                            }
                        } else {
                            openSubmit();
                        }
                    } else {
                        openSubmit();
                    }
                } else {
                    // A response without a body, like a network failure, hides submit so no
                    // registration is sent while the status is unknown; cancel and the status text
                    // keep their visibility.
                    Toast.makeText(NoticeDetailActivity.this, "检测报名状态失败!", Toast.LENGTH_SHORT).show();
                    submitButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<ActivityRegister>> call, Throwable t) {
                callList.remove(call);
                Toast.makeText(NoticeDetailActivity.this, "检测报名状态失败!", Toast.LENGTH_SHORT).show();
                submitButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * openSubmit and closeSubmit each leave exactly one of submit and cancel visible; closeSubmit
     * shows checkText but leaves its wording to the caller.
     */
    private void openSubmit() {
        submitButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        checkText.setVisibility(View.GONE);
    }

    private void closeSubmit() {
        submitButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        checkText.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the worker thread started in loadData, once per img tag, and blocks on a network
     * read. Sources not starting with http get MyConstant.IMAGE_PREFIX in front, and any failure
     * turns into null for that image alone.
     */
    Html.ImageGetter imgGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            try {
                if (!source.startsWith("http") && !source.startsWith("https")) {
                    source = MyConstant.IMAGE_PREFIX + source;
                }
                // try-with-resources closes the stream even when decoding throws.
                try (InputStream in = new URL(source).openStream()) {
                    drawable = Drawable.createFromResourceStream(getResources(), null, in, "", null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // Data that is no image decodes to null, which is returned as it is.
            if (drawable != null) {
                // A new Drawable has zero bounds; the intrinsic size gives the image room in the
                // text.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            return drawable;
        }
    };

    /**
     * Reloading on every resume also refreshes userId and the registration state after a visit to
     * the login screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 数据加载
        loadData();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.button_submit:
                // Without a user the click only shows a hint and opens LoginActivity; the reload
                // on return picks up the new login.
                if (userId == null) {
                    Toast.makeText(NoticeDetailActivity.this, "请先登录后再进行报名操作!", Toast.LENGTH_SHORT).show();
                    LoginActivity.startLoginActivity(NoticeDetailActivity.this);
                    return ;
                }
                // Status "2" means an earlier registration was cancelled, so it is reactivated
                // with changeStatus("3") on activityId instead of registering anew. Any other
                // status, including the "" left by loadData before the check answers, goes to
                // submit.
                if (status != null) {
                    if (status.equals("2")) {
                        changeStatus("3");
                    } else {
                        submit();
                    }
                } else {
                    submit();
                }
                break;
            case R.id.button_cancel:
                // Cancelling asks for confirmation first.
                showDialog();
                break;
        }
    }

    /**
     * Registers userId for article id under the trimmed title. On success checkRegister runs
     * again, which fetches the new record's status and activityId and switches to the cancel
     * button; failures append the server message or the exception message to the toast.
     */
    private void submit() {
        Call<ResultEntity> call = httpService.activityRegister(title, id, userId);
        callList.add(call);
        call.enqueue(new Callback<ResultEntity>() {
            @Override
            public void onResponse(Call<ResultEntity> call, Response<ResultEntity> response) {
                callList.remove(call);
                ResultEntity body = response.body();
                if (body != null) {
                    if (body.isSuccess()) {
                        Toast.makeText(NoticeDetailActivity.this, "报名成功!", Toast.LENGTH_SHORT).show();
                        checkRegister();
                    } else {
                        Toast.makeText(NoticeDetailActivity.this, "报名失败!" + body.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(NoticeDetailActivity.this, "报名失败!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResultEntity> call, Throwable t) {
                callList.remove(call);
                Toast.makeText(NoticeDetailActivity.this, "报名失败!" + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets the registration record activityId to status s. On success the page reloads through
     * loadData, which resets status and activityId and re-runs checkRegister; the toast is shown
     * while that reload is already under way.
     */
    private void changeStatus(String s) {
        Call<ResultEntity> call = httpService.changeStatus(activityId, s);
        callList.add(call);
        call.enqueue(new Callback<ResultEntity>() {
            @Override
            public void onResponse(Call<ResultEntity> call, Response<ResultEntity> response) {
                callList.remove(call);
                ResultEntity body = response.body();
                if (body != null) {
                    if (body.isSuccess()) {
                        loadData();
                        Toast.makeText(NoticeDetailActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NoticeDetailActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(NoticeDetailActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResultEntity> call, Throwable t) {
                callList.remove(call);
                Toast.makeText(NoticeDetailActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only the positive button acts: it writes status "2" through changeStatus, which the next
     * check turns back into the submit button. The negative button just closes the dialog.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定取消报名吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                changeStatus("2");
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
