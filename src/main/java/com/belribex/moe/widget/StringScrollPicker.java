/*
 * The strings are copied into data, and selectedPosition indexes the one drawn in the middle slot.
 * While a drag is under way, dragOffset shifts the whole strip with the finger. On release,
 * onTouchEvent works out a target index from the drag distance or from the tapped slot, clamps it,
 * clears the offset and hands it to setSelectedPosition. That method is the only place the
 * listener is told, and it tells it only of a real change. Before any selection, selectedPosition
 * is -1, so item 0 is drawn in the right-hand slot.
 */
package com.belribex.moe.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal picker of strings. The selected string sits in the middle, its neighbours beside it
 * in a fainter colour. Dragging moves the strip; on release it settles on the string nearest the
 * middle. A tap on a neighbour selects it.
 */
public class StringScrollPicker extends View {

    /** Told the position whenever the selection changes. */
    public interface OnSelectedListener {
        void onSelected(int position);
    }

    /** Strings shown across the view's width. */
    private static final int VISIBLE_ITEMS = 3;

    private final List<String> data = new ArrayList<>();
    /**
     * -1 means nothing selected; with a width of 360 a tap in the middle slot gives -1 + 1 - 1 =
     * -1, which the clamp turns into 0.
     */
    private int selectedPosition = -1;
    private OnSelectedListener onSelectedListener;
    /** Drag distance in pixels; positive when the strip is pulled to the right. */
    private float dragOffset;
    private float downX;
    private boolean dragging;
    /**
     * Finger moves within this distance, about 8 dp, still count as a tap.
     */
    private final int touchSlop;
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint otherPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StringScrollPicker(Context context) {
        this(context, null);
    }

    public StringScrollPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StringScrollPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = (int) (8 * density);
        selectedPaint.setColor(0xFFFF5C8D);
        selectedPaint.setTextSize(15 * density);
        selectedPaint.setTextAlign(Paint.Align.CENTER);
        selectedPaint.setFakeBoldText(true);
        otherPaint.setColor(0x99FFFFFF);
        otherPaint.setTextSize(13 * density);
        otherPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<String> list) {
        data.clear();
        data.addAll(list);
        // A shorter list moves the selection to its last item without telling the listener; an
        // empty list sets it back to -1.
        if (selectedPosition >= data.size()) {
            selectedPosition = data.size() - 1;
        }
        invalidate();
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.onSelectedListener = listener;
    }

    public void setSelectedPosition(int position) {
        // Out-of-range and unchanged positions are ignored, so tapping the already selected string
        // does not notify.
        if (position < 0 || position >= data.size() || position == selectedPosition) {
            return;
        }
        selectedPosition = position;
        // Clears any leftover drag so the strip is redrawn centred on the new selection.
        dragOffset = 0;
        invalidate();
        if (onSelectedListener != null) {
            onSelectedListener.onSelected(position);
        }
    }

    private float itemWidth() {
        return getWidth() / (float) VISIBLE_ITEMS;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no strings or before layout, when the width is 0, touches are not consumed, which
        // also keeps itemWidth out of the divisions below.
        if (data.isEmpty() || itemWidth() <= 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once past the slop, dragging stays true until UP or CANCEL, even if the finger
                // comes back near downX.
                if (Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Measured from the down point rather than the last move, so the strip tracks
                    // the finger's total travel.
                    dragOffset = event.getX() - downX;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Tap example: a 360 px view has items 120 px wide, and a tap at x = 300 gives
                // floor(2.5) = 2, so the target is the selection + 2 - 1, the right neighbour.
                int target;
                // Drag example: with items 120 px wide and the selection at 4, ending 130 px left
                // of the down point gives round(-1.08) = -1, so the target is 5.
                if (dragging) {
                    // Pulling the strip left by one item width brings the next string to the middle.
                    target = selectedPosition - Math.round((event.getX() - downX) / itemWidth());
                } else {
                    // A tap: the string under the finger, counted from the middle slot.
                    target = selectedPosition + (int) Math.floor(event.getX() / itemWidth()) - VISIBLE_ITEMS / 2;
                }
                // Keeps long drags or taps past either end at the first or last string.
                target = Math.max(0, Math.min(data.size() - 1, target));
                dragging = false;
                dragOffset = 0;
                setSelectedPosition(target);
                // Needed even when the target equals the selection, because setSelectedPosition
                // then returns early and the cleared offset would not be redrawn.
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps back to the current selection without changing it.
                dragging = false;
                dragOffset = 0;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = itemWidth();
        float centerX = getWidth() / 2.0f + dragOffset;
        // Ascent is negative and descent positive, so subtracting half their sum centres the text
        // box vertically; the selected text uses the same baseline.
        float baseline = getHeight() / 2.0f - (otherPaint.descent() + otherPaint.ascent()) / 2.0f;
        for (int i = 0; i < data.size(); i++) {
            float x = centerX + (i - selectedPosition) * w;
            // Skips strings lying more than one item width past either edge, but still draws the
            // ones sliding in while a drag is under way.
            if (x < -w || x > getWidth() + w) {
                continue;
            }
            canvas.drawText(data.get(i), x, baseline, i == selectedPosition ? selectedPaint : otherPaint);
        }
    }
}
