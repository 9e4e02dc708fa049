/*
 * Lets a user set a new password for the reader id passed in the launching intent's "readerid"
 * extra. onCreate reads that id, then binds the views and routes the back button, the submit
 * button and the eye icon through the single onClick. Submitting shows a progress overlay and
 * makes the window ignore touches. It then checks the two fields and either undoes both with an
 * error toast, or sends resetPwd through the shared HttpService. When it sends the request, the
 * response and failure callbacks undo them instead. Each validation branch and both callbacks
 * clear FLAG_NOT_TOUCHABLE, so a new branch must do the same or the screen stays frozen.
 */
package com.dr.culturalglory.activity.user;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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
 * @Description 用户重置密码页面
 */
public class ResetPwdActivity extends BaseActivity implements View.OnClickListener {
    AppCompatEditText password;
    AppCompatEditText confirmpassword;
    AppCompatButton submitbutton;
    LinearLayoutCompat progressBar;
    String readerId;
    /**
     * Shared service instance taken from the application when the activity object is constructed,
     * before onCreate runs.
     */
    HttpService httpService = MyGloryApplication.getHttpService();

    GifImageView backButton;
    AppCompatImageView eye;
    /**
     * False means the password field is masked; the eye click flips it together with the
     * transformation method and the icon, so all three stay in step.
     */
    boolean eyeOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpwd);

        // Null when the extra is absent; resetPassword rejects that case before the id is parsed.
        readerId = getIntent().getStringExtra("readerid");

        bindView();
        bindEvent();
    }

    private void bindView() {
        backButton = (GifImageView) findViewById(R.id.toolbar_back);
        password = (AppCompatEditText) findViewById(R.id.password);
        confirmpassword = (AppCompatEditText) findViewById(R.id.confirm_password);
        submitbutton = (AppCompatButton) findViewById(R.id.submitbutton);
        eye = (AppCompatImageView) findViewById(R.id.eye);
        progressBar = (LinearLayoutCompat) findViewById(R.id.progress_bar);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
        submitbutton.setOnClickListener(this);
        eye.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.submitbutton:
                resetPassword();
                break;
            case R.id.eye:
                // Changing the transformation method can move the cursor, so the selection is put
                // at the end both before and after the switch.
                password.setSelection(password.getText().length());
                // Only the first password field is toggled; the confirmation field keeps its own
                // masking.
                if (eyeOpen) {
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    eye.setImageResource(R.mipmap.eye_close);
                    eyeOpen = false;
                } else {
                    password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    eye.setImageResource(R.mipmap.eye_see);
                    eyeOpen = true;
                }
                password.setSelection(password.getText().toString().length());
                break;
            default:
                break;
        }
    }

    private void resetPassword() {
        progressBar.setVisibility(View.VISIBLE);
        // While this flag is set the window ignores taps, so every branch below must clear it
        // again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        String pwd = password.getText().toString().trim();
        String confirm = confirmpassword.getText().toString().trim();
        if (TextUtils.isEmpty(readerId)) {
            progressBar.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            Toast.makeText(this, "未获取到用户！", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(pwd)) {
            progressBar.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            Toast.makeText(this, "密码不能为空！", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(confirm)) {
            progressBar.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            Toast.makeText(this, "确认密码不能为空！", Toast.LENGTH_SHORT).show();
        } else if (pwd.length() < 6){
            progressBar.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            Toast.makeText(this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
        } else if (pwd.equals(confirm)) {
            // 两次密码一致，允许修改
            Call<ResultEntity> call = httpService.resetPwd(Integer.parseInt(readerId), pwd);
            // The call is registered in the inherited callList; only the failure callback removes
            // it again.
            callList.add(call);
            call.enqueue(new Callback<ResultEntity>() {
                @Override
                public void onResponse(Call<ResultEntity> call, Response<ResultEntity> response) {
                    progressBar.setVisibility(View.GONE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    // Retrofit gives a null body for non-2xx replies, which leads to the generic
                    // failure toast below.
                    ResultEntity result = response.body();
                    if (result != null) {
                        if (result.isSuccess()) {
                            Toast.makeText(ResetPwdActivity.this, "重置密码成功！", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ResetPwdActivity.this, "重置密码失败，请重试！", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ResetPwdActivity.this, "重置失败，请重试！", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResultEntity> call, Throwable t) {
                    callList.remove(call);
                    progressBar.setVisibility(View.GONE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    Toast.makeText(ResetPwdActivity.this, "操作异常！", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // 两次密码不一致
            progressBar.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            Toast.makeText(this, "两次输入密码不一致！", Toast.LENGTH_SHORT).show();
        }
    }
}
