/*
 * Feeds a MediaEncoder through a Surface instead of input buffers. release frees that surface
 * before the base cleanup. End of stream goes through the codec's surface-input signal.
 */
package com.belribex.moe;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Surface;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class SurfaceEncoder extends MediaEncoder {

    /**
     * MediaCodec用のinputSurface.
     */
    private Surface inputSurface;

    @Override
    protected final void release() {
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        super.release();
    }

    @Override
    protected final void signalEndOfStream() {
        // signalEndOfInputStream is the end-of-stream call for codecs fed through an input
        // surface.
        mediaCodec.signalEndOfInputStream();
        endOfStream = true;
    }
}
