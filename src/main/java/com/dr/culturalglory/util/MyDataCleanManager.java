/*
 * Measures and empties the app's internal cache directory and, when external storage is mounted,
 * its external cache directory. Both public methods walk each tree recursively: sizing adds up the
 * length of every file, and clearing deletes everything beneath each cache root.
 */
package com.dr.culturalglory.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * 缓存大小计算与清理
 */
public class MyDataCleanManager {

    /**
     * 获取缓存大小，内部缓存加上已挂载的外部缓存
     *
     * @return 如 "1.25M"
     */
    public static String getTotalCacheSize(Context context) throws Exception {
        long cacheSize = getFolderSize(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheSize += getFolderSize(context.getExternalCacheDir());
        }
        return getFormatSize(cacheSize);
    }

    /**
     * 清除所有缓存，缓存目录本身保留
     */
    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    //删除目录下的所有文件和子目录
    private static void deleteContents(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Children are emptied first, so the delete below always meets an empty directory.
                deleteContents(child);
            }
            child.delete();
        }
    }

    //目录下所有文件的字节数
    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            // A null directory, such as an absent external cache, or a missing path counts as 0.
            // Directories add nothing themselves; only the files under them count.
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    //字节数转为 M，保留两位小数
    private static String getFormatSize(long bytes) {
        // Locale.US keeps the decimal separator a dot in every locale. For example, 1310720 bytes
        // / 1024 / 1024 = 1.25 gives "1.25M", and 0 bytes gives "0.00M".
        return String.format(Locale.US, "%.2fM", bytes / 1024.0 / 1024.0);
    }
}
