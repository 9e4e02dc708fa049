/*
 * Shows a door-opening key, refetched each time the screen resumes. It reads the stored user id,
 * asks the HTTP service for a random number, and renders that number as text and as a square code
 * bitmap. A successful fetch starts a 60-second countdown whose end calls onResume again, so the
 * key keeps rotating while the screen stays open. The refresh button runs the same path behind a
 * 5-second cooldown. Each pending request is tracked in the inherited callList and removed in both
 * callbacks. Without a stored id the user is sent to login instead.
 */
package com.dr.culturalglory.activity.key;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.activity.user.LoginActivity;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.service.HttpService;
import com.dr.culturalglory.view.CountDownProgressBar;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KeyActivity extends BaseActivity implements View.OnClickListener {

    GifImageView backButton;
    GifImageView codeImg;
    CountDownProgressBar cpb_countdown;
    AppCompatTextView refresh;
    AppCompatTextView numberText;
    LinearLayoutCompat progressBar;
    SharedPreferences pref;
    String readerId;
    int width;
    /**
     * Cooldown in milliseconds between accepted refresh taps.
     */
    int timeInterval = 5000;
    /**
     * Set to false when a refresh tap is accepted and back to true by the delayed runnable after
     * timeInterval.
     */
    boolean canRefresh = true;
    HttpService httpService = MyGloryApplication.getHttpService();

    /**
     * 启动电子密钥界面
     *
     * @param context
     */
    public static void startKeyActivity(Context context) {
        Intent intent = new Intent(context, KeyActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key);
        bindView();
        bindEvent();
    }

    /**
     * 初始化
     */
    private void bindView() {
        backButton = findViewById(R.id.toolbar_back);
        codeImg = findViewById(R.id.img_code);
        cpb_countdown = findViewById(R.id.cpb_countdown);
        refresh = findViewById(R.id.refresh);
        numberText = findViewById(R.id.text_number);
        progressBar = findViewById(R.id.progress_bar);

        // The screen width in pixels sizes the code bitmap to two thirds of the width, dividing
        // first: 1080 gives 360 * 2 = 720 px, and 1000 gives 333 * 2 = 666 px.
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        width = outMetrics.widthPixels;
    }

    /**
     * 设置监听
     */
    private void bindEvent() {
        backButton.setOnClickListener(this);
        refresh.setOnClickListener(this);
    }

    /**
     * 加载数据
     */
    private void initData() {

        // A missing "USERID" key yields "", which sends the user down the login branch below.
        pref = getSharedPreferences("data", MODE_PRIVATE);
        readerId = pref.getString("USERID", "");

        // Returning here skips the progress bar and the network call entirely.
        if (readerId.equals("")) {
            LoginActivity.startLoginActivity(this);
            Toast.makeText(this, "请先登录再使用本功能!", Toast.LENGTH_SHORT).show();
            return;
        }

        // While the request is in flight, the old code is hidden and the number shows zeros.
        progressBar.setVisibility(View.VISIBLE);
        codeImg.setVisibility(View.GONE);
        numberText.setText("000000");

        Call<ResultEntity<String>> call = httpService.randomopendoor(readerId);
        // The call is kept in the inherited list while pending, and both callbacks below remove
        // it.
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<String>>() {
            @Override
            public void onResponse(Call<ResultEntity<String>> call, Response<ResultEntity<String>> response) {
                progressBar.setVisibility(View.GONE);
                callList.remove(call);
                // Retrofit returns a null body for non-2xx responses, which falls through to the
                // generic failure toast.
                ResultEntity<String> entity = response.body();
                if (entity != null) {
                    if (entity.isSuccess()) {
                        String number = entity.getData();
                        Bitmap bitmap = CodeUtils.createImage(number, 2 * (width / 3), 2 * (width / 3), null);
                        numberText.setText(number);
                        codeImg.setImageBitmap(bitmap);
                        codeImg.setVisibility(View.VISIBLE);
                        // The countdown starts only on success, so after a failure the key stays
                        // stale until a manual refresh.
                        cpb_countdown.setDuration(60000, new CountDownProgressBar.OnFinishListener() {
                            @Override
                            public void onFinish() {
                                // Going through onResume re-runs initData, which fetches a new key
                                // and restarts this countdown.
                                onResume();
                            }
                        });
                    } else {
                        Toast.makeText(KeyActivity.this, "获取电子密钥失败，请手动刷新!" + entity.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(KeyActivity.this, "获取电子密钥失败，请手动刷新!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<String>> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                callList.remove(call);
                Toast.makeText(KeyActivity.this, "获取电子密钥失败，请手动刷新!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.refresh:
                // Cooldown: taps are ignored for timeInterval (5000 ms) until the delayed runnable
                // sets canRefresh back to true.
                if (canRefresh) {
                    // Blocks further taps until the runnable flips the flag back after 5000 ms and
                    // restores the button label.
                    canRefresh = !canRefresh;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            canRefresh = !canRefresh;
                            refresh.setText("手动刷新电子密钥");
                        }
                    }, timeInterval);
                    refresh.setText("刷新冷却中...");
                    // Reloads immediately instead of waiting for the countdown.
                    onResume();
                }
                break;
        }
    }

    @Override
    protected void onResume() {//页面展开触发
        super.onResume();
        // Runs on every return to the foreground, so the key is refetched each time the screen
        // becomes visible.
        initData();
    }
}
