/*
 * Stand-in for the PLDroidPlayer library (not served by any registry here): a video view that
 * decodes and plays nothing (this stand-in has no player engine). It keeps the video path, the
 * play / pause state and the display aspect ratio; start() with a path marks it playing and hides
 * the buffering indicator and the cover view; setMediaController wires the controller to this
 * view and a tap on the view shows (or hides) it; captureImage(delay) draws the view after the
 * delay into a bitmap and hands it JPEG-encoded to the capture listener on the main thread.
 */
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.pili.pldroid.player.IMediaController;
import com.pili.pldroid.player.PLOnImageCapturedListener;

import java.io.ByteArrayOutputStream;

public class PLVideoTextureView extends FrameLayout implements IMediaController.MediaPlayerControl {

    public static final int ASPECT_RATIO_ORIGIN = 0;
    public static final int ASPECT_RATIO_FIT_PARENT = 1;
    public static final int ASPECT_RATIO_PAVED_PARENT = 2;
    public static final int ASPECT_RATIO_16_9 = 3;
    public static final int ASPECT_RATIO_4_3 = 4;

    private static final String TAG = "PLVideoTextureView";
    private static final int JPEG_QUALITY = 90;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int touchSlop;

    private String videoPath;
    private boolean playing = false;
    private View bufferingIndicator;
    private View coverView;
    private int displayAspectRatio = ASPECT_RATIO_FIT_PARENT;
    private IMediaController mediaController;
    private PLOnImageCapturedListener onImageCapturedListener;

    private float downX;
    private float downY;

    public PLVideoTextureView(Context context) {
        this(context, null);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    public void setBufferingIndicator(View view) {
        this.bufferingIndicator = view;
        if (view != null) {
            view.setVisibility(playing ? GONE : VISIBLE);
        }
    }

    public void setCoverView(View view) {
        this.coverView = view;
        if (view != null) {
            view.setVisibility(playing ? GONE : VISIBLE);
        }
    }

    public void setDisplayAspectRatio(int ratio) {
        this.displayAspectRatio = ratio;
        requestLayout();
    }

    public int getDisplayAspectRatio() {
        return displayAspectRatio;
    }

    public void setMediaController(IMediaController controller) {
        if (mediaController != null) {
            mediaController.hide();
        }
        this.mediaController = controller;
        if (controller != null) {
            controller.setMediaPlayer(this);
        }
    }

    public void setVideoPath(String path) {
        this.videoPath = path;
        playing = false;
        // A new video is "preparing" until start(): buffering indicator and cover show again.
        if (bufferingIndicator != null) {
            bufferingIndicator.setVisibility(VISIBLE);
        }
        if (coverView != null) {
            coverView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void start() {
        if (videoPath == null || videoPath.isEmpty()) {
            Log.w(TAG, "start() without a video path");
            return;
        }
        playing = true;
        if (bufferingIndicator != null) {
            bufferingIndicator.setVisibility(GONE);
        }
        if (coverView != null) {
            coverView.setVisibility(GONE);
        }
    }

    @Override
    public void pause() {
        playing = false;
    }

    /** Stops playing and lets go of the video: start() plays nothing until the next setVideoPath. */
    public void stopPlayback() {
        playing = false;
        videoPath = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    public void setOnImageCapturedListener(PLOnImageCapturedListener listener) {
        this.onImageCapturedListener = listener;
    }

    /** After delayMs draws the view into a bitmap and gives it, JPEG-encoded, to the listener. */
    public void captureImage(long delayMs) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PLOnImageCapturedListener listener = onImageCapturedListener;
                if (listener == null) {
                    return;
                }
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
                draw(new Canvas(bitmap));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                bitmap.recycle();
                listener.onImageCaptured(out.toByteArray());
            }
        }, Math.max(0, delayMs));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** A tap (or a click) shows the controller, or hides it when it is showing. */
    @Override
    public boolean performClick() {
        toggleMediaController();
        return super.performClick();
    }

    private void toggleMediaController() {
        if (mediaController == null) {
            return;
        }
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mainHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
