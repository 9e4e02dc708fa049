/*
 * Shows a login form for a library card number and password, sends them to the server's login call
 * and, on success, records the reader in the "data" preferences and closes. onCreate runs
 * bindView, bindEvent and initData in that order, because the last two use the fields bindView
 * fills. Every click goes to onClick, which picks the action by view id: back closes, login
 * validates and sends, the forget link opens ValidateIDCardActivity, and the eye switches password
 * visibility. A running request stays in the inherited callList until one of its callbacks fires.
 */
package com.dr.culturalglory.activity.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.Reader;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.service.HttpService;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @Description 用户登录页面
 * Logs in with the card number and password. On success the reader is stored in the "data"
 * preferences and the screen finishes, so the caller re-reads the login state in onResume.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    static final String TAG = "LoginActivity";

    // 登录类型：读者证号登录
    private static final String LOGIN_TYPE_CARD = "1";

    /**
     * Taken from the application when the activity is constructed; getHttpService builds the
     * shared Retrofit service on first use, so MyGloryApplication.onCreate must already have set
     * its instance.
     */
    HttpService httpService = MyGloryApplication.getHttpService();

    GifImageView backButton;
    AppCompatTextView titleView;
    AppCompatEditText accountEdit;
    AppCompatEditText passwordEdit;
    AppCompatImageView eye;
    AppCompatButton loginButton;
    AppCompatTextView forgetView;
    LinearLayoutCompat progressBar;
    /**
     * False means the password is masked; each eye click flips this flag together with the icon
     * and the transformation method, so the three stay in step.
     */
    boolean eyeOpen = false;

    /**
     * Starts the screen with no extras or flags; the caller stays underneath and comes back when
     * this screen finishes.
     */
    public static void startLoginActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // bindEvent and initData dereference the view fields, so calling either before bindView
        // would throw a NullPointerException.
        bindView();
        bindEvent();
        initData();
    }

    private void bindView() {
        backButton = (GifImageView) findViewById(R.id.toolbar_back);
        titleView = (AppCompatTextView) findViewById(R.id.text_title);
        accountEdit = (AppCompatEditText) findViewById(R.id.input_account);
        passwordEdit = (AppCompatEditText) findViewById(R.id.input_password);
        eye = (AppCompatImageView) findViewById(R.id.eye);
        loginButton = (AppCompatButton) findViewById(R.id.button_login);
        forgetView = (AppCompatTextView) findViewById(R.id.text_forget_password);
        progressBar = (LinearLayoutCompat) findViewById(R.id.progress_bar);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        forgetView.setOnClickListener(this);
        eye.setOnClickListener(this);
    }

    private void initData() {
        titleView.setText("登录");
        // The overlay stays hidden until login() passes its checks and sends a request.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.button_login:
                login();
                break;
            case R.id.text_forget_password:
                // 忘记密码：先验证身份证号，再重置密码
                startActivity(new Intent(this, ValidateIDCardActivity.class));
                break;
            case R.id.eye:
                if (eyeOpen) {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    eye.setImageResource(R.mipmap.eye_close);
                    eyeOpen = false;
                } else {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    eye.setImageResource(R.mipmap.eye_see);
                    eyeOpen = true;
                }
                // Puts the cursor back at the end after the transformation changes; for "abc123"
                // the selection goes to index 6.
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
                break;
            default:
                break;
        }
    }

    /**
     * Empty fields are refused before anything is sent. While the request runs the progress
     * overlay shows and touches are blocked; both callbacks undo that.
     */
    private void login() {
        // Both values are trimmed, so an entry of only spaces becomes empty and is refused below,
        // and the password that is sent and stored has no surrounding spaces.
        final String account = accountEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        //禁止触摸事件
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        Call<ResultEntity<Reader>> call = httpService.login(account, password, LOGIN_TYPE_CARD);
        // Added to the inherited callList and removed again by whichever callback runs first.
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<Reader>>() {
            @Override
            public void onResponse(Call<ResultEntity<Reader>> call, Response<ResultEntity<Reader>> response) {
                // Callbacks arrive on the main thread through the application's
                // MainThreadExecutor, which is why they can change views and window flags
                // directly.
                callList.remove(call);
                progressBar.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // body() is null when the HTTP response is not successful or has no body; that
                // case gets the generic failure toast.
                ResultEntity<Reader> result = response.body();
                if (result != null) {
                    // Success needs both the flag and a non-null reader; a success reply without
                    // data falls through to the message branch.
                    if (result.isSuccess() && result.getData() != null) {
                        // The stored password is the trimmed string that was sent, not the raw
                        // field text.
                        saveLoginData(result.getData(), password);
                        Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                        // Only success closes the screen; every failure leaves the form filled so
                        // the user can retry.
                        finish();
                    } else {
                        // The server's message wins; a null or empty message falls back to the
                        // default text.
                        String message = result.getMessage();
                        Toast.makeText(LoginActivity.this,
                                TextUtils.isEmpty(message) ? "登录失败，请重试！" : message,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LoginActivity.this, "登录失败，请重试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<Reader>> call, Throwable t) {
                callList.remove(call);
                progressBar.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // getMessage() can be null, so String.valueOf turns it into the text "null" for
                // the log line.
                Log.e(TAG, String.valueOf(t.getMessage()));
                Toast.makeText(LoginActivity.this, "网络异常，登录失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Writes the login keys that the other screens read and the logout code removes. commit()
     * writes synchronously, so the screen resumed after finish() already sees them.
     */
    private void saveLoginData(Reader reader, String password) {
        // The same "data" file that PasswordActivity reads USERID from and writes PASSWORD to, so
        // the key names must match there.
        SharedPreferences.Editor editor = getSharedPreferences("data", MODE_PRIVATE).edit();
        editor.putBoolean("ISLOGIN", true);
        editor.putString("USERNAME", reader.getR01A());
        // The int record number is stored as text, e.g. 1001 becomes "1001"; PasswordActivity
        // refuses to send while this value is missing or empty.
        editor.putString("USERID", String.valueOf(reader.getR000()));
        // R02S: "0" 女, "1" 男
        editor.putString("SEX", "0".equals(reader.getR02S()) ? "F" : "M");
        editor.putString("PASSWORD", password);
        // The reader's falge switch is stored as a boolean under FACE.
        editor.putBoolean("FACE", reader.isFalge());
        editor.commit();
    }
}
