package com.belribex.moe;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

/**
 * Base of the recording encoders: owns the MediaCodec and whether end of stream was signalled.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class MediaEncoder {
    protected MediaCodec mediaCodec;
    protected boolean endOfStream;

    /**
     * Called after a frame went into the encoder's input: takes whatever output the codec has
     * ready, without waiting.
     */
    public void onFrameAvailable() {
        if (mediaCodec == null || endOfStream) {
            return;
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int index;
        while ((index = mediaCodec.dequeueOutputBuffer(bufferInfo, 0)) >= 0) {
            mediaCodec.releaseOutputBuffer(index, false);
        }
    }

    protected abstract void signalEndOfStream();

    protected void release() {
        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        }
    }
}
