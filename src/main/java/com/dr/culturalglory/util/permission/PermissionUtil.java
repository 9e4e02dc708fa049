/*
 * Entry point for runtime permissions. Requests that are already granted are answered at once.
 * Otherwise the listener is parked in a static map under a fresh key, and PermissionActivity is
 * started with that key and the permission list. The activity later removes the listener by key
 * and calls it, so LISTENERS is state shared by both classes and guarded by its own lock.
 */
package com.dr.culturalglory.util.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 动态权限申请。
 * 调用方可以传 Application 的 Context，所以申请由透明的 PermissionActivity 完成。
 */
public class PermissionUtil {

    //等待结果的回调，键随 Intent 传给 PermissionActivity
    private static final Map<String, PermissionListener> LISTENERS = new HashMap<>();

    private static final AtomicInteger NEXT_KEY = new AtomicInteger();

    /**
     * 申请权限，已全部获得时直接回调 permissionGranted
     */
    public static void requestPermission(Context context, PermissionListener listener, String... permissions) {
        if (permissions == null) {
            permissions = new String[0];
        }
        // An empty list passes the check trivially, so it is reported as granted straight away
        // with an empty array.
        if (hasPermission(context, permissions)) {
            if (listener != null) {
                listener.permissionGranted(permissions);
            }
            return;
        }
        // The counter keeps keys unique within the process even when two requests fall in the same
        // millisecond.
        String key = System.currentTimeMillis() + "-" + NEXT_KEY.incrementAndGet();
        synchronized (LISTENERS) {
            // A null listener is still stored, so hasListener returns true and the activity still
            // asks; it just has no one to tell.
            LISTENERS.put(key, listener);
        }
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(PermissionActivity.EXTRA_KEY, key);
        intent.putExtra(PermissionActivity.EXTRA_PERMISSIONS, permissions);
        // The context may be the application, which can only start an activity in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 是否已获得所有权限
     */
    public static boolean hasPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    //取出并移除回调，每个回调只用一次
    static PermissionListener removeListener(String key) {
        if (key == null) {
            return null;
        }
        synchronized (LISTENERS) {
            return LISTENERS.remove(key);
        }
    }

    static boolean hasListener(String key) {
        if (key == null) {
            return false;
        }
        synchronized (LISTENERS) {
            return LISTENERS.containsKey(key);
        }
    }
}
