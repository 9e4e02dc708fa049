package com.dr.culturalglory.activity.monitor.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.dr.culturalglory.R;
import com.pili.pldroid.player.IMediaController;

/**
 * 播放控制面板: the overlay of activity_player with its buttons as XML children. show() makes it
 * visible and hides it again after a timeout; the play / pause button toggles the player. While it
 * is hidden, a tap on the video view shows it; a tap on its empty area hides it.
 */
public class MediaController extends FrameLayout implements IMediaController {

    //面板显示回调
    public interface OnShownListener {
        void onShown();
    }

    private static final int DEFAULT_TIMEOUT = 3000;

    private final int touchSlop;
    private MediaPlayerControl player;
    private ImageButton pauseButton;
    private boolean showing;
    private OnShownListener onShownListener;

    private float downX;
    private float downY;

    private final Runnable fadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public MediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The XML visibility decides whether it starts out shown.
        showing = getVisibility() == VISIBLE;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pauseButton = findViewById(R.id.mediacontroller_play_pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doPauseResume();
                    // Using the controls keeps it on screen for another full timeout.
                    show(DEFAULT_TIMEOUT);
                }
            });
        }
        updatePausePlay();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Shown from the start: it hides after the default timeout like any other show().
        if (showing) {
            removeCallbacks(fadeOut);
            postDelayed(fadeOut, DEFAULT_TIMEOUT);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(fadeOut);
        super.onDetachedFromWindow();
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        updatePausePlay();
    }

    @Override
    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the controller and hides it after timeout ms; 0 or less keeps it until hide().
     */
    @Override
    public void show(int timeout) {
        setVisibility(VISIBLE);
        showing = true;
        updatePausePlay();
        if (onShownListener != null) {
            onShownListener.onShown();
        }
        removeCallbacks(fadeOut);
        if (timeout > 0) {
            postDelayed(fadeOut, timeout);
        }
    }

    @Override
    public void hide() {
        removeCallbacks(fadeOut);
        showing = false;
        setVisibility(GONE);
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    public void setOnShownListener(OnShownListener onShownListener) {
        this.onShownListener = onShownListener;
    }

    /**
     * A tap on the empty area hides the controller; swipes are left to the activity's gesture
     * detector, which sees these events first through its OnTouchListener.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // While touched it stays on screen.
                removeCallbacks(fadeOut);
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
                    hide();
                } else if (showing) {
                    postDelayed(fadeOut, DEFAULT_TIMEOUT);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (showing) {
                    postDelayed(fadeOut, DEFAULT_TIMEOUT);
                }
                return true;
            default:
                return true;
        }
    }

    private void doPauseResume() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        updatePausePlay();
    }

    private void updatePausePlay() {
        if (pauseButton == null) {
            return;
        }
        boolean playing = player != null && player.isPlaying();
        pauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
