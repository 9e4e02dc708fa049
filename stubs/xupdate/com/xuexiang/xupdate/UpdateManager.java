/*
 * Stand-in for the XUpdate library (not served by any registry here): holds the update-check
 * Builder. update() fetches the update URL with HttpURLConnection (GET) on a background thread
 * and hands a 2xx body to IUpdateChecker.processCheckResult(body, context) on the main thread.
 * A failed fetch or a non-2xx reply is only logged.
 */
package com.xuexiang.xupdate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xuexiang.xupdate.proxy.IUpdateChecker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class UpdateManager {

    private static final String TAG = "XUpdate";
    private static final int TIMEOUT_MS = 15000;

    private UpdateManager() {
    }

    public static class Builder {

        private final Context context;
        private String updateUrl;
        private IUpdateChecker updateChecker;

        Builder(Context context) {
            this.context = context;
        }

        public Builder updateUrl(String url) {
            this.updateUrl = url;
            return this;
        }

        public Builder updateChecker(IUpdateChecker checker) {
            this.updateChecker = checker;
            return this;
        }

        /** Starts the check in the background; the checker hears back on the main thread. */
        public void update() {
            final String url = updateUrl;
            final IUpdateChecker checker = updateChecker;
            if (url == null || url.isEmpty() || checker == null) {
                Log.e(TAG, "update(): updateUrl and updateChecker are required");
                return;
            }
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String body;
                    try {
                        body = fetch(url);
                    } catch (IOException | RuntimeException e) {
                        Log.e(TAG, "version check failed: " + url, e);
                        return;
                    }
                    if (body == null) {
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            checker.processCheckResult(body, context);
                        }
                    });
                }
            }, "xupdate-check").start();
        }

        /** The body of a 2xx reply, or null (logged) for any other status. */
        private static String fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setUseCaches(false);
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    Log.e(TAG, "version check got HTTP " + code + " from " + url);
                    return null;
                }
                InputStream in = connection.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
