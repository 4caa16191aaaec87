package com.belribex.moe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes pictures from files at a size fit for the screen.
 */
public final class BitmapUtil {

    /** The longer side of a picture loaded for editing, in HD and in normal quality. */
    private static final int HD_SIZE = 2048;
    private static final int NORMAL_SIZE = 1280;

    /** Reads only the picture's size; inJustDecodeBounds stays set in the result. */
    public static BitmapFactory.Options readBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * The largest power-of-two sample size for the target size in pixels: with {@code fitLongSide}
     * the longer side comes down to at most the target, otherwise the shorter side stays at least
     * the target. E.g. 4000x3000 for 200 gives 8 without and 32 with fitLongSide.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int targetSize, boolean fitLongSide) {
        int side = fitLongSide ? Math.max(options.outWidth, options.outHeight)
                : Math.min(options.outWidth, options.outHeight);
        int sampleSize = 1;
        if (fitLongSide) {
            while (side / sampleSize > targetSize) {
                sampleSize *= 2;
            }
        } else {
            while (side / (sampleSize * 2) >= targetSize) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /** Decodes the picture with its longer side brought down to the HD or the normal size. */
    public static Bitmap loadBitmap(String path, boolean hd) {
        BitmapFactory.Options options = readBounds(path);
        options.inSampleSize = calculateSampleSize(options, hd ? HD_SIZE : NORMAL_SIZE, true);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
