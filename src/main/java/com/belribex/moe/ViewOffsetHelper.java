package com.belribex.moe;

import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Moves a view by an offset from the position its parent laid it out at (used by OffsetBehavior).
 */
public final class ViewOffsetHelper {
    public final View mView;
    public int mLayoutTop;
    public int mLayoutLeft;
    public int mOffsetTop;
    public int mOffsetLeft;

    public ViewOffsetHelper(View view) {
        this.mView = view;
    }

    /**
     * Shifts the view so that it sits at its layout position plus the current offsets.
     */
    public void updateOffsets() {
        ViewCompat.offsetTopAndBottom(mView, mLayoutTop + mOffsetTop - mView.getTop());
        ViewCompat.offsetLeftAndRight(mView, mLayoutLeft + mOffsetLeft - mView.getLeft());
    }

    /**
     * Returns whether the offset changed.
     */
    public boolean setTopAndBottomOffset(int offset) {
        if (mOffsetTop == offset) {
            return false;
        }
        mOffsetTop = offset;
        updateOffsets();
        return true;
    }
}
