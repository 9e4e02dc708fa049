/*
 * Stand-in for the Android Upload Service library (not served by any registry here): a
 * multipart/form-data upload of files and text parameters. startUpload() posts it with OkHttp on
 * a background thread, retries a failed try (I/O error or non-2xx reply) up to maxRetries times,
 * and shows the notifications the UploadNotificationConfig describes. The returned upload id is
 * what UploadService.stopUpload(id) cancels.
 */
package net.gotev.uploadservice;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.HttpUrl;

public class MultipartUploadRequest {

    private final Context context;
    private final String uploadId;
    private final String serverUrl;
    private String method = "POST";
    private boolean utf8Charset = false;
    private UploadNotificationConfig notificationConfig;
    private int maxRetries = 0;
    private boolean usesFixedLengthStreamingMode = false;
    private final List<String[]> parameters = new ArrayList<>();
    private final List<UploadTask.FileToUpload> files = new ArrayList<>();

    /**
     * @param uploadId names the upload (for UploadService.stopUpload); a random one when null or empty
     * @throws MalformedURLException when serverUrl is not an http(s) URL
     */
    public MultipartUploadRequest(Context context, String uploadId, String serverUrl) throws MalformedURLException {
        if (serverUrl == null || HttpUrl.parse(serverUrl) == null) {
            throw new MalformedURLException("not an http(s) URL: " + serverUrl);
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.uploadId = uploadId == null || uploadId.isEmpty() ? UUID.randomUUID().toString() : uploadId;
        this.serverUrl = serverUrl;
    }

    /** POST, PUT or PATCH (the methods that carry a body). */
    public MultipartUploadRequest setMethod(String method) {
        String upper = method == null ? "" : method.toUpperCase(Locale.US);
        if (!upper.equals("POST") && !upper.equals("PUT") && !upper.equals("PATCH")) {
            throw new IllegalArgumentException("a multipart upload cannot use method " + method);
        }
        this.method = upper;
        return this;
    }

    /** Text parameters are sent as UTF-8 (otherwise US-ASCII). */
    public MultipartUploadRequest setUtf8Charset() {
        this.utf8Charset = true;
        return this;
    }

    /** null: no notification. */
    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        this.notificationConfig = config;
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = Math.max(0, maxRetries);
        return this;
    }

    /** true: the body is sent with a Content-Length; false: chunked. */
    public MultipartUploadRequest setUsesFixedLengthStreamingMode(boolean fixedLength) {
        this.usesFixedLengthStreamingMode = fixedLength;
        return this;
    }

    public MultipartUploadRequest addParameter(String paramName, String paramValue) {
        parameters.add(new String[]{paramName, paramValue == null ? "" : paramValue});
        return this;
    }

    /** @throws FileNotFoundException when path is null or names no readable file */
    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        if (path == null) {
            throw new FileNotFoundException("no file path");
        }
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("no readable file at " + path);
        }
        files.add(new UploadTask.FileToUpload(parameterName, file));
        return this;
    }

    /** Starts the upload in the background and returns its id. */
    public String startUpload() {
        UploadTask task = new UploadTask(context, uploadId, serverUrl, method, utf8Charset, notificationConfig,
                maxRetries, usesFixedLengthStreamingMode, parameters, files);
        UploadService.register(task);
        new Thread(task, "upload-" + uploadId).start();
        return uploadId;
    }
}
