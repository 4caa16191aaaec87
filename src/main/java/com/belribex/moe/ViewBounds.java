/*
 * Maps a view's bounds into the coordinates of one of its ancestors, including parent scroll
 * offsets and view transforms such as scale or rotation. getRelativeRect starts from the view's
 * local rectangle and builds the combined matrix with accumulateMatrix. It then maps the rectangle
 * through that matrix and rounds each edge to a whole pixel. The matrix and float rectangle are
 * cached per thread, so each thread reuses its own pair.
 */
package com.belribex.moe;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class ViewBounds {
    private static final ThreadLocal<Matrix> matrixCache = new ThreadLocal<>();
    private static final ThreadLocal<RectF> rectCache = new ThreadLocal<>();

    /**
     * Gets the bounds of {@code view} relative to {@code ancestor}.
     */
    public static void getRelativeRect(ViewGroup ancestor, View view, Rect result) {
        result.set(0, 0, view.getWidth(), view.getHeight());

        Matrix matrix = matrixCache.get();
        if (matrix == null) {
            matrix = new Matrix();
            matrixCache.set(matrix);
        } else {
            // accumulateMatrix only pre-multiplies onto the matrix, so a reused one must start
            // from identity.
            matrix.reset();
        }
        accumulateMatrix(ancestor, view, matrix);

        RectF rect = rectCache.get();
        if (rect == null) {
            rect = new RectF();
            rectCache.set(rect);
        }
        rect.set(result);
        matrix.mapRect(rect);
        // Each edge rounds half up. For example, 10.5 becomes 11 and 10.4 becomes 10.
        result.set((int) (rect.left + 0.5f), (int) (rect.top + 0.5f),
                (int) (rect.right + 0.5f), (int) (rect.bottom + 0.5f));
    }

    /**
     * Accumulates the transformation matrix of {@code view} relative to {@code ancestor}.
     */
    private static void accumulateMatrix(ViewParent ancestor, View view, Matrix matrix) {
        final ViewParent parent = view.getParent();
        // The recursion reaches the child of ancestor first, so the outer transforms end up on the
        // left. The ancestor's own scroll is never subtracted, so the result is in its content
        // coordinates.
        if (parent instanceof View && parent != ancestor) {
            final View p = (View) parent;

            accumulateMatrix(ancestor, p, matrix);
            matrix.preTranslate(-p.getScrollX(), -p.getScrollY());
        }

        // Pre-concatenating after the offset means a point is first transformed by the view's own
        // matrix, which works around its origin, and then moved by the view's position.
        matrix.preTranslate(view.getLeft(), view.getTop());

        if (!view.getMatrix().isIdentity()) {
            matrix.preConcat(view.getMatrix());
        }
    }
}
