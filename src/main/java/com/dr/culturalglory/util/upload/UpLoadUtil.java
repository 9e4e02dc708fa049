/*
 * Turns a Uri from a file picker into a local file path for uploading. File Uris give their path
 * directly. Document Uris are mapped by provider authority to a real path or a media-library
 * query, and other content Uris are queried for the DATA column. When none of these yields a path
 * for a content Uri, the content is streamed into cache/upload and the copy's path is returned;
 * when the copy fails too, the result is "".
 */
package com.dr.culturalglory.util.upload;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 上传文件的路径与大小
 */
public class UpLoadUtil {
    private static final String TAG = "UpLoadUtil";

    /**
     * 把选择文件得到的 Uri 转为文件路径。
     * 提供方不给出路径时，把内容复制到缓存目录，返回副本的路径；都不行时返回 ""。
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        String path = null;
        // The order matters: a document Uri also has the content scheme, so isDocumentUri must be
        // tested before the plain content branch.
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            path = getDocumentPath(context, uri);
        } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            path = getDataColumn(context, uri, null, null);
        }
        // Any content Uri that produced no path, including every null from getDocumentPath, falls
        // back to copying.
        if (TextUtils.isEmpty(path) && ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            path = copyToCache(context, uri);
        }
        return path == null ? "" : path;
    }

    /**
     * 文件大小（字节），文件不存在时为 0
     */
    public static long getFileSizes(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        return file.length();
    }

    //文档 Uri：外部存储、下载、媒体库
    private static String getDocumentPath(Context context, Uri uri) {
        String authority = uri.getAuthority();
        String docId = DocumentsContract.getDocumentId(uri);
        if ("com.android.externalstorage.documents".equals(authority)) {
            // A limit of 2 keeps colons inside the relative path. For example,
            // "primary:DCIM/a.jpg" gives the external storage root plus "/DCIM/a.jpg". Other
            // volumes return null here and so get copied.
            String[] split = docId.split(":", 2);
            if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            return null;
        }
        if ("com.android.providers.downloads.documents".equals(authority)) {
            // Some download ids carry a full file path after the "raw:" prefix; that path is
            // returned as it is.
            if (docId.startsWith("raw:")) {
                return docId.substring("raw:".length());
            }
            try {
                // Numeric ids are looked up in the public downloads table. A non-numeric id yields
                // null, which leads to a copy.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                return getDataColumn(context, contentUri, null, null);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if ("com.android.providers.media.documents".equals(authority)) {
            // Media ids look like "image:42": the type picks the MediaStore table, and 42 is
            // matched against _ID.
            String[] split = docId.split(":", 2);
            if (split.length < 2) {
                return null;
            }
            Uri contentUri;
            switch (split[0]) {
                case "video":
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "image":
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "audio":
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
                default:
                    return null;
            }
            return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
        }
        return getDataColumn(context, uri, null, null);
    }

    //查询媒体库的 DATA 列
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // A missing column, an empty cursor or a query error all give null.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "query DATA failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    //复制到缓存目录，文件名沿用提供方给出的名称，保留扩展名
    private static String copyToCache(Context context, Uri uri) {
        String name = getDisplayName(context, uri);
        if (TextUtils.isEmpty(name)) {
            // Without a name, the file is named by the current time, so it has no extension.
            name = "upload_" + System.currentTimeMillis();
        }
        File dir = new File(context.getCacheDir(), "upload");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // getName drops any directory part of the provider's name, which keeps the copy inside
        // cache/upload. A later copy with the same name overwrites the earlier one.
        File target = new File(dir, new File(name).getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return target.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "copy failed: " + e);
            // A failed copy removes its partial file, so no truncated copy is left behind.
            target.delete();
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static String getDisplayName(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "query name failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Falls back to the Uri's last path segment. That segment may be null, which then leads to
        // the time-based name.
        return uri.getLastPathSegment();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // nothing more to do
            }
        }
    }
}
