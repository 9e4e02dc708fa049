/*
 * Checks a latitude/longitude pair given as strings and hands it to whatever app handles geo:
 * URIs. When the values are absent or not numeric, or when no app can open them, it shows a short
 * toast instead.
 */
package com.dr.culturalglory.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 用手机上的地图应用打开位置
 */
public class OpenMapUtil {

    private Context context;

    public OpenMapUtil(Context context) {
        this.context = context;
    }

    /**
     * 在地图上标出位置
     *
     * @param name 地点名称，可为空
     * @param lat  纬度
     * @param lng  经度
     */
    public void start(String name, String lat, String lng) {
        // Callers build the coordinates with +"", so a missing value arrives as "null".
        if (isMissing(lat) || isMissing(lng)) {
            Toast.makeText(context, "暂无位置信息", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Double.parseDouble(lat.trim());
            Double.parseDouble(lng.trim());
        } catch (NumberFormatException e) {
            Toast.makeText(context, "位置信息有误", Toast.LENGTH_SHORT).show();
            return;
        }
        // The trimmed values are reused so the URI holds no spaces. For example, " 39.9 " and
        // "116.4" with the name "Museum" give geo:39.9,116.4?q=39.9,116.4(Museum); the name is
        // percent-encoded, but ',', '(' and ')' stay literal.
        String point = lat.trim() + "," + lng.trim();
        String query = point;
        if (!isMissing(name)) {
            query = point + "(" + name + ")";
        }
        Uri uri = Uri.parse("geo:" + point + "?q=" + Uri.encode(query, ",()"));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an activity from a context that is not an Activity requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "未找到地图应用", Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean isMissing(String value) {
        return TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim()) || "null".equals(value.trim());
    }
}
