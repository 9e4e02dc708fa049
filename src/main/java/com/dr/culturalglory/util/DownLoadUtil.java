/*
 * Loads images from URLs into ImageViews. load records a fresh token for the view, then answers
 * from the memory cache or with the error image when it can; otherwise it shows the placeholder
 * and hands the download to the thread pool. fetch reads the bytes, measures the image and decodes
 * it at a power-of-two sample size. The bitmap is posted back to the main thread and shown only if
 * the view still holds the same token and the screen is not finishing. load must run on the main
 * thread, because REQUESTS is touched there.
 */
package com.dr.culturalglory.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.dr.culturalglory.R;
import com.dr.culturalglory.model.MyConstant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片加载：后台线程下载，主线程显示
 */
public class DownLoadUtil {
    private static final String TAG = "DownLoadUtil";

    //没有资源时的取值
    private static final int NO_RES = 0;

    //图片最长边，超过时按 2 的倍数缩小
    private static final int MAX_SIDE = 2048;

    //下载线程池
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    //把结果交回主线程
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    //每个控件最后一次请求的标记，只在主线程读写；列表复用控件时旧图不会盖住新图
    private static final Map<ImageView, Object> REQUESTS = new WeakHashMap<>();

    //已下载图片的内存缓存，按字节计算
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32L * 1024 * 1024)) {
        // Entries are measured in bytes to match the limit of one eighth of the heap limit, capped
        // at 32 MiB; a 256 MiB heap gives 32 MiB and a 128 MiB heap 16 MiB, and a 1000×1000
        // ARGB_8888 bitmap costs 4,000,000 bytes.
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * 加载资讯图片，失败时保留控件原有图片
     */
    public static void downLoadNewsImage(String url, ImageView view) {
        // No context is passed, so isGone never drops the result, and NO_RES for both images
        // leaves the view unchanged while loading or on failure.
        load(null, url, NO_RES, NO_RES, view, true);
    }

    /**
     * 加载头像
     *
     * @param fileName 头像文件名，如 "1001.jpg"
     * @param sex      "F" 或 "0" 为女，其他为男，决定默认头像
     * @param version  附加在地址后，避免取到旧头像
     */
    public static void downLoadHeaderImage(String fileName, ImageView view, String sex, String version) {
        int defaultRes = ("F".equals(sex) || "0".equals(sex)) ? R.drawable.famale : R.drawable.male;
        // For fileName "1001.jpg" and version "3" the address is RESOURCE_URL + "1001.jpg?v=3"; a
        // null version gives "?v=null".
        String url = MyConstant.RESOURCE_URL + fileName + "?v=" + version;
        // Every version gives a new address, so the result is not kept in the memory cache.
        load(null, url, defaultRes, defaultRes, view, false);
    }

    /**
     * 加载图片
     *
     * @param placeholderRes 下载期间显示的图片
     * @param errorRes       下载失败时显示的图片
     */
    public static void downLoadImage(Context context, String url, int placeholderRes, int errorRes, ImageView view) {
        // The only variant that passes a context; if it is an Activity that is finishing when the
        // download ends, the bitmap is cached but not shown.
        load(context, url, placeholderRes, errorRes, view, true);
    }

    private static void load(final Context context, final String url, int placeholderRes, final int errorRes,
                             final ImageView view, final boolean useCache) {
        // A null view returns before REQUESTS is touched, so nothing is recorded.
        if (view == null) {
            return;
        }
        // A new object per call, compared later by identity, marks this call as the latest one for
        // the view.
        final Object request = new Object();
        // Registered before every early return, so a cache hit or an empty URL also makes any
        // earlier download still running for this view drop its result.
        REQUESTS.put(view, request);
        if (TextUtils.isEmpty(url)) {
            showError(view, errorRes);
            return;
        }
        if (useCache) {
            // The full URL, query included, is the cache key.
            Bitmap cached = CACHE.get(url);
            if (cached != null) {
                view.setImageBitmap(cached);
                return;
            }
        }
        // The placeholder is set only when a download really starts, never on a cache hit.
        if (placeholderRes != NO_RES) {
            view.setImageResource(placeholderRes);
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // Any exception, from a bad status, a network error or bytes that are not an
                    // image, leaves bitmap null so the error image is used.
                    bitmap = fetch(url);
                } catch (Exception e) {
                    Log.e(TAG, "下载图片失败: " + url + " " + e);
                }
                // Cached before the check on the main thread, so even a result that gets dropped
                // serves the next request for the same URL.
                if (bitmap != null && useCache) {
                    CACHE.put(url, bitmap);
                }
                final Bitmap result = bitmap;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // A newer request for the same view, or a closed screen, drops this result.
                        if (REQUESTS.get(view) != request || isGone(context)) {
                            return;
                        }
                        // Removing the finished entry keeps the map small; the WeakHashMap also
                        // drops views that are garbage-collected.
                        REQUESTS.remove(view);
                        if (result != null) {
                            view.setImageBitmap(result);
                        } else {
                            showError(view, errorRes);
                        }
                    }
                });
            }
        });
    }

    private static void showError(ImageView view, int errorRes) {
        if (errorRes != NO_RES) {
            view.setImageResource(errorRes);
        }
    }

    //界面已关闭
    private static boolean isGone(Context context) {
        // A null or non-Activity context never counts as gone.
        return context instanceof Activity && ((Activity) context).isFinishing();
    }

    //下载并解码，大图按比例缩小
    private static Bitmap fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // HttpURLConnection waits forever by default; without these limits, three stalled
        // downloads would occupy every pool thread and block all other loads.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(true);
        try {
            int code = connection.getResponseCode();
            // Any status other than 200, including 204 or a redirect that was not followed, ends
            // as an IOException.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            byte[] data;
            InputStream in = connection.getInputStream();
            try {
                // The whole body is held in memory so it can be decoded twice, once for bounds and
                // once for pixels.
                data = readAll(in);
            } finally {
                in.close();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass only fills outWidth and outHeight and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            // 5000×3000 doubles the sample from 1 to 2 (2500×1500, still over 2048) and then to 4
            // (1250×750), where the loop stops.
            while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // decodeByteArray returns null for data it cannot decode; the IOException sends that
            // case to the error image.
            if (bitmap == null) {
                throw new IOException("不是图片");
            }
            return bitmap;
        } finally {
            // Runs on every exit, including failures, so each download releases its connection.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        // read returns -1 at end of stream; each chunk is copied by its actual length, so a short
        // final read adds no stale bytes.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
