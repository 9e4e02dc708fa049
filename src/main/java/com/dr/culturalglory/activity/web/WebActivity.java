/*
 * Shows a web page in an X5WebView under a title bar, loading the url passed in the intent and
 * finishing at once when none is given. startWebActivity shortens long titles before they reach
 * parseIntent, which onCreate and onNewIntent both call, so a new intent reuses the same view.
 * Both the toolbar back button and the hardware back key first step back through page history and
 * only leave when there is none. Pages that open a new window are loaded back into the main view,
 * and that view is destroyed with the activity.
 */
package com.dr.culturalglory.activity.web;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.view.X5WebView;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import pl.droidsonroids.gif.GifImageView;

public class WebActivity extends BaseActivity {

    X5WebView mX5WebView;
    AppCompatTextView titleView;
    ProgressBar progressBar;
    GifImageView backButton;

    String url;

    //标题，url，
    public static void startWebActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        // Titles over 12 characters are cut to their first 12 plus "...", e.g. a 20-character
        // title becomes 15 characters; null and shorter titles pass unchanged.
        intent.putExtra("title", (title != null && title.length() > 12) ? title.substring(0, 12) + "..." : title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        backButton = findViewById(R.id.toolbar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mX5WebView != null && mX5WebView.canGoBack()) {
                    mX5WebView.goBack();
                } else {
                    finish();
                }
            }
        });
        // initView must run before parseIntent, which writes to titleView and loads into
        // mX5WebView.
        initView();

        parseIntent(getIntent());
    }

    private void parseIntent(Intent intent) {

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String title = bundle.getString("title");
            // url is a field, so an intent without extras keeps the previous value and reloads it.
            url = bundle.getString("url");
            titleView.setText(title);
        }

        // TextUtils.isEmpty covers both null and "", so a missing url closes the screen instead of
        // showing a blank page.
        if (!TextUtils.isEmpty(url)) {
            mX5WebView.loadUrl(url);
        } else {
            finish();
        }
    }

    private void initView() {
        mX5WebView = findViewById(R.id.x5webview);
        progressBar = findViewById(R.id.progressbar);

        mX5WebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
                super.onProgressChanged(webView, i);

                // At 100 the bar is hidden; any lower value shows it and sets that progress, e.g.
                // 40 draws the bar at 40.
                if (i == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(i);
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                // The new view only catches the first navigation of the new window; its client
                // sends that url to mX5WebView and returns true so the new view never loads it.
                WebView newWebView = new WebView(view.getContext());

                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        mX5WebView.loadUrl(url);
                        return true;
                    }
                });
                // Passing the new view back through the message's WebViewTransport and sending it
                // completes the window request; returning true reports that a window was supplied.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        titleView = findViewById(R.id.text_title);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mX5WebView != null && mX5WebView.canGoBack()) {
                mX5WebView.goBack();
                return true;
            }
            // Back with no page history is left to the default key handling.
            return super.onKeyDown(keyCode, event);
        }


        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        parseIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // destroy() runs before super.onDestroy(), while the activity is still being torn down.
        if (mX5WebView != null) {
            mX5WebView.destroy();
        }
        super.onDestroy();
    }
}
