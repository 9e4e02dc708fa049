/*
 * Builds the broadcast PendingIntent behind an upload notification's cancel button. As the
 * receiver of that broadcast, it then stops the named upload through UploadService. The upload id
 * travels as an extra, which onReceive reads back.
 */
package com.dr.culturalglory.util.upload;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import net.gotev.uploadservice.UploadService;

/**
 * 上传通知的按钮动作
 */
public class NotificationActions extends BroadcastReceiver {
    private static final String TAG = "NotificationActions";

    public static final String ACTION_CANCEL_UPLOAD = "com.dr.culturalglory.action.CANCEL_UPLOAD";

    public static final String EXTRA_UPLOAD_ID = "uploadId";

    /**
     * 取消上传的动作
     *
     * @param uploadId 要取消的上传任务
     */
    public static PendingIntent getCancelUploadAction(Context context, int requestCode, String uploadId) {
        Intent intent = new Intent(context, NotificationActions.class);
        intent.setAction(ACTION_CANCEL_UPLOAD);
        // The id is also the data, so each upload keeps its own PendingIntent even when the
        // request code is the same.
        intent.setData(Uri.fromParts("upload", String.valueOf(uploadId), null));
        intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent. FLAG_IMMUTABLE,
        // which exists from API 23, keeps the intent's contents fixed.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_CANCEL_UPLOAD.equals(intent.getAction())) {
            return;
        }
        // The id comes from the extra, not the data URI; the URI holds only its string form.
        String uploadId = intent.getStringExtra(EXTRA_UPLOAD_ID);
        if (uploadId == null) {
            Log.w(TAG, "cancel without upload id");
            return;
        }
        UploadService.stopUpload(uploadId);
    }
}
