/*
 * Builds the About screen. onCreate inflates activity_about, then bindView looks up the toolbar,
 * label and row views, bindEvent routes the back button and the about-us row to this activity's
 * onClick, and initData fills in the texts. bindView has to run first because the other two steps
 * use the fields it sets. No network call is made here, so the callList inherited from
 * BaseActivity stays empty.
 */
package com.dr.culturalglory.activity.about;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.Log;
import android.view.View;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.activity.web.WebActivity;
import com.dr.culturalglory.model.MyConstant;

import pl.droidsonroids.gif.GifImageView;

/**
 * @Description 关于页面
 * Shows the app's icon, name and version, and opens the "about us" page. No login is needed.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
    static final String TAG = "AboutActivity";

    GifImageView backButton;
    AppCompatTextView titleView;
    AppCompatTextView appNameView;
    AppCompatTextView versionView;
    LinearLayoutCompat aboutUsRow;

    public static void startAboutActivity(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        bindView();
        bindEvent();
        initData();
    }

    private void bindView() {
        backButton = (GifImageView) findViewById(R.id.toolbar_back);
        titleView = (AppCompatTextView) findViewById(R.id.text_title);
        appNameView = (AppCompatTextView) findViewById(R.id.text_app_name);
        versionView = (AppCompatTextView) findViewById(R.id.text_version);
        aboutUsRow = (LinearLayoutCompat) findViewById(R.id.about_us);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
        aboutUsRow.setOnClickListener(this);
    }

    private void initData() {
        titleView.setText("关于");
        // The label is loaded from the installed application info through the package manager, not
        // from a fixed string in this class.
        appNameView.setText(getApplicationInfo().loadLabel(getPackageManager()));
        versionView.setText("版本 " + getVersionName());
    }

    /**
     * 读取当前安装包的版本名称
     */
    private String getVersionName() {
        try {
            // Flag 0 asks only for the basic package info, which is all that versionName needs.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // String.valueOf turns a null exception message into the text "null", so Log.e always
            // receives a string.
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        // Both a failed lookup and a package without a versionName end here, so the screen shows
        // 版本 未知 and never 版本 null.
        return "未知";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.about_us:
                // Opens the web screen with the fixed title 关于我们 on MyConstant.SUMMARY_URL, and
                // this screen stays on the back stack.
                WebActivity.startWebActivity(AboutActivity.this, "关于我们", MyConstant.SUMMARY_URL);
                break;
            default:
                break;
        }
    }
}
