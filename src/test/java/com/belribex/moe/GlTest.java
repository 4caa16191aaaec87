package com.belribex.moe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.belribex.entity.FilterData;
import com.belribex.entity.RainbowData;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The GL side on Robolectric's no-op GL. The shader sources are hidden resources, so a renderer's
 * onSurfaceCreated fails here the way it does when decryption fails.
 */
@RunWith(RobolectricTestRunner.class)
public class GlTest {

    /** Filter thumbnails: the generator hands a bitmap back and releases its GL thread. */
    @Test(timeout = 20000)
    public void thumbnailGeneratorHandsBackABitmap() throws Exception {
        Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        GpuFilterProcessor generator = new GpuFilterProcessor(RuntimeEnvironment.getApplication(), photo, "filter");
        generator.resume();

        // Without its shaders the renderer never gets to draw, so the photo comes back as it was.
        assertSame(photo, generator.applyFilter(new FilterData()));
        // A LUT image named by a file:// path is read from the file it names.
        File lut = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lut.png");
        assertTrue(lut.createNewFile());
        assertSame(photo, generator.applyFilter(new Gson().fromJson("{\"lutImagePath\":\"file://" + lut.getPath() + "\"}", FilterData.class)));

        generator.release();
        assertFalse(generator.enabled);
        assertFalse(GLThread.ThreadManager.hasThread(generator.glThread.thread));
    }

    /** A filter with more than five rainbow stickers fills the five sticker slots. */
    @Test
    public void rainbowPastFiveStickersFillsTheFiveSlots() throws Exception {
        Bitmap image = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        GpuFilterProcessor.FilterRenderer renderer = new GpuFilterProcessor.FilterRenderer(RuntimeEnvironment.getApplication(), image);
        // What onSurfaceCreated builds for a rainbow filter once the shaders can be read.
        StickerBlendProgram program = new StickerBlendProgram("vertex", "fragment");
        Field rainbowFilter = GpuFilterProcessor.FilterRenderer.class.getDeclaredField("rainbowFilter");
        rainbowFilter.setAccessible(true);
        rainbowFilter.set(renderer, program);
        RainbowData sticker = new Gson().fromJson("{\"area\":{\"right\":50,\"bottom\":50},\"canvasDimension\":{\"x\":100,\"y\":100},\"intensity\":0.5}", RainbowData.class);

        renderer.updateRainbow(Collections.nCopies(6, image), Collections.nCopies(6, sticker));
        assertEquals(1, program.stickerEnabled4);
        assertEquals(0.5f, program.stickerOpacity4, 0.0f);
    }

    /** Events queued before a render request run on the GL thread before that frame is drawn. */
    @Test(timeout = 20000)
    public void queuedEventRunsBeforeTheRequestedFrame() throws InterruptedException {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        GLThread glThread = new GLThread();
        glThread.prepare();
        glThread.width = 4;
        glThread.height = 3;
        glThread.start();
        glThread.startRendering();
        glThread.setRenderer(new GLThread.Renderer() {
            @Override
            public void onSurfaceCreated() {
                calls.add("created");
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
                calls.add("changed " + width + "x" + height);
            }

            @Override
            public void onDrawFrame() {
                calls.add("draw");
            }

            @Override
            public void onSurfaceDestroyed() {
                calls.add("destroyed");
            }
        });
        glThread.finishSetup();
        synchronized (GLThread.lock) {
            while (!GLThread.ThreadManager.isReady(glThread.thread)) {
                GLThread.lock.wait();
            }
        }
        // The offscreen surface has the size the thread was given.
        assertEquals(Arrays.asList("created", "changed 4x3"), calls.subList(0, 2));

        glThread.queueEvent(new Runnable() {
            @Override
            public void run() {
                calls.add("event");
            }
        });
        glThread.requestRenderAndWait();
        int event = calls.indexOf("event");
        assertTrue(event >= 0);
        assertTrue(calls.lastIndexOf("draw") > event);

        glThread.release();
        assertEquals("destroyed", calls.get(calls.size() - 1));
    }

    /** The intensity seek bar: the queued event sets both strengths, and at zero the LUT pass is skipped. */
    @Test
    public void intensityEventReachesTheLutPass() {
        CameraFilter filter = new CameraFilter(RuntimeEnvironment.getApplication());
        // What onSurfaceCreated and onSurfaceChanged build once the shaders can be read.
        filter.lutFilter = new LutBlendProgram("vertex", "fragment");
        filter.frameTextures = new int[]{11, 12};
        filter.frameBuffers = new int[]{21, 22};

        new CameraFilterIntensityEvent(filter, 0.4f, 0.7f).run();
        assertEquals(0.4f, filter.lutFilter.lutIntensity, 0.0f);
        assertEquals(0.7f, filter.lutFilter.blendIntensity, 0.0f);
        assertEquals(12, filter.applyLut(5));

        new CameraFilterIntensityEvent(filter, 0.0f, 0.0f).run();
        assertEquals(5, filter.applyLut(5));
    }
}
