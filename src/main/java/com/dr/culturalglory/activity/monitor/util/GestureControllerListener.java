package com.dr.culturalglory.activity.monitor.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Player gestures: a vertical swipe on the left half of the screen changes the window brightness,
 * on the right half the music volume. A swipe over the whole screen height covers the full range.
 */
public class GestureControllerListener extends GestureDetector.SimpleOnGestureListener {

    private static final float MIN_BRIGHTNESS = 0.01f;
    private static final float DEFAULT_BRIGHTNESS = 0.5f;

    private final Context context;
    private final Activity activity;
    private final AudioManager audioManager;

    // Values when the finger went down; each scroll sets start + distance, so small steps add up.
    private float startBrightness;
    private int startVolume;

    public GestureControllerListener(Context context) {
        this.context = context;
        this.activity = context instanceof Activity ? (Activity) context : null;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        startBrightness = getBrightness();
        startVolume = audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // Only vertical swipes count; horizontal ones are left alone.
        if (Math.abs(dy) <= Math.abs(dx)) {
            return false;
        }
        // Moving up is a positive change.
        float percent = -dy / getScreenHeight();
        if (e1.getRawX() < getScreenWidth() / 2f) {
            setBrightness(startBrightness + percent);
        } else {
            setVolume(percent);
        }
        return true;
    }

    private float getBrightness() {
        if (activity == null) {
            return DEFAULT_BRIGHTNESS;
        }
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        // A negative value means the window follows the system setting.
        return brightness < 0 ? DEFAULT_BRIGHTNESS : brightness;
    }

    private void setBrightness(float brightness) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = Math.max(MIN_BRIGHTNESS, Math.min(1f, brightness));
        window.setAttributes(params);
    }

    private void setVolume(float percent) {
        if (audioManager == null) {
            return;
        }
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = Math.round(startVolume + percent * max);
        volume = Math.max(0, Math.min(max, volume));
        if (volume != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        }
    }

    private int getScreenWidth() {
        View decorView = activity != null ? activity.getWindow().getDecorView() : null;
        if (decorView != null && decorView.getWidth() > 0) {
            return decorView.getWidth();
        }
        return getDisplayMetrics().widthPixels;
    }

    private int getScreenHeight() {
        View decorView = activity != null ? activity.getWindow().getDecorView() : null;
        if (decorView != null && decorView.getHeight() > 0) {
            return decorView.getHeight();
        }
        return Math.max(1, getDisplayMetrics().heightPixels);
    }

    private DisplayMetrics getDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }
}
