/*
 * Stand-in for the Android Upload Service library (not served by any registry here): how the
 * upload notification looks in one state (progress, completed, error or cancelled).
 * iconColorResourceID is used as an ARGB colour (0 = the system default).
 */
package net.gotev.uploadservice;

import android.app.PendingIntent;

import java.util.ArrayList;

public final class UploadNotificationStatusConfig {

    public String title;
    public String message;
    public int iconResourceID = android.R.drawable.ic_menu_upload;
    public int iconColorResourceID = 0;
    /** Opened when the notification is tapped; may be null. */
    public PendingIntent clickIntent;
    /** Remove the notification once it is tapped. */
    public boolean clearOnAction = false;
    public ArrayList<UploadNotificationAction> actions = new ArrayList<>();
}
