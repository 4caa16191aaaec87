package com.belribex.moe;

import android.content.Context;

/**
 * Converts dp to pixels.
 */
public final class DensityUtil {

    /** Rounds to the nearest pixel, e.g. 1.5dp at density 3.0 gives 5px (4.5 + 0.5). */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
