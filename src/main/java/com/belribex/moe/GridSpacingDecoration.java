/*
 * Gives each RecyclerView item its offsets. left, top, right and bottom set the gaps used for
 * every item. The extra values are added only for items on the outer edges of the list or grid.
 * When all extras are zero, every item gets the same four gaps. Otherwise getItemOffsets works out
 * from the adapter position, span count and item count whether an item is in the first or last row
 * or column, and adds the matching extras. The only supported layouts are staggered grid, grid and
 * linear; any other layout manager throws IllegalStateException. Reversed layouts swap the two
 * ends of the main axis.
 */
package com.belribex.moe;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * ItemDecoration for RecyclerView with support for GridLayout span.
 * Change horizontal divider width via left, right.
 * Change vertical divider height via top, bottom.
 */
public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    /**
     * Base gaps applied to every item, in pixels as passed to Rect.
     */
    private int left;
    private int top;
    private int right;
    private int bottom;
    /**
     * Extra space added only on container edges. extraTop is always 0 because neither constructor
     * sets it, so the top-edge additions below add nothing.
     */
    private int extraLeft;
    private int extraTop;
    private int extraRight;
    private int extraBottom;

    /**
     * 只调整item之间的间隙
     */
    public GridSpacingDecoration(int left, int top, int right, int bottom) {
        // With all extras zero, getItemOffsets always takes the uniform path.
        this(left, top, right, bottom, 0, 0, 0);
    }

    /**
     * 可以调整item与容器的padding
     */
    public GridSpacingDecoration(int left, int top, int right, int bottom, int extraLeft, int extraRight, int extraBottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.extraLeft = extraLeft;
        this.extraTop = 0;
        this.extraRight = extraRight;
        this.extraBottom = extraBottom;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        // -1 means the view has no adapter position, as for an item being removed, so the base
        // class offsets are used.
        if (pos == -1) {
            super.getItemOffsets(outRect, view, parent, state);
            return;
        }

        // Without extras every item gets the same offsets; a reversed layout swaps the two ends of
        // its main axis, top with bottom in a vertical one and left with right in a horizontal one.
        if (extraLeft == 0 && extraTop == 0 && extraRight == 0 && extraBottom == 0) {
            if (!isReverseLayout(parent)) {
                outRect.set(left, top, right, bottom);
            } else if (getOrientation(parent) == OrientationHelper.VERTICAL) {
                outRect.set(left, bottom, right, top);
            } else {
                outRect.set(right, top, left, bottom);
            }
            return;
        }

        int spanCount;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        // GridLayoutManager extends LinearLayoutManager, so the grid checks must come before the
        // linear one or grids would be treated as single-span.
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof LinearLayoutManager) {
            spanCount = 1;
        } else {
            throw new IllegalStateException("Unsupported LayoutManager.");
        }
        int dataSize = state.getItemCount();

        int l = left;
        int t = top;
        int r = right;
        int b = bottom;
        if (spanCount == 1) {
            // 一行一个的情况
            if (getOrientation(parent) != OrientationHelper.VERTICAL) {
                // Horizontal list: only the first item gets extraLeft and only the last gets
                // extraRight. Every item gets the top and bottom extras.
                if (pos == 0) {
                    l = left + extraLeft;
                }
                if (dataSize > 0 && pos == dataSize - 1) {
                    r = right + extraRight;
                }
                t = top + extraTop;
                b = bottom + extraBottom;
            } else {
                // Vertical list: every item gets the side extras; the first gets extraTop, the
                // last extraBottom, and a lone item both.
                l = left + extraLeft;
                r = right + extraRight;
                if (pos == 0) {
                    t = top + extraTop;
                }
                if (dataSize > 0 && pos == dataSize - 1) {
                    b = bottom + extraBottom;
                }
            }
        } else {
            // A "line" is a row in a vertical grid and a column in a horizontal one. The first
            // line holds positions 0 to spanCount - 1.
            boolean firstLine = pos / spanCount == 0;
            int mode = dataSize % spanCount;
            // Positions are counted as if each item fills one span. For example, with 10 items and
            // 3 spans, mode is 1 and only position 9 is in the last line. With 9 items, mode is 0,
            // so positions above 5 (6, 7 and 8) are.
            boolean lastLine = (mode == 0) ? (pos > dataSize - spanCount - 1) : (pos > dataSize - mode - 1);

            if (getOrientation(parent) == OrientationHelper.VERTICAL) {
                // In a vertical grid the first column gets extraLeft and the last column
                // extraRight. Since spanCount is at least 2 here, the two cases are distinct, and
                // the middle branch is reached only when there are 3 or more spans.
                if (pos % spanCount == 0) {
                    l = left + extraLeft;
                    if (firstLine) {
                        t = top + extraTop;
                    }
                    if (lastLine) {
                        b = bottom + extraBottom;
                    }
                } else if (pos % spanCount == spanCount - 1) {
                    if (firstLine) {
                        t = top + extraTop;
                    }
                    r = right + extraRight;
                    if (lastLine) {
                        b = bottom + extraBottom;
                    }
                } else {
                    if (firstLine) {
                        t = top + extraTop;
                    }
                    if (lastLine) {
                        b = bottom + extraBottom;
                    }
                }
            } else {
                // In a horizontal grid, positions divisible by spanCount are in the top row and
                // get extraTop. The first and last columns get extraLeft and extraRight, and the
                // bottom row gets extraBottom.
                if (pos % spanCount == 0) {
                    if (firstLine) {
                        l = left + extraLeft;
                    }
                    t = top + extraTop;
                    if (lastLine) {
                        r = right + extraRight;
                    }
                } else if (pos % spanCount == spanCount - 1) {
                    if (firstLine) {
                        l = left + extraLeft;
                    }
                    if (lastLine) {
                        r = right + extraRight;
                    }
                    b = bottom + extraBottom;
                } else {
                    if (firstLine) {
                        l = left + extraLeft;
                    }
                    if (lastLine) {
                        r = right + extraRight;
                    }
                }
            }
        }

        // Reversal swaps only the main axis, as in the uniform branch.
        if (!isReverseLayout(parent)) {
            outRect.set(l, t, r, b);
        } else if (getOrientation(parent) == OrientationHelper.VERTICAL) {
            outRect.set(l, b, r, t);
        } else {
            outRect.set(r, t, l, b);
        }
    }

    /**
     * Uses the same type order as the span lookup, for the same subclass reason.
     */
    private static int getOrientation(RecyclerView parent) {
        int orientation;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
        } else if (layoutManager instanceof GridLayoutManager) {
            orientation = ((GridLayoutManager) layoutManager).getOrientation();
        } else if (layoutManager instanceof LinearLayoutManager) {
            orientation = ((LinearLayoutManager) layoutManager).getOrientation();
        } else {
            throw new IllegalStateException("Unsupported LayoutManager.");
        }
        return orientation;
    }

    /**
     * Read again on each use, so a change to the layout manager's direction applies on the next
     * layout pass.
     */
    private static boolean isReverseLayout(RecyclerView parent) {
        boolean result;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            result = ((StaggeredGridLayoutManager) layoutManager).getReverseLayout();
        } else if (layoutManager instanceof GridLayoutManager) {
            result = ((GridLayoutManager) layoutManager).getReverseLayout();
        } else if (layoutManager instanceof LinearLayoutManager) {
            result = ((LinearLayoutManager) layoutManager).getReverseLayout();
        } else {
            throw new IllegalStateException("Unsupported LayoutManager.");
        }
        return result;
    }

}
