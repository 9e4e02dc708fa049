/*
 * Stand-in for the Android Upload Service library (not served by any registry here): the
 * notification of one upload, one UploadNotificationStatusConfig per state. The "for all statuses"
 * setters write the same value into the four states. With the ringtone enabled, the default
 * notification sound plays when the upload ends (completed, error or cancelled).
 */
package net.gotev.uploadservice;

import android.app.PendingIntent;

public final class UploadNotificationConfig {

    private final UploadNotificationStatusConfig progress = new UploadNotificationStatusConfig();
    private final UploadNotificationStatusConfig completed = new UploadNotificationStatusConfig();
    private final UploadNotificationStatusConfig error = new UploadNotificationStatusConfig();
    private final UploadNotificationStatusConfig cancelled = new UploadNotificationStatusConfig();
    private boolean ringToneEnabled = true;

    public UploadNotificationConfig setTitleForAllStatuses(String title) {
        progress.title = title;
        completed.title = title;
        error.title = title;
        cancelled.title = title;
        return this;
    }

    public UploadNotificationConfig setRingToneEnabled(Boolean enabled) {
        this.ringToneEnabled = enabled != null && enabled;
        return this;
    }

    public boolean isRingToneEnabled() {
        return ringToneEnabled;
    }

    public UploadNotificationConfig setClickIntentForAllStatuses(PendingIntent clickIntent) {
        progress.clickIntent = clickIntent;
        completed.clickIntent = clickIntent;
        error.clickIntent = clickIntent;
        cancelled.clickIntent = clickIntent;
        return this;
    }

    public UploadNotificationConfig setClearOnActionForAllStatuses(boolean clearOnAction) {
        progress.clearOnAction = clearOnAction;
        completed.clearOnAction = clearOnAction;
        error.clearOnAction = clearOnAction;
        cancelled.clearOnAction = clearOnAction;
        return this;
    }

    public UploadNotificationStatusConfig getProgress() {
        return progress;
    }

    public UploadNotificationStatusConfig getCompleted() {
        return completed;
    }

    public UploadNotificationStatusConfig getError() {
        return error;
    }

    public UploadNotificationStatusConfig getCancelled() {
        return cancelled;
    }
}
