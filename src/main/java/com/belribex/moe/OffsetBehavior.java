/*
 * Lets CoordinatorLayout lay out the child, then uses a ViewOffsetHelper created on the first
 * layout. The helper records the child's laid-out top and left and reapplies offsets against them.
 * A top offset requested before that first layout is stored and applied once the helper exists.
 * After that, setTopOffset goes straight to the helper.
 */
package com.belribex.moe;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public class OffsetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    private ViewOffsetHelper offsetHelper;
    private int pendingTopOffset = 0;
    private int pendingLeftOffset = 0;

    public OffsetBehavior() {
    }

    public OffsetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        layoutChild(parent, child, layoutDirection);
        if (this.offsetHelper == null) {
            this.offsetHelper = new ViewOffsetHelper(child);
        }
        // The laid-out position is read again after every layout, and updateOffsets then runs
        // against that fresh position.
        this.offsetHelper.mLayoutTop = this.offsetHelper.mView.getTop();
        this.offsetHelper.mLayoutLeft = this.offsetHelper.mView.getLeft();
        this.offsetHelper.updateOffsets();
        // apply offsets requested before the first layout
        if (this.pendingTopOffset != 0) {
            this.offsetHelper.setTopAndBottomOffset(this.pendingTopOffset);
            this.pendingTopOffset = 0;
        }
        if (this.pendingLeftOffset != 0) {
            // The left offset is written straight into the helper, and updateOffsets runs only if
            // the value actually changes.
            if (this.offsetHelper.mOffsetLeft != this.pendingLeftOffset) {
                this.offsetHelper.mOffsetLeft = this.pendingLeftOffset;
                this.offsetHelper.updateOffsets();
            }
            this.pendingLeftOffset = 0;
        }
        return true;
    }

    protected void layoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
    }

    public boolean setTopOffset(int offset) {
        if (this.offsetHelper != null) {
            return this.offsetHelper.setTopAndBottomOffset(offset);
        }
        // Before the first layout the value is stored and false is returned. Only the last such
        // call is applied.
        this.pendingTopOffset = offset;
        return false;
    }

    public int getTopOffset() {
        if (this.offsetHelper != null) {
            return this.offsetHelper.mOffsetTop;
        }
        // This returns 0 before the first layout, even while a pending top offset is stored.
        return 0;
    }
}
