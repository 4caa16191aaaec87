package com.belribex.moe;

import android.widget.ImageView;

/**
 * Shows a placeholder picture in an ImageView, and takes it away.
 */
public final class PlaceholderHelper {

    public static void setPlaceholder(ImageView imageView, int drawableRes) {
        imageView.setImageResource(drawableRes);
    }

    public static void clearPlaceholder(ImageView imageView) {
        imageView.setImageDrawable(null);
    }
}
