/*
 * Stand-in for the Android Upload Service library (not served by any registry here): one button
 * of an upload notification (icon, title and the PendingIntent sent when it is tapped).
 */
package net.gotev.uploadservice;

import android.app.PendingIntent;

public class UploadNotificationAction {

    final int icon;
    final CharSequence title;
    final PendingIntent actionIntent;

    public UploadNotificationAction(int icon, CharSequence title, PendingIntent actionIntent) {
        this.icon = icon;
        this.title = title;
        this.actionIntent = actionIntent;
    }
}
