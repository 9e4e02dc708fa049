/*
 * Runs a permission request on behalf of PermissionUtil. It reads a key and a permission list from
 * its starting intent, asks the system, and turns the answer into one call on the listener stored
 * under that key. The delivered flag makes the early exit, the system result and the closing in
 * onDestroy share a single outcome. Removing the listener from PermissionUtil makes each listener
 * single use.
 */
package com.dr.culturalglory.util.permission;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 透明界面，代替调用方申请权限，把结果交给回调后关闭
 */
public class PermissionActivity extends AppCompatActivity {

    static final String EXTRA_KEY = "permission_key";

    static final String EXTRA_PERMISSIONS = "permissions";

    private static final int REQUEST_CODE = 1;

    private String key;

    private String[] permissions;

    //结果是否已交给回调
    private boolean delivered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        key = getIntent().getStringExtra(EXTRA_KEY);
        permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        // With no permissions, or no waiting listener (for example, one already taken by an
        // earlier instance), there is nothing to ask. Marking the result delivered keeps onDestroy
        // silent.
        if (permissions == null || !PermissionUtil.hasListener(key)) {
            delivered = true;
            finish();
            return;
        }
        // After a re-creation the system still delivers the pending result, so ask only once.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // When the result array is shorter than the permission array, the missing entries
            // count as denied. For example, CAMERA and LOCATION with [GRANTED, DENIED] deliver a
            // denial of LOCATION only.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // An empty result means the request was interrupted, which counts as a denial.
        if (permissions.length == 0) {
            deliver(this.permissions);
        } else if (denied.isEmpty()) {
            deliver(null);
        } else {
            deliver(denied.toArray(new String[0]));
        }
        finish();
        // Zero transitions close the transparent screen without an animation.
        overridePendingTransition(0, 0);
    }

    /**
     * 回调结果
     *
     * @param denied 被拒绝的权限，为 null 时表示全部获得
     */
    private void deliver(String[] denied) {
        if (delivered) {
            return;
        }
        delivered = true;
        PermissionListener listener = PermissionUtil.removeListener(key);
        if (listener == null) {
            return;
        }
        if (denied == null) {
            listener.permissionGranted(permissions);
        } else {
            listener.permissionDenied(denied);
        }
    }

    @Override
    protected void onDestroy() {
        // Closed without an answer (e.g. by the back key): the caller hears a denial.
        if (isFinishing()) {
            deliver(permissions);
        }
        super.onDestroy();
    }
}
