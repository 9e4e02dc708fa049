/*
 * Shows one article fetched from the server by id, either in place or by handing off to
 * WebActivity. The static starter trims the title and packs title, id and type into the Intent;
 * onCreate unpacks them and binds the views. Every onResume calls loadData, so the request repeats
 * each time the screen returns to the foreground. loadData fills the title and date on the main
 * thread, builds the HTML body on a worker thread through imgGetter, and shows the registration
 * block only for TYPE_ACTIVITY. dispatchTouchEvent hides the soft keyboard when a tap lands
 * outside the focused EditText.
 */
package com.dr.culturalglory.activity.detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.activity.web.WebActivity;
import com.dr.culturalglory.application.MyGloryApplication;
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
public class NewsDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values for the type extra. After a successful load, TYPE_ACTIVITY makes registLine visible
     * and any other value hides it; an Intent without extras leaves type at 0, which counts as
     * TYPE_ACTIVITY.
     */
    public static final int TYPE_ACTIVITY = 0;
    public static final int TYPE_NOTICE = 1;

    GifImageView backButton;
    AppCompatTextView toolbarTitleText;

    AppCompatTextView titleText;
    AppCompatTextView timeText;
    AppCompatTextView contentText;

    AppCompatButton submitButton;
    LinearLayoutCompat progressBar;
    LinearLayoutCompat registLine;

    EditText nameEdit;
    EditText idCardEdit;
    EditText phoneEdit;

    /**
     * Filled from the Intent extras in onCreate. The title is only toolbar text, while the heading
     * in the body comes from the loaded article's name.
     */
    String title;
    String id;
    int type;
    String status;
    AlertDialog showDialog;

    HttpService httpService = MyGloryApplication.getHttpService();

    /**
     * Titles longer than 12 characters are cut to their first 12 plus "...", so a 20-character
     * title reaches the toolbar as 15 characters; shorter or null titles pass unchanged.
     */
    public static void startNewsDetailActivity(Context context, String title, String id, int type) {
        Intent intent = new Intent(context, NewsDetailActivity.class);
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
        setContentView(R.layout.activity_news_detail);

        // Without extras, title and id stay null and type stays 0.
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
        progressBar = (LinearLayoutCompat) findViewById(R.id.progress_bar);
        registLine = (LinearLayoutCompat) findViewById(R.id.line_regist);
        nameEdit = (EditText) findViewById(R.id.input_name);
        idCardEdit = (EditText) findViewById(R.id.input_idcard);
        phoneEdit = (EditText) findViewById(R.id.input_phone);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    /**
     * Resets status, shows the spinner and enqueues the article request; Retrofit delivers the
     * callbacks on the main thread, which is why they can touch views directly.
     */
    private void loadData() {
        status = "";
        toolbarTitleText.setText(title);
        progressBar.setVisibility(View.VISIBLE);
        Call<ResultEntity<Notice>> call = httpService.article(id);
        // The call is kept in the inherited callList while in flight and removed again in both
        // callbacks.
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<Notice>>() {
            @Override
            public void onResponse(Call<ResultEntity<Notice>> call, Response<ResultEntity<Notice>> response) {
                // The spinner is hidden first so it disappears on every outcome, including the
                // silent return for null data.
                progressBar.setVisibility(View.GONE);
                callList.remove(call);
                ResultEntity<Notice> body = response.body();
                if (body != null) {
                    if (body.isSuccess()) {
                        Notice notice = body.getData();
                        // A successful result without data ends here with no message and the body
                        // left empty.
                        if (notice == null) return;
                        // A non-empty source marks an article that lives at an external address:
                        // it opens in WebActivity under the article name, and finish removes this
                        // screen so Back does not return to an empty page.
                        if (!TextUtils.isEmpty(notice.getSource())) {
                            WebActivity.startWebActivity(NewsDetailActivity.this, notice.getName(), notice.getSource());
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
                                    // Views may only be changed on the main thread, so the
                                    // finished text is posted back to it.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            contentText.setText(text);
                                        }
                                    });
                                }
                            }).start();
                        }
                        // Set only on a successful load; on failure the block keeps whatever
                        // visibility it had.
                        registLine.setVisibility(type == TYPE_ACTIVITY ? View.VISIBLE : View.GONE);

                    } else {
                        Toast.makeText(NewsDetailActivity.this, "加载内容失败!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(NewsDetailActivity.this, "加载内容失败!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<Notice>> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                callList.remove(call);
                Toast.makeText(NewsDetailActivity.this, "加载内容失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Html.fromHtml calls this once per img tag, on the worker thread started in loadData, and
     * each call blocks on a network read. Sources not starting with http get
     * MyConstant.IMAGE_PREFIX in front, so "a.png" is fetched from IMAGE_PREFIX + "a.png".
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
                // Any failure, from a malformed URL to a broken download, yields null for that one
                // image instead of aborting the whole text.
                return null;
            }
            // A new Drawable has zero bounds. Setting them to the intrinsic size is what makes the
            // image take up space in the text. Data that is no image decodes to null, which is
            // returned as it is.
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            return drawable;
        }
    };

    /**
     * Loading here rather than in onCreate refreshes the article each time the screen returns to
     * the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 数据加载
        loadData();
    }

    @Override
    public void onClick(View view) {
        // Only the back button is handled; other clicks fall through.
        switch (view.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
        }
    }

    // 点空白收起键盘
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN checks the keyboard: if a focused EditText was touched outside its
        // bounds, focus is cleared and the keyboard hidden before the event is dispatched
        // normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                v.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * Returns true when v is an EditText and the touch lies outside its rectangle in window
     * coordinates. With the field at left 100, top 200, width 300 and height 50, the box spans x
     * 100–400 and y 200–250: a tap at (150, 220) gives false and one at (150, 300) gives true. The
     * comparisons are strict, so a tap exactly on an edge counts as outside.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if ((v != null) && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        // No focus, or a focused view that is not an EditText, leaves the keyboard alone.
        return false;
    }
}
