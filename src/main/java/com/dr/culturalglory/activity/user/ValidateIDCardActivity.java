/*
 * Asks for an ID card number and looks it up with getReaderInfoByNum; on a successful result it
 * opens ResetPwdActivity with the reader's R000 value as the "readerid" extra. While a check runs,
 * the progress bar is shown and the window ignores touches. Each exit path (empty input, response
 * or failure) hides the bar and clears the touch block again. The pending call is kept in callList
 * from enqueue until its callback runs.
 */
package com.dr.culturalglory.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutCompat;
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
import retrofit2.Response;

public class ValidateIDCardActivity extends BaseActivity implements View.OnClickListener {
    HttpService httpService = MyGloryApplication.getHttpService();

    GifImageView backButton;
    LinearLayoutCompat progressBar;
    AppCompatEditText idCardEdit;
    AppCompatButton validateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validateidcard);

        bindView();
        bindEvent();
    }

    private void bindView() {
        backButton = (GifImageView) findViewById(R.id.toolbar_back);
        progressBar = (LinearLayoutCompat) findViewById(R.id.progress_bar);
        idCardEdit = (AppCompatEditText) findViewById(R.id.input_idcard);
        validateButton = (AppCompatButton) findViewById(R.id.validattbutton);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
        validateButton.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.validattbutton:
                validateUser();
                break;
        }
    }

    /**
     * Touches are blocked before the input check so further taps cannot start a second request;
     * the empty-input return must undo this or the screen would stay untouchable.
     */
    private void validateUser() {
        progressBar.setVisibility(View.VISIBLE);
        //禁止触摸事件
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Whitespace-only input trims to "" and is rejected below before any request is made.
        String cardid = idCardEdit.getText().toString().trim();

        if (cardid==null || cardid.equals(""))
        {
            progressBar.setVisibility(View.GONE);
            //解除禁止触摸
            this.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            Toast.makeText(this,"身份证号不能为空！",Toast.LENGTH_SHORT).show();
            return;
        }

        // The second argument is the fixed value "1", passed with every lookup.
        final Call<ResultEntity<Reader>> userCall = httpService.getReaderInfoByNum(cardid,"1");//判断用户是否存在
        callList.add(userCall);
        userCall.enqueue(new retrofit2.Callback<ResultEntity<Reader>>() {
            @Override
            public void onResponse(Call<ResultEntity<Reader>> call, Response<ResultEntity<Reader>> response) {
                callList.remove(call);
                progressBar.setVisibility(View.GONE);
                // Both callbacks clear FLAG_NOT_TOUCHABLE first, so the screen accepts touches
                // again whatever the outcome.
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                 ResultEntity<Reader> result = response.body();
                if (result != null) {
                    if (result.isSuccess()) {
                        // getData() holds the Reader found for the entered number; String.valueOf
                        // turns its R000 into text so the extra is always a String.
                        Reader user = result.getData();

                        //打开重置密码界面
                        Intent intent=new Intent(ValidateIDCardActivity.this,ResetPwdActivity.class);
                        System.out.println("R000:"+user.getR000());
                        intent.putExtra("readerid",String.valueOf(user.getR000()));
                        // This activity is not finished here, so returning from the reset screen
                        // comes back to this form.
                        startActivity(intent);

                    } else {
                        // A result with isSuccess() false is read as no reader for that number,
                        // and the reset screen is not opened.
                        Toast.makeText(ValidateIDCardActivity.this, "用户不存在，无法重置密码！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ValidateIDCardActivity.this, "验证失败，请重试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<Reader>> call, Throwable t) {
                callList.remove(call);
                progressBar.setVisibility(View.GONE);
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Toast.makeText(ValidateIDCardActivity.this, "操作异常！", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
