package com.belribex.moe;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Shows an animated GIF drawable in an ImageView. Since Android 9 a GIF resource decodes into an
 * animated drawable; before that it shows as a still picture.
 */
public final class GifLoader {

    public static void load(ImageView imageView, int drawableRes) {
        imageView.setImageResource(drawableRes);
    }

    /** Starts the animation of the drawable the view shows, if it is animated. */
    public static void start(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }
}
