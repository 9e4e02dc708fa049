/*
 * Stand-in for the Android Upload Service library (not served by any registry here): the worker
 * behind MultipartUploadRequest.startUpload(). It posts the multipart body with OkHttp, retries
 * failed tries, reports progress in the notification and ends in exactly one of completed, error
 * or cancelled; the notification of that state replaces the progress one.
 */
package net.gotev.uploadservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

final class UploadTask implements Runnable {

    static final String NOTIFICATION_CHANNEL_ID = "upload";
    private static final String TAG = "UploadService";
    private static final long RETRY_DELAY_MS = 1000;
    private static final long PROGRESS_INTERVAL_MS = 300;

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    /** A file part: form field name and file. */
    static final class FileToUpload {
        final String parameterName;
        final File file;

        FileToUpload(String parameterName, File file) {
            this.parameterName = parameterName;
            this.file = file;
        }
    }

    private enum State { RUNNING, COMPLETED, ERROR, CANCELLED }

    final String uploadId;
    private final Context context;
    private final String serverUrl;
    private final String method;
    private final boolean utf8Charset;
    private final UploadNotificationConfig notificationConfig;
    private final int maxRetries;
    private final boolean fixedLength;
    private final List<String[]> parameters;
    private final List<FileToUpload> files;
    private final int notificationId;

    private final Object lock = new Object();
    private State state = State.RUNNING;
    private Call currentCall;
    private int lastPercent = -1;
    private long lastProgressTime = 0;

    UploadTask(Context context, String uploadId, String serverUrl, String method, boolean utf8Charset,
               UploadNotificationConfig notificationConfig, int maxRetries, boolean fixedLength,
               List<String[]> parameters, List<FileToUpload> files) {
        this.context = context;
        this.uploadId = uploadId;
        this.serverUrl = serverUrl;
        this.method = method;
        this.utf8Charset = utf8Charset;
        this.notificationConfig = notificationConfig;
        this.maxRetries = maxRetries;
        this.fixedLength = fixedLength;
        this.parameters = new ArrayList<>(parameters);
        this.files = new ArrayList<>(files);
        this.notificationId = uploadId.hashCode();
    }

    @Override
    public void run() {
        showProgress(0, -1);
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            if (attempt > 0 && !waitBeforeRetry()) {
                return;
            }
            Call call = CLIENT.newCall(buildRequest());
            synchronized (lock) {
                if (state != State.RUNNING) {
                    return;
                }
                currentCall = call;
            }
            try (Response response = call.execute()) {
                String body = response.body() != null ? response.body().string() : "";
                if (response.isSuccessful()) {
                    Log.i(TAG, "upload " + uploadId + " done, HTTP " + response.code() + ": " + body);
                    finish(State.COMPLETED);
                    return;
                }
                Log.w(TAG, "upload " + uploadId + " try " + (attempt + 1) + " got HTTP " + response.code());
            } catch (IOException | RuntimeException e) {
                if (isCancelled()) {
                    return;
                }
                Log.w(TAG, "upload " + uploadId + " try " + (attempt + 1) + " failed: " + e);
            }
        }
        finish(State.ERROR);
    }

    /** Cancels the upload; false when it had already ended. */
    boolean cancel() {
        Call call;
        synchronized (lock) {
            if (state != State.RUNNING) {
                return false;
            }
            call = currentCall;
            // Marked cancelled under the lock, so the worker starts no further try.
            finish(State.CANCELLED);
        }
        if (call != null) {
            call.cancel();
        }
        return true;
    }

    private boolean isCancelled() {
        synchronized (lock) {
            return state == State.CANCELLED;
        }
    }

    /** Waits between two tries; false when the upload was cancelled meanwhile. */
    private boolean waitBeforeRetry() {
        // Real elapsed time (System.nanoTime), also where the platform clock is a test's fake one.
        long end = System.nanoTime() / 1000000L + RETRY_DELAY_MS;
        synchronized (lock) {
            while (state == State.RUNNING) {
                long left = end - System.nanoTime() / 1000000L;
                if (left <= 0) {
                    return true;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return state == State.RUNNING;
                }
            }
            return false;
        }
    }

    private Request buildRequest() {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        MediaType textType = MediaType.parse(utf8Charset ? "text/plain; charset=utf-8" : "text/plain; charset=us-ascii");
        for (String[] parameter : parameters) {
            builder.addPart(MultipartBody.Part.createFormData(parameter[0], null, RequestBody.create(textType, parameter[1])));
        }
        for (FileToUpload file : files) {
            builder.addFormDataPart(file.parameterName, file.file.getName(),
                    RequestBody.create(MediaType.parse(contentTypeOf(file.file)), file.file));
        }
        RequestBody body = new ProgressRequestBody(builder.build(), fixedLength, this);
        return new Request.Builder().url(serverUrl).method(method, body).build();
    }

    private static String contentTypeOf(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type == null) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
            }
        }
        return type != null ? type : "application/octet-stream";
    }

    private void finish(State end) {
        synchronized (lock) {
            if (state != State.RUNNING) {
                return;
            }
            state = end;
            currentCall = null;
            lock.notifyAll();
            UploadService.unregister(this);
            if (notificationConfig == null) {
                return;
            }
            UploadNotificationStatusConfig status;
            switch (end) {
                case COMPLETED:
                    status = notificationConfig.getCompleted();
                    break;
                case CANCELLED:
                    status = notificationConfig.getCancelled();
                    break;
                default:
                    status = notificationConfig.getError();
                    break;
            }
            NotificationCompat.Builder builder = baseBuilder(status)
                    .setOngoing(false)
                    .setAutoCancel(status.clearOnAction)
                    .setProgress(0, 0, false);
            notify(builder);
        }
        if (notificationConfig != null && notificationConfig.isRingToneEnabled()) {
            playRingtone();
        }
    }

    /** Called while the body is written; the notification is updated at most every 300 ms. */
    void onProgress(long written, long total) {
        int percent = total > 0 ? (int) Math.min(100, written * 100 / total) : -1;
        long now = System.nanoTime() / 1000000L;
        synchronized (lock) {
            if (percent == lastPercent || (now - lastProgressTime < PROGRESS_INTERVAL_MS && percent < 100)) {
                return;
            }
        }
        showProgress(written, total);
    }

    private void showProgress(long written, long total) {
        synchronized (lock) {
            if (state != State.RUNNING) {
                return;
            }
            int percent = total > 0 ? (int) Math.min(100, written * 100 / total) : -1;
            lastPercent = percent;
            lastProgressTime = System.nanoTime() / 1000000L;
            if (notificationConfig == null) {
                return;
            }
            UploadNotificationStatusConfig status = notificationConfig.getProgress();
            NotificationCompat.Builder builder = baseBuilder(status)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setProgress(100, Math.max(0, percent), percent < 0);
            for (UploadNotificationAction action : status.actions) {
                builder.addAction(action.icon, action.title, action.actionIntent);
            }
            notify(builder);
        }
    }

    private NotificationCompat.Builder baseBuilder(UploadNotificationStatusConfig status) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(status.title)
                .setContentText(status.message)
                .setSmallIcon(status.iconResourceID)
                .setColor(status.iconColorResourceID)
                .setWhen(System.currentTimeMillis());
        if (status.clickIntent != null) {
            builder.setContentIntent(status.clickIntent);
        }
        return builder;
    }

    private void notify(NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            // Low importance: progress updates stay silent; the end sound is the ringtone setting's.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, "上传", NotificationManager.IMPORTANCE_LOW));
        }
        try {
            manager.notify(notificationId, builder.build());
        } catch (RuntimeException e) {
            Log.e(TAG, "upload notification not shown", e);
        }
    }

    private void playRingtone() {
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "ringtone not played: " + e.getMessage());
        }
    }

    /** Counts the bytes written so the notification can show the progress. */
    private static final class ProgressRequestBody extends RequestBody {
        private final RequestBody delegate;
        private final boolean fixedLength;
        private final UploadTask task;

        ProgressRequestBody(RequestBody delegate, boolean fixedLength, UploadTask task) {
            this.delegate = delegate;
            this.fixedLength = fixedLength;
            this.task = task;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            // -1 makes OkHttp send the body chunked.
            return fixedLength ? delegate.contentLength() : -1;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = delegate.contentLength();
            Sink counting = new ForwardingSink(sink) {
                private long written = 0;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    task.onProgress(written, total);
                }
            };
            BufferedSink buffered = Okio.buffer(counting);
            delegate.writeTo(buffered);
            buffered.flush();
        }
    }
}
