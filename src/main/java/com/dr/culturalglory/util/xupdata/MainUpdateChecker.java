/*
 * Handles the version-check response for the XUpdate checker. The JSON is parsed with Gson into
 * VersionInfo, and its versionCode is compared with this package's installed versionCode. A newer
 * server version opens a dialog whose upgrade button hands downloadUrl to any app that can view
 * it. An empty, unparsable or null response, an up-to-date app, or a context that is not a live
 * Activity ends in a log line only.
 */
package com.dr.culturalglory.util.xupdata;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.xuexiang.xupdate.proxy.IUpdateChecker;

/**
 * 版本检查：服务器版本号高于本机时提示升级
 */
public class MainUpdateChecker implements IUpdateChecker {
    private static final String TAG = "MainUpdateChecker";

    @Override
    public void processCheckResult(String result, Context context) {
        if (TextUtils.isEmpty(result)) {
            Log.w(TAG, "版本信息为空");
            return;
        }
        VersionInfo info;
        try {
            // Gson fills VersionInfo by field name, so the JSON keys must be versionCode,
            // versionName, updateContent and downloadUrl. Absent keys leave 0 or null.
            info = new Gson().fromJson(result, VersionInfo.class);
        } catch (JsonParseException e) {
            Log.e(TAG, "版本信息解析失败: " + e.getMessage());
            return;
        }
        if (info == null) {
            Log.w(TAG, "版本信息为空");
            return;
        }
        int currentCode = getVersionCode(context);
        // For example, a server code of 12 against an installed 10 shows the dialog, while equal
        // codes only log. A missing versionCode parses as 0.
        if (info.versionCode > currentCode) {
            showUpdateDialog(context, info);
        } else {
            Log.i(TAG, "已是最新版本: " + currentCode + " >= " + info.versionCode);
        }
    }

    //本机版本号
    @SuppressWarnings("deprecation")
    private int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "无法读取版本号: " + e.getMessage());
            // Returning 0 when the package cannot be read makes any positive server code count as
            // newer.
            return 0;
        }
    }

    private void showUpdateDialog(final Context context, final VersionInfo info) {
        // A dialog needs a live activity window.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            Log.i(TAG, "有新版本 " + info.versionName + "，但没有可显示提示的界面");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A missing versionName leaves the title as just the prefix, and a missing updateContent
        // falls back to a generic question.
        builder.setTitle("发现新版本 " + (info.versionName == null ? "" : info.versionName));
        builder.setMessage(TextUtils.isEmpty(info.updateContent) ? "是否升级到最新版本？" : info.updateContent);
        builder.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (TextUtils.isEmpty(info.downloadUrl)) {
                    Toast.makeText(context, "未找到下载地址", Toast.LENGTH_SHORT).show();
                    return;
                }
                // ACTION_VIEW on the URL lets a browser or another viewing app open the download;
                // nothing is installed here.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "未找到可以打开下载地址的应用", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 服务器的版本信息
     */
    private static class VersionInfo {
        int versionCode;

        String versionName;

        String updateContent;

        String downloadUrl;
    }
}
