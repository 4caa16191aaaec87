package com.belribex.moe;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.List;

/**
 * Sizes a view to show a bitmap whole inside a box.
 */
public final class SizeUtil {

    /**
     * The largest [width, height] with the bitmap's aspect ratio that fits in maxWidth x maxHeight,
     * e.g. a 2000x1000 bitmap in 1080x1920 gives [1080, 540].
     */
    public static List<Integer> fitSize(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if ((long) width * maxHeight > (long) height * maxWidth) {
            return Arrays.asList(maxWidth, (int) ((long) height * maxWidth / width));
        }
        return Arrays.asList((int) ((long) width * maxHeight / height), maxHeight);
    }
}
