/*
 * Lets a logged-in reader change their password. initData reads USERID from the "data" preferences
 * once. Submit checks the three fields and calls updatePwd with the user id, the old and new
 * passwords and the device model. On success the new password is written back under PASSWORD and
 * the screen closes. While the call runs it sits in the inherited callList and the progress
 * overlay and touch block are on; both callbacks clear them.
 */
package com.dr.culturalglory.activity.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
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

/**
 * @Description 用户修改密码页面
 * Changes the logged-in reader's password with updatePwd. On success the stored PASSWORD is
 * replaced, because renewing a loan sends it as the card password.
 */
public class PasswordActivity extends BaseActivity implements View.OnClickListener {
    static final String TAG = "PasswordActivity";

    /**
     * Built lazily by the application on first use, so MyGloryApplication.onCreate must have run
     * before this activity is created.
     */
    HttpService httpService = MyGloryApplication.getHttpService();

    GifImageView backButton;
    AppCompatTextView titleView;
    AppCompatEditText oldPassword;
    AppCompatEditText newPassword;
    AppCompatEditText confirmPassword;
    AppCompatButton submitButton;
    LinearLayoutCompat progressBar;

    /**
     * Kept from initData so the success callback can write the new PASSWORD into the same file.
     */
    SharedPreferences pref;
    /**
     * Null when no login was saved; updatePassword checks this first and sends nothing.
     */
    String userId;

    public static void startPasswordActivity(Context context) {
        Intent intent = new Intent(context, PasswordActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        // bindEvent and initData use the view fields set here, and initData also sets pref and
        // userId, which updatePassword relies on.
        bindView();
        bindEvent();
        initData();
    }

    private void bindView() {
        backButton = (GifImageView) findViewById(R.id.toolbar_back);
        titleView = (AppCompatTextView) findViewById(R.id.text_title);
        oldPassword = (AppCompatEditText) findViewById(R.id.old_password);
        newPassword = (AppCompatEditText) findViewById(R.id.new_password);
        confirmPassword = (AppCompatEditText) findViewById(R.id.confirm_password);
        submitButton = (AppCompatButton) findViewById(R.id.button_submit);
        progressBar = (LinearLayoutCompat) findViewById(R.id.progress_bar);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    private void initData() {
        titleView.setText("修改密码");
        progressBar.setVisibility(View.GONE);
        pref = getSharedPreferences("data", MODE_PRIVATE);
        // Read once when the screen opens; a login saved while this screen stays open is not
        // picked up.
        userId = pref.getString("USERID", null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.button_submit:
                updatePassword();
                break;
            default:
                break;
        }
    }

    /**
     * The fields are checked as in ResetPwdActivity; nothing is sent while one check fails.
     */
    private void updatePassword() {
        // All three values are trimmed before any check, so spaces around a password are neither
        // counted nor sent.
        String oldPwd = oldPassword.getText().toString().trim();
        // Final because the anonymous callback stores it after the response arrives.
        final String pwd = newPassword.getText().toString().trim();
        String confirm = confirmPassword.getText().toString().trim();
        // Checks run in order and only the first failure is shown; e.g. new "12345" with confirm
        // "12345" fails the length check, while "123456" with "1234567" passes it and fails the
        // equality check.
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(this, "未获取到用户！", Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(oldPwd)) {
            Toast.makeText(this, "原密码不能为空！", Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, "密码不能为空！", Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(confirm)) {
            Toast.makeText(this, "确认密码不能为空！", Toast.LENGTH_SHORT).show();
            return;
        } else if (pwd.length() < 6) {
            Toast.makeText(this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
            return;
        } else if (!pwd.equals(confirm)) {
            // 两次密码不一致
            Toast.makeText(this, "两次输入密码不一致！", Toast.LENGTH_SHORT).show();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // 设备名称使用手机型号
        Call<ResultEntity> call = httpService.updatePwd(userId, oldPwd, pwd, Build.MODEL);
        // Added to the inherited callList and removed in whichever callback runs.
        callList.add(call);
        call.enqueue(new Callback<ResultEntity>() {
            @Override
            public void onResponse(Call<ResultEntity> call, Response<ResultEntity> response) {
                callList.remove(call);
                progressBar.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // Raw ResultEntity type: only isSuccess and getMessage are used, and any data in
                // the reply is ignored.
                ResultEntity result = response.body();
                if (result != null) {
                    if (result.isSuccess()) {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("PASSWORD", pwd);
                        // commit writes synchronously, so the new PASSWORD is on disk before
                        // finish() returns control to the previous screen.
                        editor.commit();
                        Toast.makeText(PasswordActivity.this, "修改密码成功！", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        String message = result.getMessage();
                        Toast.makeText(PasswordActivity.this,
                                TextUtils.isEmpty(message) ? "修改密码失败，请重试！" : message,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Reached when body() is null, such as on a non-2xx HTTP status.
                    Toast.makeText(PasswordActivity.this, "修改失败，请重试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResultEntity> call, Throwable t) {
                callList.remove(call);
                progressBar.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // String.valueOf keeps a null message from reaching Log.e as null; it logs the
                // text "null" instead.
                Log.e(TAG, String.valueOf(t.getMessage()));
                Toast.makeText(PasswordActivity.this, "网络异常，修改密码失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
