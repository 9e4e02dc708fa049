/*
 * Helpers for drawing an activity's content under the status bar. One makes the window's status
 * bar transparent or translucent depending on the API level. The other sets fitsSystemWindows on
 * the root of the activity's own layout, so that the layout is padded clear of the bar or not.
 */
package com.dr.culturalglory.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏设置
 */
public class StatusBarUtil {

    /**
     * 设置根布局是否为状态栏留出空间。
     * 在 setContentView 之前调用时，布局加入后再设置。
     */
    public static void setRootViewFitsSystemWindows(Activity activity, final boolean fitSystemWindows) {
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            return;
        }
        ViewGroup contentView = (ViewGroup) content;
        if (contentView.getChildCount() > 0) {
            // The first child of android.R.id.content is the layout passed to setContentView.
            contentView.getChildAt(0).setFitsSystemWindows(fitSystemWindows);
            return;
        }
        // No layout yet: apply the setting to the first child once setContentView adds it.
        contentView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (((ViewGroup) parent).indexOfChild(child) == 0) {
                    child.setFitsSystemWindows(fitSystemWindows);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    /**
     * 透明状态栏，内容延伸到状态栏下方
     */
    public static void setTranslucentStatus(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // setStatusBarColor takes effect only with this flag. The layout flags let content
            // extend under the bar while the reported insets stay stable.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
