package com.belribex.moe;

import android.graphics.Bitmap;

/**
 * A sequence of frames, such as the frames of an animation-list.
 */
public interface SequenceSource {
    String getIdentity();

    int getWidth();

    int getHeight();

    /**
     * 1 when the sequence plays once, 0 when it loops.
     */
    int isOneShot();

    int getFrameCount();

    Frame getFrame(int index);

    /**
     * One frame: its index, size, how long it shows (ms) and its image.
     */
    abstract class Frame {
        public final int index;
        public final int width;
        public final int height;
        public final int duration;
        public final Bitmap bitmap;

        protected Frame(int index, int width, int height, int duration, Bitmap bitmap) {
            this.index = index;
            this.width = width;
            this.height = height;
            this.duration = duration;
            this.bitmap = bitmap;
        }
    }

    final class SimpleFrame extends Frame {
        public SimpleFrame(int index, int width, int height, int duration, Bitmap bitmap) {
            super(index, width, height, duration, bitmap);
        }
    }
}
