package com.dr.culturalglory.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 倒计时圆环: a ring whose arc shrinks with the time left, with the seconds left drawn in the
 * middle. setDuration starts a countdown and calls the listener once when it runs out.
 */
public class CountDownProgressBar extends View {

    //倒计时结束回调
    public interface OnFinishListener {
        void onFinish();
    }

    // Redraw interval while counting down; the ring moves smoothly and the text stays exact.
    private static final long TICK_INTERVAL = 50;
    private static final int TRACK_COLOR = Color.parseColor("#E0E0E0");
    private static final int PROGRESS_COLOR = Color.parseColor("#3F9FE8");
    private static final int TEXT_COLOR = Color.parseColor("#333333");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private final float strokeWidth;

    private long duration;
    private long endTime;
    private boolean running;
    private OnFinishListener onFinishListener;

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long left = getTimeLeft();
            if (left <= 0) {
                running = false;
                invalidate();
                // The listener is cleared before the call, so it runs once even if onFinish
                // starts a new countdown straight away.
                OnFinishListener listener = onFinishListener;
                onFinishListener = null;
                if (listener != null) {
                    listener.onFinish();
                }
            } else {
                invalidate();
                handler.postDelayed(this, Math.min(TICK_INTERVAL, left));
            }
        }
    };

    public CountDownProgressBar(Context context) {
        this(context, null);
    }

    public CountDownProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(TRACK_COLOR);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(PROGRESS_COLOR);

        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Starts a countdown of durationMs milliseconds. A countdown still running is cancelled first
     * and its listener is dropped, so only the latest listener is ever called.
     */
    public void setDuration(int durationMs, OnFinishListener listener) {
        stop();
        duration = Math.max(0, durationMs);
        endTime = SystemClock.uptimeMillis() + duration;
        onFinishListener = listener;
        running = true;
        invalidate();
        handler.post(tickRunnable);
    }

    private void stop() {
        running = false;
        onFinishListener = null;
        handler.removeCallbacks(tickRunnable);
    }

    private long getTimeLeft() {
        if (!running) {
            return 0;
        }
        return Math.max(0, endTime - SystemClock.uptimeMillis());
    }

    @Override
    protected void onDetachedFromWindow() {
        // A screen that goes away stops its countdown; the listener is not called.
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= strokeWidth) {
            return;
        }
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        float radius = (size - strokeWidth) / 2;
        ringRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawCircle(cx, cy, radius, trackPaint);

        long left = getTimeLeft();
        if (duration > 0 && left > 0) {
            // The arc starts at 12 o'clock and shrinks clockwise as time passes.
            float sweep = 360f * left / duration;
            canvas.drawArc(ringRect, -90, sweep, false, progressPaint);
        }

        // Seconds are rounded up, so "1s" shows until the very end.
        long seconds = (left + 999) / 1000;
        textPaint.setTextSize(size / 3);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = cy - (fm.ascent + fm.descent) / 2;
        canvas.drawText(seconds + "s", cx, baseline, textPaint);
    }
}
