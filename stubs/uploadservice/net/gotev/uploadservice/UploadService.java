/*
 * Stand-in for the Android Upload Service library (not served by any registry here): the registry
 * of running uploads, keyed by upload id. It is a plain class, not an Android Service, so nothing
 * needs declaring in the manifest. stopUpload(id) cancels that upload: its HTTP call is cancelled,
 * it is marked cancelled and its "cancelled" notification is shown.
 */
package net.gotev.uploadservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UploadService {

    private static final Map<String, UploadTask> TASKS = new ConcurrentHashMap<>();

    private UploadService() {
    }

    /** Cancels the running upload with this id; nothing happens when none is running. */
    public static void stopUpload(String uploadId) {
        if (uploadId == null) {
            return;
        }
        UploadTask task = TASKS.get(uploadId);
        if (task != null) {
            task.cancel();
        }
    }

    static void register(UploadTask task) {
        TASKS.put(task.uploadId, task);
    }

    static void unregister(UploadTask task) {
        TASKS.remove(task.uploadId, task);
    }
}
