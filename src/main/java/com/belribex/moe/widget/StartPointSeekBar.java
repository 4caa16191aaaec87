/*
 * Touches and setProgress both go through the same path: valueAt maps a finger x to a value,
 * setProgress clamps it to -100..100, drops repeats, stores it, redraws and notifies the listener.
 * onDraw uses the inverse linear mapping to place the thumb, so what is drawn and what is reported
 * always agree. Both mappings use a track inset by thumbRadius at each end, so the thumb circle
 * stays inside the padding even at -100 and 100.
 */
package com.belribex.moe.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-way seek bar for values from -100 to 100. The filled part of the track runs from the middle
 * (value 0) to the thumb, so it grows to the left for negative values and to the right for
 * positive ones.
 */
public class StartPointSeekBar extends View {

    /** Told the new value whenever it changes, by touch or by setProgress. */
    public interface OnSeekBarChangeListener {
        void onProgressChanged(float progress);
    }

    private static final float MIN = -100.0f;
    private static final float MAX = 100.0f;

    /**
     * Starts at 0, so a new bar shows the thumb in the middle with no fill, and setProgress(0) on
     * it changes nothing and notifies no one.
     */
    private float progress;
    private OnSeekBarChangeListener onSeekBarChangeListener;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;

    public StartPointSeekBar(Context context) {
        this(context, null);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 9.0f * density;
        trackPaint.setColor(0x66FFFFFF);
        trackPaint.setStrokeWidth(3.0f * density);
        fillPaint.setColor(0xFFFF5C8D);
        fillPaint.setStrokeWidth(3.0f * density);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.onSeekBarChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar consumes no touches, so they fall through to the parent.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture once the finger is
                    // down on the bar.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setProgress(valueAt(event.getX()));
                return true;
            case MotionEvent.ACTION_MOVE:
            // UP also sets the value, so a tap without any move still lands; CANCEL falls to the
            // default branch and keeps the last value.
            case MotionEvent.ACTION_UP:
                setProgress(valueAt(event.getX()));
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The value under x: the track's left end is -100, its middle 0 and its right end 100; points
     * past the ends give the end values.
     */
    private float valueAt(float x) {
        float left = trackLeft();
        float width = trackRight() - left;
        // Width is 0 or less before layout or when the view is narrower than both paddings plus
        // two thumb radii; keeping the current value avoids dividing by zero.
        if (width <= 0) {
            return progress;
        }
        float fraction = Math.max(0.0f, Math.min(1.0f, (x - left) / width));
        // For example, a track from 20 to 220 px touched at x = 170 gives fraction 0.75 and value
        // -100 + 0.75 * 200 = 50.
        return MIN + fraction * (MAX - MIN);
    }

    public void setProgress(float value) {
        value = Math.max(MIN, Math.min(MAX, value));
        // Holding the finger past an end keeps yielding 100 or -100, and this check makes that
        // notify only once.
        if (value == progress) {
            return;
        }
        progress = value;
        invalidate();
        if (onSeekBarChangeListener != null) {
            onSeekBarChangeListener.onProgressChanged(progress);
        }
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = trackLeft();
        float right = trackRight();
        float y = getHeight() / 2.0f;
        float middle = (left + right) / 2.0f;
        // Inverse of valueAt: progress 50 on a track from 20 to 220 gives 20 + 0.75 * 200 = 170.
        float thumbX = left + (progress - MIN) / (MAX - MIN) * (right - left);
        canvas.drawLine(left, y, right, y, trackPaint);
        // drawLine works in either direction, so a negative value fills leftwards from the middle.
        canvas.drawLine(middle, y, thumbX, y, fillPaint);
        // A small dot marks the zero point, even when progress is 0 and the fill line has no
        // length.
        canvas.drawCircle(middle, y, thumbRadius / 3.0f, fillPaint);
        canvas.drawCircle(thumbX, y, thumbRadius, thumbPaint);
    }
}
