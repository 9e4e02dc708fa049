/*
 * Detects MIUI by reading a system property and checking that it is non-empty. The property is
 * first read through the hidden SystemProperties class by reflection; if that throws, it runs the
 * getprop command and takes the first line of its output. A failure of that command gives an empty
 * string, which reads as not MIUI.
 */
package com.dr.culturalglory.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * 系统判断
 */
public class OsUtil {
    private static final String TAG = "OsUtil";

    //MIUI 的版本属性，其他系统上为空
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";

    /**
     * 是否为小米 MIUI 系统
     */
    public static boolean isMIUI() {
        return !TextUtils.isEmpty(getSystemProperty(KEY_MIUI_VERSION_NAME));
    }

    //读取系统属性，先用 SystemProperties，不可用时用 getprop 命令
    private static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            // The method is static, so the receiver is null. The second argument is the default
            // returned when the property is unset.
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            Log.w(TAG, "SystemProperties unavailable: " + e);
        }
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"getprop", key});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line = reader.readLine();
                return line == null ? "" : line.trim();
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "getprop failed: " + e);
            return "";
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
