/*
 * Shows one current loan and renews it. startBorrowDetailActivity packs the five loan strings into
 * the intent, and initData reads them back into fields and displays them. The renew button calls
 * renew, which checks the stored login and the barcode, blocks touch input, and enqueues zxxujie.
 * The call is kept in BaseActivity's callList so that finishing the screen cancels it. Both
 * callbacks take the call off that list and undo the overlay and the touch block before they
 * report, and a successful renewal closes the screen.
 */
package com.dr.culturalglory.activity.borrow;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.activity.user.LoginActivity;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.service.HttpService;
import com.dr.culturalglory.util.CommonUtil;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @Description 借阅详情页面
 * Shows one current loan from BorrowNowActivity and renews it (续借) with zxxujie, sending the
 * stored USERID and PASSWORD and the loan's HLDA as the book id.
 */
public class BorrowDetailActivity extends BaseActivity implements View.OnClickListener {
    static final String TAG = "BorrowDetailActivity";

    /**
     * Retrofit service taken from the application object once per screen instance; the renewal
     * request goes through it.
     */
    HttpService httpService = MyGloryApplication.getHttpService();

    GifImageView backButton;
    AppCompatTextView titleView;
    AppCompatTextView bookTitleView;
    AppCompatTextView classnoView;
    AppCompatTextView borrowTimeView;
    AppCompatTextView dueTimeView;
    AppCompatTextView barcodeView;
    AppCompatButton renewButton;
    LinearLayoutCompat progressBar;

    /**
     * Filled from the intent in initData. hlda is later sent as the book id, so renew refuses to
     * run while it is empty.
     */
    String title, classno, hldj, hldl, hlda;

    /**
     * @param title   书名 (TITLE)
     * @param classno 索书号
     * @param hldj    借阅时间
     * @param hldl    应还时间
     * @param hlda    条码号，续借时作为 bookId
     */
    public static void startBorrowDetailActivity(Context context, String title, String classno, String hldj, String hldl, String hlda) {
        // These extra keys must match the getStringExtra keys that initData reads back; a key with
        // no match would arrive as null.
        Intent intent = new Intent(context, BorrowDetailActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("classno", classno);
        intent.putExtra("hldj", hldj);
        intent.putExtra("hldl", hldl);
        intent.putExtra("hlda", hlda);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrow_detail);

        bindView();
        bindEvent();
        initData();
    }

    private void bindView() {
        backButton = (GifImageView) findViewById(R.id.toolbar_back);
        titleView = (AppCompatTextView) findViewById(R.id.text_title);
        bookTitleView = (AppCompatTextView) findViewById(R.id.text_book_title);
        classnoView = (AppCompatTextView) findViewById(R.id.text_book_classno);
        borrowTimeView = (AppCompatTextView) findViewById(R.id.text_borrow_time);
        dueTimeView = (AppCompatTextView) findViewById(R.id.text_due_time);
        barcodeView = (AppCompatTextView) findViewById(R.id.text_barcode);
        renewButton = (AppCompatButton) findViewById(R.id.button_renew);
        progressBar = (LinearLayoutCompat) findViewById(R.id.progress_bar);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
        renewButton.setOnClickListener(this);
    }

    private void initData() {
        titleView.setText("借阅详情");
        // The progress overlay starts hidden and is shown only while a renewal request is pending.
        progressBar.setVisibility(View.GONE);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        classno = intent.getStringExtra("classno");
        hldj = intent.getStringExtra("hldj");
        hldl = intent.getStringExtra("hldl");
        hlda = intent.getStringExtra("hlda");

        bookTitleView.setText(CommonUtil.removeNull(title));
        classnoView.setText(CommonUtil.removeNull(classno));
        borrowTimeView.setText(CommonUtil.removeNull(hldj));
        dueTimeView.setText(CommonUtil.removeNull(hldl));
        barcodeView.setText(CommonUtil.removeNull(hlda));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.button_renew:
                renew();
                break;
            default:
                break;
        }
    }

    /**
     * 续借. The user id and card password are read at the time of the click, so a login or a
     * password change made meanwhile is used.
     */
    private void renew() {
        // The private "data" preferences file supplies the credentials. A missing key returns
        // null, and TextUtils.isEmpty treats null the same as an empty string.
        SharedPreferences pref = getSharedPreferences("data", MODE_PRIVATE);
        String userId = pref.getString("USERID", null);
        String password = pref.getString("PASSWORD", null);
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(this, "请先登录后在进行操作!", Toast.LENGTH_SHORT).show();
            // This screen is not finished here, so after signing in the user comes back to the
            // same loan and can press renew again.
            LoginActivity.startLoginActivity(BorrowDetailActivity.this);
            return;
        }
        if (TextUtils.isEmpty(hlda)) {
            Toast.makeText(this, "未获取到图书条码，无法续借！", Toast.LENGTH_SHORT).show();
            return;
        }

        // The overlay together with FLAG_NOT_TOUCHABLE stops a second tap from sending a duplicate
        // renewal while the first is pending. Both callbacks clear the flag; without that, the
        // window would stay unresponsive.
        progressBar.setVisibility(View.VISIBLE);
        //禁止触摸事件
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        Call<ResultEntity> call = httpService.zxxujie(userId, password, hlda);
        // Registered so that BaseActivity.freeResources cancels the request if the screen is
        // finishing before the reply arrives.
        callList.add(call);
        call.enqueue(new Callback<ResultEntity>() {
            @Override
            public void onResponse(Call<ResultEntity> call, Response<ResultEntity> response) {
                // The call is removed first, so the list only holds requests that are still
                // pending.
                callList.remove(call);
                progressBar.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // Retrofit's body() is null for a non-2xx HTTP status. That case falls to the else
                // branch and is reported like a refused renewal.
                ResultEntity result = response.body();
                if (result != null) {
                    String message = result.getMessage();
                    // The server's message is shown when it has one, otherwise a fixed text. For
                    // example, success with an empty message shows 续借成功, and finish() then returns
                    // to the previous screen.
                    if (result.isSuccess()) {
                        Toast.makeText(BorrowDetailActivity.this,
                                TextUtils.isEmpty(message) ? "续借成功" : message,
                                Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // On a refusal the screen stays open with touch input restored, so the
                        // user can try again.
                        Toast.makeText(BorrowDetailActivity.this,
                                TextUtils.isEmpty(message) ? "续借失败，请重试！" : message,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(BorrowDetailActivity.this, "续借失败，请重试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResultEntity> call, Throwable t) {
                // Transport failure. It runs the same cleanup as onResponse, so the touch block is
                // lifted before the error is logged and shown.
                callList.remove(call);
                progressBar.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Log.e(TAG, String.valueOf(t.getMessage()));
                Toast.makeText(BorrowDetailActivity.this, "网络异常，续借失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
