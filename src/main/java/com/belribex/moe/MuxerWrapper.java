/*
 * Wraps a MediaMuxer that writes an MPEG-4 file, with every method synchronized on the instance.
 * Tracks are registered with addTrack while the muxer is still unstarted. Each onTrackAdded call
 * counts one track, and when the count reaches the expected trackCount the muxer starts and
 * threads waiting on this object are woken. writeSample forwards encoded samples only while the
 * count is positive. onTrackReleased counts down and stops and releases the muxer once the count
 * falls to zero.
 */
package com.belribex.moe;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class MuxerWrapper {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);

    private MediaMuxer muxer;
    private int trackCount, addedTracks;
    private boolean started;

    /**
     * Writes an MPEG-4 file at outputPath; the muxer starts once trackCount tracks are added.
     */
    public MuxerWrapper(final String outputPath, final int trackCount) throws IOException {
        this.muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.trackCount = trackCount;
    }

    public final synchronized boolean isStarted() {
        return started;
    }

    /**
     * Counts an added track and starts the muxer once all expected tracks are added.
     *
     * @return whether the muxer is started
     */
    final synchronized boolean onTrackAdded() {
        addedTracks++;
        // With trackCount 2, the second call starts the muxer. A trackCount of zero or less never
        // starts it.
        if (trackCount > 0 && addedTracks == trackCount) {
            muxer.start();
            started = true;
            // Wakes any thread blocked in wait() on this wrapper until the muxer has started.
            notifyAll();
        }
        return started;
    }

    final synchronized void onTrackReleased() {
        addedTracks--;
        // With trackCount 2, two releases bring the count to 0 and free the muxer.
        if (trackCount > 0 && addedTracks <= 0) {
            muxer.stop();
            muxer.release();
            started = false;
        }
    }

    final synchronized int addTrack(final MediaFormat format) {
        // MediaMuxer accepts tracks only before start, so this fails early with a clear message.
        if (started) {
            throw new IllegalStateException("muxer already started");
        }

        return muxer.addTrack(format);
    }

    final synchronized void writeSample(final int trackIndex, final ByteBuffer byteBuf,
                                        final MediaCodec.BufferInfo bufferInfo) {
        if (addedTracks > 0) {
            muxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
        }
    }
}
