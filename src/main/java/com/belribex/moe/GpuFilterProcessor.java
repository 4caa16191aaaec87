/*
 * Runs a chain of OpenGL ES 2.0 image adjustments over one bitmap on a dedicated GL thread and
 * returns the processed bitmap. The constructor starts that thread with no view and a size taken
 * from the bitmap, then installs a FilterRenderer. The renderer's onSurfaceCreated builds only the
 * shader programs whose keyword appears in the filter name. applyFilter loads any LUT or blend
 * image bytes on the calling thread, then queues a runnable that pushes textures and adjustment
 * values into the renderer. It then asks for a render, blocks until that render completes and
 * returns the renderer's resultBitmap. Renderer state is written and drawn on the GL thread, and
 * the caller reads resultBitmap only after that wait.
 */
package com.belribex.moe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.belribex.entity.AdjustmentData;
import com.belribex.entity.FilterData;
import com.belribex.entity.RainbowData;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class GpuFilterProcessor {
    /**
     * Static, so all processors share it. With LruCache's default sizeOf, each entry counts as 1,
     * so at most six bitmaps are held and the least recently used is evicted first.
     * getCachedBitmap reads it under the class lock.
     */
    private static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(6);
    public GLThread glThread = new GLThread();
    /**
     * Mirrors the last resume, pause or release call. It is set to true only by resume; nothing in
     * this class reads it.
     */
    public boolean enabled;
    private FilterRenderer renderer;
    private Context context;

    public GpuFilterProcessor(Context ctx, Bitmap bitmap, String filterName) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The thread is prepared before its size is set and before it is started, and the size
        // must be in place before start so that the surface the thread creates matches the bitmap.
        this.glThread.prepare();
        // A 0x480 or 640x0 bitmap skips this block and reaches the IllegalArgumentException below,
        // so no thread is started for it.
        if (width > 0 && height > 0) {
            this.glThread.width = width;
            this.glThread.height = height;
            this.glThread.view = null;
            this.glThread.start();
            this.glThread.startRendering();
            // The renderer gets its own context reference. this.context is assigned only at the
            // end of the constructor, and loadFilterImage depends on it, so applyFilter works only
            // on a fully constructed processor.
            this.renderer = new FilterRenderer(ctx, bitmap);
            // A null name becomes "" so the contains checks in onSurfaceCreated and
            // loadFilterImage never see null. An empty name builds no programs, so every draw
            // takes the final branch of onDrawFrame and returns the source bitmap unchanged.
            if (filterName == null) {
                filterName = "";
            }
            this.renderer.filterName = filterName;
            this.glThread.setRenderer(this.renderer);
            // finishSetup comes after setRenderer, so the renderer is installed before setup is
            // completed.
            this.glThread.finishSetup();
            this.context = ctx;
            return;
        }
        throw new IllegalArgumentException("render pbuffer size is invalid: " + width + "x" + height);
    }

    /**
     * Blocks the caller until one frame has been drawn with the new settings, and returns the
     * renderer's resultBitmap. A null filterData zeroes the LUT and blend intensities and applies
     * a default AdjustmentData, which is how the filter is cleared. Must not be called on the GL
     * thread itself, and must not be called once the surface has been destroyed.
     */
    public final Bitmap applyFilter(final FilterData filterData) {
        // Image files are read and parsed here on the calling thread, not on the GL thread. The
        // loaded bytes are written back into filterData, replacing any bytes it already held, and
        // the runnable below reads them from there. An empty or null path leaves the stored bytes
        // untouched.
        if (filterData != null) {
            if (!TextUtils.isEmpty(filterData.getLutImagePath())) {
                filterData.setLutImage(loadFilterImage(filterData.getLutImagePath(), 1));
            }
            if (!TextUtils.isEmpty(filterData.getBlendImagePath())) {
                filterData.setBlendImage(loadFilterImage(filterData.getBlendImagePath(), 2));
            }
        }
        GLThread thread = this.glThread;
        // Runs on the GL thread, because texture uploads and uniform fields must be touched where
        // the GL context is current.
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                if (filterData != null) {
                    FilterRenderer lutRenderer = GpuFilterProcessor.this.renderer;
                    // The cache key is the filter name plus a suffix, so the LUT and the blend
                    // image of one filter occupy separate entries. A null name still gives a
                    // non-null key such as "null_lut".
                    String lutCacheKey = filterData.getName() + "_lut";
                    final byte[] lutImage = filterData.getLutImage();
                    float lutIntensity = filterData.getLutIntensity();
                    if (lutRenderer.lutBlendFilter != null) {
                        // With no LUT bytes, only the enabled flag is cleared. lutIntensity keeps
                        // its previous value, and the draw check in onDrawFrame tests intensities,
                        // not this flag.
                        if (lutImage == null) {
                            lutRenderer.lutBlendFilter.lutEnabled = false;
                        } else {
                            Bitmap cachedBitmap = getCachedBitmap(lutCacheKey);
                            // A cached bitmap wins over the bytes. Otherwise the bytes are decoded
                            // at full size; unlike the blend image, the LUT is not resized.
                            Bitmap lutBitmap = cachedBitmap == null ? BitmapFactory.decodeByteArray(lutImage, 0, lutImage.length) : cachedBitmap;
                            GlUtil.loadTexture(lutRenderer.lutTexture, lutBitmap, false);
                            lutRenderer.lutBlendFilter.lutIntensity = lutIntensity;
                            lutRenderer.lutBlendFilter.lutEnabled = true;
                        }
                    }
                    FilterRenderer blendRenderer = GpuFilterProcessor.this.renderer;
                    String blendCacheKey = filterData.getName() + "_blend";
                    byte[] blendImage = filterData.getBlendImage();
                    String blendMode = filterData.getBlendMode();
                    float blendIntensity = filterData.getBlendIntensity();
                    if (blendRenderer.lutBlendFilter != null) {
                        if (blendImage == null) {
                            blendRenderer.lutBlendFilter.blendEnabled = false;
                        } else {
                            Bitmap blendBitmap = getCachedBitmap(blendCacheKey);
                            if (blendBitmap == null) {
                                // A freshly decoded blend image is scaled to the surface size
                                // recorded by onSurfaceChanged, so that it lines up pixel for
                                // pixel with the image being filtered.
                                blendBitmap = GlUtil.resizeBitmap(BitmapFactory.decodeByteArray(blendImage, 0, blendImage.length), blendRenderer.surfaceWidth, blendRenderer.surfaceHeight);
                            }
                            GlUtil.loadTexture(blendRenderer.blendTexture, blendBitmap, false);
                            // The blend mode string is handed to the program as given; how it is
                            // parsed is left to LutBlendProgram.
                            blendRenderer.lutBlendFilter.setBlendMode(blendMode);
                            blendRenderer.lutBlendFilter.blendIntensity = blendIntensity;
                            blendRenderer.lutBlendFilter.blendEnabled = true;
                        }
                    }
                    final List<RainbowData> rainbow = filterData.getRainbow();
                    // Stickers are handed to glThread.queueEvent as a separate event rather than
                    // processed inline. Decoding each sticker file and uploading the textures
                    // therefore happens in that later event on the GL thread. A null or empty list
                    // leaves the current sticker slots untouched.
                    if (rainbow != null && !rainbow.isEmpty()) {
                        GpuFilterProcessor.this.glThread.queueEvent(new Runnable() {
                            @Override
                            public final void run() {
                                List<Bitmap> stickers = new ArrayList<>();
                                for (RainbowData sticker : rainbow) {
                                    stickers.add(BitmapFactory.decodeFile(sticker.getSticker()));
                                }
                                GpuFilterProcessor.this.renderer.updateRainbow(stickers, rainbow);
                            }
                        });
                    }
                } else {
                    // Zeroing both intensities makes onDrawFrame skip the LUT and blend pass,
                    // which runs only while either intensity is nonzero. The enabled flags and
                    // uploaded textures stay as they were.
                    FilterRenderer lutRenderer = GpuFilterProcessor.this.renderer;
                    if (lutRenderer.lutBlendFilter != null) {
                        lutRenderer.lutBlendFilter.lutIntensity = 0.0f;
                    }
                    FilterRenderer blendRenderer = GpuFilterProcessor.this.renderer;
                    if (blendRenderer.lutBlendFilter != null) {
                        blendRenderer.lutBlendFilter.blendIntensity = 0.0f;
                    }
                }
                // A missing adjustment is replaced by a fresh AdjustmentData, so values left over
                // from a previous call are overwritten with whatever its getters return.
                AdjustmentData adjustment = filterData != null ? filterData.getAdjustment() : null;
                if (adjustment != null) {
                    GpuFilterProcessor.this.renderer.applyAdjustment(adjustment);
                } else {
                    GpuFilterProcessor.this.renderer.applyAdjustment(new AdjustmentData());
                }
            }
        };
        // The hand-off below queues the runnable directly on the thread's event queue under the
        // shared GLThread lock, and then requests a render that waits for completion.
        thread.ensureRunning();
        if (thread.view instanceof GLSurfaceView) {
            throw new IllegalStateException("GLSurfaceView does not support queueEventAndWait");
        } else if (Thread.currentThread() == thread.thread) {
            throw new IllegalStateException("queueEventAndWait can't be called from GLThread");
        } else {
            synchronized (GLThread.lock) {
                // The thread must be registered with the ThreadManager. If it is not, the error
                // message states whether the surface was already destroyed or not yet created.
                if (GLThread.ThreadManager.hasThread(thread.thread)) {
                    GLThread.lock.notifyAll();
                    // Waits until the thread is ready, exiting or done. Waking it first with
                    // notifyAll lets it advance its state, and the loop rechecks after each wakeup
                    // because wait may return for other notifications.
                    while (!GLThread.ThreadManager.isReady(thread.thread) && !GLThread.ThreadManager.isExiting(thread.thread) && !GLThread.ThreadManager.isDone(thread.thread)) {
                        try {
                            GLThread.lock.wait();
                        } catch (InterruptedException e) {
                            // An interrupt restores the thread's interrupt flag and stops waiting,
                            // but the runnable is still queued below.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    GLThread.ThreadManager.getEventQueue(thread.thread).add(runnable);
                    // Notifies the GL thread, which waits on the same lock, that an event is
                    // pending.
                    GLThread.lock.notifyAll();
                } else if (thread.surfaceDestroyed) {
                    throw new IllegalStateException("queueEventAndWait must not be call after surface is destroyed");
                } else {
                    throw new IllegalStateException("queueEventAndWait must not be call before surface is created");
                }
            }
            // Returns after the render triggered here has finished, so resultBitmap below holds
            // the frame drawn with the new settings.
            this.glThread.requestRenderAndWait();
            return this.renderer.resultBitmap;
        }
    }

    public final void resume() {
        // Both resume and pause only set the flag and forward the request to the GL thread; the
        // renderer is untouched.
        this.enabled = true;
        this.glThread.requestResume();
    }

    public final void pause() {
        this.enabled = false;
        this.glThread.requestPause();
    }

    /**
     * Stops the GL thread after the renderer has deleted its GL objects. The processor can't be
     * used afterwards, so enabled is cleared as well.
     */
    public final void release() {
        this.enabled = false;
        this.glThread.release();
    }

    /**
     * The method lock and the block both use the class monitor, so the inner block re-enters a
     * lock already held. A null key returns null without touching the cache.
     */
    private static synchronized Bitmap getCachedBitmap(String cacheKey) {
        Bitmap bitmap;
        synchronized (GpuFilterProcessor.class) {
            bitmap = cacheKey != null ? bitmapCache.get(cacheKey) : null;
        }
        return bitmap;
    }

    /**
     * imageType 1 selects the LUT image and 2 selects the blend image. Returns null if the
     * container header names no such image or its chunk can't be read.
     */
    private byte[] loadFilterImage(String imagePath, int imageType) {
        InputStream inputStream;
        byte[] imageBytes = null;
        // Filter names without "belribex" read a plain stream; names containing it read chunks from a
        // container file.
        if (this.renderer == null || this.renderer.filterName == null || !this.renderer.filterName.contains("belribex")) {
            try {
                if (imagePath.startsWith("file://") || imagePath.startsWith("/")) {
                    inputStream = new FileInputStream(imagePath.startsWith("file://") ? imagePath.substring(7) : imagePath);
                } else {
                    inputStream = this.context.getAssets().open(imagePath);
                }
            } catch (Exception e) {
                // Any failure to open the file or asset surfaces to the caller of applyFilter as
                // an unchecked RuntimeException wrapping the cause.
                throw new RuntimeException(e);
            }
            // The whole stream is handed to StreamDecryptor, and its result becomes the image
            // bytes.
            imageBytes = StreamDecryptor.decryptStream(inputStream);
        } else {
            try {
                String chunkIndex;
                // Chunk type 1, index 1 holds a JSON header. Its payload bytes are turned into a
                // String with the platform default charset before parsing.
                WfFileParser.WfChunk header = WfFileParser.readChunk(this.context, imagePath, 1, 1);
                JSONObject headerJson = new JSONObject(new String(header.payload));
                // optString returns "" for a missing key, and any other imageType leaves
                // chunkIndex null. In both cases Integer.valueOf throws NumberFormatException,
                // which the catch below absorbs, so null is returned.
                switch (imageType) {
                    case 1:
                        chunkIndex = headerJson.optString("lutImage");
                        break;
                    case 2:
                        chunkIndex = headerJson.optString("blendImage");
                        break;
                    default:
                        chunkIndex = null;
                        break;
                }
                // The header value is the index of the image chunk; for example "3" reads chunk
                // type 2, index 3.
                imageBytes = WfFileParser.readChunk(this.context, imagePath, 2, Integer.valueOf(chunkIndex)).payload;
            } catch (JSONException | NumberFormatException e) {
            } catch (IOException e) {
                // An I/O failure is printed and null is returned, so the caller's filterData is
                // given a null image and that stage is switched off.
                e.printStackTrace();
            }
        }
        return imageBytes;
    }

    /**
     * Owns every GL object used for filtering and runs only on the GL thread. onSurfaceCreated
     * builds programs, onSurfaceChanged sizes the framebuffers, onDrawFrame runs the active passes
     * in a fixed order and reads back the last one, and onSurfaceDestroyed frees the textures and
     * framebuffers.
     */
    final static class FilterRenderer implements GLThread.Renderer {
        String filterName;
        /**
         * Starts as the source bitmap, and is replaced after each draw by either a new bitmap
         * holding the filtered pixels or the source bitmap itself.
         */
        Bitmap resultBitmap;
        /**
         * RGBA readback target of width times height times 4 bytes, allocated on the first draw
         * and rewound before each frame.
         */
        private ByteBuffer readBuffer;
        /**
         * Set by onSurfaceChanged. applyFilter reads these to scale blend images to the render
         * size.
         */
        int surfaceWidth;
        int surfaceHeight;
        private IntensityFilterProgram contrastFilter;
        private SharpenFilter sharpenFilter;
        private HighlightShadowProgram shadowFilter;
        private IntensityFilterProgram brightnessFilter;
        private IntensityFilterProgram saturationFilter;
        /**
         * Package-visible so that applyFilter's runnable can set its textures, intensities and
         * flags directly.
         */
        LutBlendProgram lutBlendFilter;
        int lutTexture;
        int blendTexture;
        private Context context;
        private Bitmap sourceBitmap;
        /**
         * Set to false here and in the constructor only, so onDrawFrame allocates a new output
         * bitmap for every frame that runs a pass.
         */
        private boolean reuseOutput = false;
        private Bitmap outputBitmap;
        private IntensityFilterProgram beautifyFilter;
        private FloatBuffer positionBuffer;
        private FloatBuffer texCoordBuffer;
        private StickerBlendProgram rainbowFilter;
        private AberrationFilter aberrationFilter;
        private IntensityFilterProgram vignetteFilter;
        private IntensityFilterProgram temperatureFilter;
        private ResolutionFilterProgram blurPass1;
        private BlurProgram blurPass2;
        /**
         * Twelve texture and framebuffer pairs, one per pass slot 0 to 11 in drawing order. The
         * second blur pass writes into slot 0.
         */
        private int[] framebufferTextures;
        private int[] framebufferIds;
        private int sourceTexture;
        /**
         * Five sticker texture ids, one per sticker slot. They are created only when the filter
         * name contains "rainbow".
         */
        private int[] rainbowTextures = new int[5];

        /**
         * Only buffers and references are set up here. No GL call is made, because the GL context
         * is current only inside the callbacks.
         */
        public FilterRenderer(Context ctx, Bitmap bitmap) {
            this.context = ctx;
            this.sourceBitmap = bitmap;
            this.resultBitmap = bitmap;
            this.reuseOutput = false;
            this.positionBuffer = GlUtil.createFloatBuffer(PreviewGeometry.VERTEX_COORDS);
            this.texCoordBuffer = GlUtil.createFloatBuffer(PreviewGeometry.TEXTURE_COORDS);
        }

        // Maps an intensity in [-100, 100] onto [min, defaultValue] for negative and [defaultValue, max] for positive values.
        private static float mapIntensity(float intensity, float min, float max, float defaultValue) {
            // Zero returns the default exactly, which is what lets the isDefaultValue checks in
            // onDrawFrame skip a pass. For example, with min 0.7, max 1.45 and default 1.0, 50
            // gives 1.225, -50 gives 0.85 and 150 is clamped to 100, giving 1.45.
            if (intensity == 0.0f) {
                return defaultValue;
            }
            float clamped = intensity < -100.0f ? -100.0f : intensity > 100.0f ? 100.0f : intensity;
            if (clamped >= 0.0f) {
                defaultValue += (clamped * (max - defaultValue)) / 100.0f;
            } else {
                defaultValue += ((defaultValue - min) * clamped) / 100.0f;
            }
            return defaultValue;
        }

        /**
         * Both lists must have the same size, and the program must exist, otherwise nothing
         * changes. Entries past the fifth have no texture slot and are not drawn.
         */
        public final void updateRainbow(List<Bitmap> bitmaps, List<RainbowData> rainbow) {
            if (this.rainbowFilter != null && rainbow != null && bitmaps.size() == rainbow.size()) {
                // Six stickers fill slots 0 to 4, and the sixth is not loaded.
                int size = Math.min(bitmaps.size(), this.rainbowTextures.length);
                int index = 0;
                while (index < size) {
                    RainbowData rainbowData = rainbow.get(index);
                    RectF area = rainbowData.getArea();
                    GlUtil.loadTexture(this.rainbowTextures[index], bitmaps.get(index), false);
                    this.rainbowFilter.setStickerEnabled(true, index);
                    float intensity = rainbowData.getIntensity();
                    // Each slot index has its own opacity field.
                    switch (index) {
                        case 0:
                            this.rainbowFilter.stickerOpacity0 = intensity;
                            break;
                        case 1:
                            this.rainbowFilter.stickerOpacity1 = intensity;
                            break;
                        case 2:
                            this.rainbowFilter.stickerOpacity2 = intensity;
                            break;
                        case 3:
                            this.rainbowFilter.stickerOpacity3 = intensity;
                            break;
                        case 4:
                            this.rainbowFilter.stickerOpacity4 = intensity;
                            break;
                    }
                    // Sizes and centers are fractions of the canvas. For a 1000x800 canvas and an
                    // area with left 300, top 200, width 400 and height 200, the size is 0.4 by
                    // 0.25 and the center is (300 + 200) / 1000 = 0.5 by (200 + 100) / 800 =
                    // 0.375.
                    float width = area.width() / rainbowData.getCanvasDimension().x;
                    float height = area.height() / rainbowData.getCanvasDimension().y;
                    float centerX = ((area.width() / 2.0f) + area.left) / rainbowData.getCanvasDimension().x;
                    float centerY = ((area.height() / 2.0f) + area.top) / rainbowData.getCanvasDimension().y;
                    float opacity = rainbowData.getIntensity();
                    // The blend mode string is turned into the integer uniform that the program
                    // sends for this slot.
                    int blendMode = StickerBlendProgram.parseBlendMode(rainbowData.getBlendMode());
                    // Per slot, the size array gets the normalized size and the center array
                    // gets the center; the blend mode goes to the slot's own field.
                    switch (index) {
                        case 0:
                            this.rainbowFilter.stickerSize0[0] = width;
                            this.rainbowFilter.stickerSize0[1] = height;
                            this.rainbowFilter.stickerCenter0[0] = centerX;
                            this.rainbowFilter.stickerCenter0[1] = centerY;
                            this.rainbowFilter.stickerOpacity0 = opacity;
                            this.rainbowFilter.stickerBlendMode0 = blendMode;
                            break;
                        case 1:
                            this.rainbowFilter.stickerSize1[0] = width;
                            this.rainbowFilter.stickerSize1[1] = height;
                            this.rainbowFilter.stickerCenter1[0] = centerX;
                            this.rainbowFilter.stickerCenter1[1] = centerY;
                            this.rainbowFilter.stickerOpacity1 = opacity;
                            this.rainbowFilter.stickerBlendMode1 = blendMode;
                            break;
                        case 2:
                            this.rainbowFilter.stickerSize2[0] = width;
                            this.rainbowFilter.stickerSize2[1] = height;
                            this.rainbowFilter.stickerCenter2[0] = centerX;
                            this.rainbowFilter.stickerCenter2[1] = centerY;
                            this.rainbowFilter.stickerOpacity2 = opacity;
                            this.rainbowFilter.stickerBlendMode2 = blendMode;
                            break;
                        case 3:
                            this.rainbowFilter.stickerSize3[0] = width;
                            this.rainbowFilter.stickerSize3[1] = height;
                            this.rainbowFilter.stickerCenter3[0] = centerX;
                            this.rainbowFilter.stickerCenter3[1] = centerY;
                            this.rainbowFilter.stickerOpacity3 = opacity;
                            this.rainbowFilter.stickerBlendMode3 = blendMode;
                            break;
                        case 4:
                            this.rainbowFilter.stickerSize4[0] = width;
                            this.rainbowFilter.stickerSize4[1] = height;
                            this.rainbowFilter.stickerCenter4[0] = centerX;
                            this.rainbowFilter.stickerCenter4[1] = centerY;
                            this.rainbowFilter.stickerOpacity4 = opacity;
                            this.rainbowFilter.stickerBlendMode4 = blendMode;
                            break;
                    }
                    index++;
                }
                // Disable the sticker slots that were not filled.
                int i = size;
                // With three stickers, slots 3 and 4 are disabled, so stickers left over from an
                // earlier, longer list are not drawn.
                while (i < 5) {
                    this.rainbowFilter.setStickerEnabled(false, i);
                    i++;
                }
            }
        }

        /**
         * Each intensity goes through mapIntensity into the range its shader uses. A program that
         * was not built for this filter name is skipped. A zero intensity maps to that program's
         * default, which onDrawFrame treats as no pass.
         */
        public final void applyAdjustment(AdjustmentData adjustmentData) {
            if (this.brightnessFilter != null) {
                // Brightness spans -0.25 to 0.25 around 0, so 40 gives 0.1 and -40 gives -0.1.
                this.brightnessFilter.value = mapIntensity(adjustmentData.getBrightnessIntensity(), -0.25f, 0.25f, 0.0f);
            }
            if (this.contrastFilter != null) {
                // Contrast is asymmetric around 1.0: 100 gives 1.45 but -100 gives only 0.7.
                this.contrastFilter.value = mapIntensity(adjustmentData.getContrastIntensity(), 0.7f, 1.45f, 1.0f);
            }
            if (this.saturationFilter != null) {
                // Saturation spans 0 (grey) to 2 around 1, so -100 gives 0 and 50 gives 1.5.
                this.saturationFilter.value = mapIntensity(adjustmentData.getSaturationIntensity(), 0.0f, 2.0f, 1.0f);
            }
            if (this.sharpenFilter != null) {
                // The minimum equals the default here, so any negative intensity gives 0, and 30
                // gives 0.3.
                this.sharpenFilter.intensity = mapIntensity(adjustmentData.getSharpenIntensity(), 0.0f, 1.0f, 0.0f);
            }
            if (this.shadowFilter != null) {
                // Negative intensities give 0 here. 40 gives 0.2 shadows and 0.8 highlights; 100
                // gives 0.5 and 0.5.
                float shadowAmount = mapIntensity(adjustmentData.getShadowIntensity(), 0.0f, 0.5f, 0.0f);
                this.shadowFilter.shadows = shadowAmount;
                this.shadowFilter.highlights = 1.0f - shadowAmount;
            }
            if (this.aberrationFilter != null) {
                // Aberration and vignette both map symmetrically around 0; for example, vignette
                // at -25 gives -0.25 and aberration at 60 gives 0.3.
                this.aberrationFilter.aberrationValue = mapIntensity(adjustmentData.getAberrationIntensity(), -0.5f, 0.5f, 0.0f);
            }
            if (this.vignetteFilter != null) {
                this.vignetteFilter.value = mapIntensity(adjustmentData.getVignetteIntensity(), -1.0f, 1.0f, 0.0f);
            }
            if (this.beautifyFilter != null) {
                // The scale is inverted: 0 stays 0, 30 gives 0.7, 90 gives 0.1, and 100 gives 0.01
                // rather than 0, so full strength still differs from the value produced by an
                // intensity of 0.
                float beautify = adjustmentData.getBeatifyIntensity() / 100.0f;
                this.beautifyFilter.value = beautify == 0.0f ? 0.0f : beautify == 1.0f ? 0.01f : 1.0f - beautify;
            }
            if (this.temperatureFilter != null) {
                this.temperatureFilter.value = mapIntensity(adjustmentData.getTemperatureIntensity(), -1.0f, 1.0f, 0.0f);
            }
            // Only the second blur pass carries the amount. Both passes must exist, matching the
            // check that gates the blur in onDrawFrame.
            if (this.blurPass1 != null && this.blurPass2 != null) {
                this.blurPass2.blur = mapIntensity(adjustmentData.getBlurIntensity(), -1.0f, 1.0f, 0.0f);
            }
        }

        private String loadShaderSource(int resourceId) {
            // If decryption fails, decrypt yields null, and building a String from null throws a
            // NullPointerException, so a shader that can't be read fails inside onSurfaceCreated.
            return new String(decrypt(GlUtil.readRawResource(this.context, resourceId)));
        }

        private static byte[] decrypt(byte[] encrypted) {
            byte[] decrypted = null;
            // Any exception from AesUtil, such as bad padding, is swallowed, and null is returned.
            try {
                return AesUtil.decrypt("AES", "ECB", "PKCS5Padding", "AES_KEY_16_BYTES".getBytes(), null, encrypted);
            } catch (Exception e) {
                return decrypted;
            }
        }

        @Override
        public final void onSurfaceCreated() {
            Log.e("ImageFilter", "onSurfaceCreated: " + this.filterName);
            String fragmentSource;
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            String vertexSource = loadShaderSource(FilterIds.Filter.vertex);
            this.sourceTexture = GlUtil.createTexture();
            GlUtil.loadTexture(this.sourceTexture, this.sourceBitmap, false);
            // The LUT and blend program gets its two textures created and attached here;
            // applyFilter later only uploads images into them.
            if (this.filterName.contains("filter")) {
                fragmentSource = loadShaderSource(FilterIds.Filter.lut_blend);
                this.lutBlendFilter = new LutBlendProgram(vertexSource, fragmentSource);
                this.lutTexture = GlUtil.createTexture();
                this.lutBlendFilter.lutTexture = this.lutTexture;
                this.blendTexture = GlUtil.createTexture();
                this.lutBlendFilter.blendTexture = this.blendTexture;
            }
            if (this.filterName.contains("contrast")) {
                fragmentSource = loadShaderSource(FilterIds.Filter.contrast);
                this.contrastFilter = new IntensityFilterProgram(vertexSource, fragmentSource);
                // Contrast and saturation are reset to their own defaults right away, matching the
                // 1.0 default that mapIntensity uses for them.
                this.contrastFilter.resetToDefault();
            }
            if (this.filterName.contains("brightness")) {
                fragmentSource = loadShaderSource(FilterIds.Filter.brightness);
                this.brightnessFilter = new IntensityFilterProgram(vertexSource, fragmentSource);
            }
            if (this.filterName.contains("saturation")) {
                fragmentSource = loadShaderSource(FilterIds.Filter.saturation);
                this.saturationFilter = new IntensityFilterProgram(vertexSource, fragmentSource);
                this.saturationFilter.resetToDefault();
            }
            // Sharpen is the only program with its own vertex shader; its resolution is set later
            // in onSurfaceChanged.
            if (this.filterName.contains("sharpen")) {
                String sharpenVertexSource = loadShaderSource(FilterIds.Filter.sharpenv);
                fragmentSource = loadShaderSource(FilterIds.Filter.sharpenf);
                this.sharpenFilter = new SharpenFilter(sharpenVertexSource, fragmentSource);
            }
            if (this.filterName.contains("shadow")) {
                fragmentSource = loadShaderSource(FilterIds.Filter.shadow);
                this.shadowFilter = new HighlightShadowProgram(vertexSource, fragmentSource);
            }
            if (this.filterName.contains("beauty")) {
                fragmentSource = loadShaderSource(FilterIds.Filter.beautify);
                this.beautifyFilter = new IntensityFilterProgram(vertexSource, fragmentSource);
            }
            if (this.filterName.contains("aberration")) {
                fragmentSource = loadShaderSource(FilterIds.Filter.aberration);
                this.aberrationFilter = new AberrationFilter(vertexSource, fragmentSource);
            }
            if (this.filterName.contains("vignette")) {
                fragmentSource = loadShaderSource(FilterIds.Filter.vignette);
                this.vignetteFilter = new IntensityFilterProgram(vertexSource, fragmentSource);
            }
            if (this.filterName.contains("temperature")) {
                fragmentSource = loadShaderSource(FilterIds.Filter.temperature);
                this.temperatureFilter = new IntensityFilterProgram(vertexSource, fragmentSource);
            }
            if (this.filterName.contains("rainbow")) {
                fragmentSource = loadShaderSource(FilterIds.Filter.overlay);
                this.rainbowFilter = new StickerBlendProgram(vertexSource, fragmentSource);
                // All five sticker textures are created up front, so updateRainbow only uploads
                // into existing ids.
                this.rainbowTextures[0] = GlUtil.createTexture();
                this.rainbowTextures[1] = GlUtil.createTexture();
                this.rainbowTextures[2] = GlUtil.createTexture();
                this.rainbowTextures[3] = GlUtil.createTexture();
                this.rainbowTextures[4] = GlUtil.createTexture();
                this.rainbowFilter.stickerTexture0 = this.rainbowTextures[0];
                this.rainbowFilter.stickerTexture1 = this.rainbowTextures[1];
                this.rainbowFilter.stickerTexture2 = this.rainbowTextures[2];
                this.rainbowFilter.stickerTexture3 = this.rainbowTextures[3];
                this.rainbowFilter.stickerTexture4 = this.rainbowTextures[4];
            }
            // The blur needs both programs: the first pass renders into framebuffer 2, and the
            // second pass combines that result with the source image.
            if (this.filterName.contains("blur")) {
                fragmentSource = loadShaderSource(FilterIds.Filter.blur1);
                this.blurPass1 = new ResolutionFilterProgram(vertexSource, fragmentSource);
                fragmentSource = loadShaderSource(FilterIds.Filter.blur2);
                this.blurPass2 = new BlurProgram(vertexSource, fragmentSource);
            }
        }

        @Override
        public final void onSurfaceChanged(int width, int height) {
            // Framebuffers and resolution uniforms depend on the surface size, so they are rebuilt
            // here rather than in onSurfaceCreated.
            GLES20.glViewport(0, 0, width, height);
            this.surfaceWidth = width;
            this.surfaceHeight = height;

            // One framebuffer per pass slot, each the full surface size.
            this.framebufferTextures = new int[12];
            this.framebufferIds = new int[12];
            GlUtil.createFramebuffers(this.framebufferTextures, this.framebufferIds, this.surfaceWidth, this.surfaceHeight);

            if (this.sharpenFilter != null) {
                this.sharpenFilter.setResolution(width, height);
            }
            if (this.aberrationFilter != null) {
                this.aberrationFilter.resolutionValue[0] = width;
                this.aberrationFilter.resolutionValue[1] = height;
            }
            if (this.blurPass1 != null && this.blurPass2 != null) {
                this.blurPass1.resolutionValue[0] = width;
                this.blurPass1.resolutionValue[1] = height;
                this.blurPass2.resolution[0] = width;
                this.blurPass2.resolution[1] = height;
            }
        }

        @Override
        public final void onDrawFrame() {
            if (this.sourceBitmap == null) {
                Log.e("GPUImage", "mSrcBitmap null");
                return;
            }

            int outputTexture;
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            int inputTexture = this.sourceTexture;
            if (this.readBuffer == null) {
                this.readBuffer = ByteBuffer.allocate((this.surfaceWidth * this.surfaceHeight) * 4);
            }
            this.readBuffer.rewind();
            // Index of the last pass that will run; only that pass reads its pixels back. 12 means no pass runs.
            int lastPass = 12;

            // The checks run from the last pass in drawing order back to the first, so the first
            // match is the final pass that will run. For example, with only contrast and the LUT
            // active, lastPass is 8: contrast draws into framebuffer 4 with no readback, and the
            // LUT reads framebuffer 4, draws into framebuffer 8 and reads back.
            if (this.vignetteFilter != null && !this.vignetteFilter.isDefaultValue()) {
                lastPass = 11;

                /* Additional checks are performed only if the first one fails. */
            } else if (this.aberrationFilter != null && !this.aberrationFilter.isDefaultAberration()) {
                lastPass = 10;

                /* Additional checks are performed only if the first two fail. */
            } else if (this.rainbowFilter != null && this.rainbowFilter.hasEnabledSticker()) {
                lastPass = 9;

                /* Additional checks are performed only if the first three fail. */
            } else if (this.lutBlendFilter != null && (this.lutBlendFilter.lutIntensity != 0.0f || this.lutBlendFilter.blendIntensity != 0.0f)) {
                lastPass = 8;

                /* Additional checks are performed only if the first four fail. */
            } else if (this.sharpenFilter != null && !this.sharpenFilter.isDefaultValue()) {
                lastPass = 7;

                /* Additional checks are performed only if the first five fail. */
            } else if (this.shadowFilter != null && !this.shadowFilter.isNeutral()) {
                lastPass = 6;

                /* Additional checks are performed only if the first six fail. */
            } else if (this.saturationFilter != null && !this.saturationFilter.isDefaultValue()) {
                lastPass = 5;

                /* Additional checks are performed only if the first seven fail. */
            } else if (this.contrastFilter != null && !this.contrastFilter.isDefaultValue()) {
                lastPass = 4;

                /* Additional checks are performed only if the first eight fail. */
            } else if (this.brightnessFilter != null && !this.brightnessFilter.isDefaultValue()) {
                lastPass = 3;

                /* Additional checks are performed only if the first nine fail. */
            } else if (this.blurPass1 != null && this.blurPass2 != null && !this.blurPass2.isDefaultBlurRadius()) {
                lastPass = 2;

                /* Additional checks are performed only if the first ten fail. */
            } else if (this.temperatureFilter != null && !this.temperatureFilter.isDefaultValue()) {
                lastPass = 1;

                /* Additional checks are performed only if the first eleven fail. */
            } else if (this.beautifyFilter != null && !this.beautifyFilter.isDefaultValue()) {
                lastPass = 0;
            }
            // Each pass uses the same test as in the chain above, so a pass runs here exactly when
            // it was counted there. Its output texture then becomes the next pass's input.
            if (this.beautifyFilter != null && !this.beautifyFilter.isDefaultValue()) {
                outputTexture = this.framebufferTextures[0];
                this.beautifyFilter.drawFrame(inputTexture, this.positionBuffer, this.texCoordBuffer, this.surfaceWidth, this.surfaceHeight, outputTexture, this.framebufferIds[0], 0 == lastPass ? this.readBuffer : null);
                inputTexture = outputTexture;
            }
            if (this.temperatureFilter != null && !this.temperatureFilter.isDefaultValue()) {
                outputTexture = this.framebufferTextures[1];
                this.temperatureFilter.drawFrame(inputTexture, this.positionBuffer, this.texCoordBuffer, this.surfaceWidth, this.surfaceHeight, outputTexture, this.framebufferIds[1], 1 == lastPass ? this.readBuffer : null);
                inputTexture = outputTexture;
            }
            // The blur is drawn inline in two passes. Blur pass 1 is never the last pass, so its
            // readback target is always null.
            if (this.blurPass1 != null && this.blurPass2 != null && !this.blurPass2.isDefaultBlurRadius()) {
                ResolutionFilterProgram resolutionFilterProgram = this.blurPass1;
                FloatBuffer positions = this.positionBuffer;
                FloatBuffer texCoords = this.texCoordBuffer;
                int viewWidth = this.surfaceWidth;
                int viewHeight = this.surfaceHeight;
                int targetTexture = this.framebufferTextures[2];
                int targetFramebuffer = this.framebufferIds[2];
                if (resolutionFilterProgram.released) {
                    throw new IllegalStateException("GL program has been released.");
                }
                if (positions == null) {
                    throw new IllegalArgumentException("GL program position vertex buffer can not be null.");
                }
                if (texCoords == null) {
                    throw new IllegalArgumentException("GL program texture vertex buffer can not be null.");
                }
                // A -1 texture or framebuffer id means drawing to the currently bound target
                // instead of binding a framebuffer.
                boolean toFramebuffer = targetTexture != -1 && targetFramebuffer != -1;
                // Reports any GL error left by earlier calls before this pass starts, labelled
                // with the input texture.
                GlUtil.checkGlError("draw(" + inputTexture + ")");
                GLES20.glUseProgram(resolutionFilterProgram.program);
                GlUtil.checkGlError("glUseProgram(" + resolutionFilterProgram.program + ")");
                ((Buffer) positions).position(0);
                // Two floats per vertex.
                GLES20.glVertexAttribPointer(resolutionFilterProgram.positionLocation, 2, GLES20.GL_FLOAT, false, 0, positions);
                GLES20.glEnableVertexAttribArray(resolutionFilterProgram.positionLocation);
                ((Buffer) texCoords).position(0);
                GLES20.glVertexAttribPointer(resolutionFilterProgram.textureCoordinatesLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
                GLES20.glEnableVertexAttribArray(resolutionFilterProgram.textureCoordinatesLocation);
                // The input texture is always bound on unit 0.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(resolutionFilterProgram.textureTarget, inputTexture);
                GLES20.glUniform1i(resolutionFilterProgram.inputImageTextureLocation, 0);
                GLES20.glUniform2fv(resolutionFilterProgram.resolutionLocation, 1, resolutionFilterProgram.resolutionValue, 0);
                if (toFramebuffer) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFramebuffer);
                    GlUtil.checkGlError("glBindFramebuffer");
                }
                if (viewWidth > 0 && viewHeight > 0) {
                    GLES20.glViewport(0, 0, viewWidth, viewHeight);
                }
                // Four vertices cover the quad.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GlUtil.checkGlError("glDrawArrays");
                // The readback uses a null target for this pass; whether anything is copied then
                // depends on GlUtil.readPixels.
                GlUtil.readPixels(viewWidth, viewHeight, null);
                GLES20.glDisableVertexAttribArray(resolutionFilterProgram.positionLocation);
                GLES20.glDisableVertexAttribArray(resolutionFilterProgram.textureCoordinatesLocation);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(resolutionFilterProgram.textureTarget, 0);
                if (toFramebuffer) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                }
                GLES20.glUseProgram(0);

                int blurInputTexture = this.framebufferTextures[2];
                // The second blur pass samples the source texture on unit 1 alongside the first
                // pass output on unit 0.
                this.blurPass2.originTextureId = this.sourceTexture;
                BlurProgram blurProgram = this.blurPass2;
                positions = this.positionBuffer;
                texCoords = this.texCoordBuffer;
                viewWidth = this.surfaceWidth;
                viewHeight = this.surfaceHeight;
                // The second pass writes into framebuffer 0, the beautify slot. It reads only
                // framebuffer 2 and the source texture, so framebuffer 0 is free to overwrite at
                // this point.
                targetTexture = this.framebufferTextures[0];
                targetFramebuffer = this.framebufferIds[0];
                ByteBuffer readTarget = 2 == lastPass ? this.readBuffer : null;
                if (blurProgram.released) {
                    throw new IllegalStateException("GL program has been released.");
                }
                if (positions == null) {
                    throw new IllegalArgumentException("GL program position vertex buffer can not be null.");
                }
                if (texCoords == null) {
                    throw new IllegalArgumentException("GL program texture vertex buffer can not be null.");
                }
                toFramebuffer = targetTexture != -1 && targetFramebuffer != -1;
                GlUtil.checkGlError("draw(" + blurInputTexture + ")");
                GLES20.glUseProgram(blurProgram.program);
                GlUtil.checkGlError("glUseProgram(" + blurProgram.program + ")");
                ((Buffer) positions).position(0);
                GLES20.glVertexAttribPointer(blurProgram.positionLocation, 2, GLES20.GL_FLOAT, false, 0, positions);
                GLES20.glEnableVertexAttribArray(blurProgram.positionLocation);
                ((Buffer) texCoords).position(0);
                GLES20.glVertexAttribPointer(blurProgram.textureCoordinatesLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
                GLES20.glEnableVertexAttribArray(blurProgram.textureCoordinatesLocation);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(blurProgram.textureTarget, blurInputTexture);
                GLES20.glUniform1i(blurProgram.inputImageTextureLocation, 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(blurProgram.textureTarget, blurProgram.originTextureId);
                GLES20.glUniform1i(blurProgram.originInputImageTextureLocation, 1);
                GLES20.glUniform1f(blurProgram.blurLocation, blurProgram.blur);
                GLES20.glUniform2fv(blurProgram.resolutionLocation, 1, blurProgram.resolution, 0);
                if (toFramebuffer) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFramebuffer);
                    GlUtil.checkGlError("glBindFramebuffer");
                }
                if (viewWidth > 0 && viewHeight > 0) {
                    GLES20.glViewport(0, 0, viewWidth, viewHeight);
                }
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GlUtil.checkGlError("glDrawArrays");
                GlUtil.readPixels(viewWidth, viewHeight, readTarget);
                GLES20.glDisableVertexAttribArray(blurProgram.positionLocation);
                GLES20.glDisableVertexAttribArray(blurProgram.textureCoordinatesLocation);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(blurProgram.textureTarget, 0);
                if (toFramebuffer) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                }
                GLES20.glUseProgram(0);
                // Later passes continue from framebuffer 0, which now holds the blurred image.
                inputTexture = this.framebufferTextures[0];
            }
            if (this.brightnessFilter != null && !this.brightnessFilter.isDefaultValue()) {
                outputTexture = this.framebufferTextures[3];
                this.brightnessFilter.drawFrame(inputTexture, this.positionBuffer, this.texCoordBuffer, this.surfaceWidth, this.surfaceHeight, outputTexture, this.framebufferIds[3], 3 == lastPass ? this.readBuffer : null);
                inputTexture = outputTexture;
            }
            if (this.contrastFilter != null && !this.contrastFilter.isDefaultValue()) {
                outputTexture = this.framebufferTextures[4];
                this.contrastFilter.drawFrame(inputTexture, this.positionBuffer, this.texCoordBuffer, this.surfaceWidth, this.surfaceHeight, outputTexture, this.framebufferIds[4], 4 == lastPass ? this.readBuffer : null);
                inputTexture = outputTexture;
            }
            if (this.saturationFilter != null && !this.saturationFilter.isDefaultValue()) {
                outputTexture = this.framebufferTextures[5];
                this.saturationFilter.drawFrame(inputTexture, this.positionBuffer, this.texCoordBuffer, this.surfaceWidth, this.surfaceHeight, outputTexture, this.framebufferIds[5], 5 == lastPass ? this.readBuffer : null);
                inputTexture = outputTexture;
            }
            // The shadow pass is drawn inline and sends both highlights and shadows. isNeutral
            // decides whether it runs, rather than a single default value.
            if (this.shadowFilter != null && !this.shadowFilter.isNeutral()) {
                HighlightShadowProgram highlightShadowProgram = this.shadowFilter;
                FloatBuffer positions = this.positionBuffer;
                FloatBuffer texCoords = this.texCoordBuffer;
                int viewWidth = this.surfaceWidth;
                int viewHeight = this.surfaceHeight;
                int targetTexture = this.framebufferTextures[6];
                int targetFramebuffer = this.framebufferIds[6];
                ByteBuffer readTarget = 6 == lastPass ? this.readBuffer : null;
                if (highlightShadowProgram.released) {
                    throw new IllegalStateException("GL program has been released.");
                }
                if (positions == null) {
                    throw new IllegalArgumentException("GL program position vertex buffer can not be null.");
                }
                if (texCoords == null) {
                    throw new IllegalArgumentException("GL program texture vertex buffer can not be null.");
                }
                boolean toFramebuffer = targetTexture != -1 && targetFramebuffer != -1;
                GlUtil.checkGlError("draw(" + inputTexture + ")");
                GLES20.glUseProgram(highlightShadowProgram.program);
                GlUtil.checkGlError("glUseProgram(" + highlightShadowProgram.program + ")");
                ((Buffer) positions).position(0);
                GLES20.glVertexAttribPointer(highlightShadowProgram.positionLocation, 2, GLES20.GL_FLOAT, false, 0, positions);
                GLES20.glEnableVertexAttribArray(highlightShadowProgram.positionLocation);
                ((Buffer) texCoords).position(0);
                GLES20.glVertexAttribPointer(highlightShadowProgram.textureCoordinatesLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
                GLES20.glEnableVertexAttribArray(highlightShadowProgram.textureCoordinatesLocation);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(highlightShadowProgram.textureTarget, inputTexture);
                GLES20.glUniform1i(highlightShadowProgram.inputImageTextureLocation, 0);
                GLES20.glUniform1f(highlightShadowProgram.highlightsLocation, highlightShadowProgram.highlights);
                GLES20.glUniform1f(highlightShadowProgram.shadowsLocation, highlightShadowProgram.shadows);
                if (toFramebuffer) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFramebuffer);
                    GlUtil.checkGlError("glBindFramebuffer");
                }
                if (viewWidth > 0 && viewHeight > 0) {
                    GLES20.glViewport(0, 0, viewWidth, viewHeight);
                }
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GlUtil.checkGlError("glDrawArrays");
                GlUtil.readPixels(viewWidth, viewHeight, readTarget);
                GLES20.glDisableVertexAttribArray(highlightShadowProgram.positionLocation);
                GLES20.glDisableVertexAttribArray(highlightShadowProgram.textureCoordinatesLocation);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(highlightShadowProgram.textureTarget, 0);
                if (toFramebuffer) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                }
                GLES20.glUseProgram(0);
                inputTexture = this.framebufferTextures[6];
            }
            if (this.sharpenFilter != null && !this.sharpenFilter.isDefaultValue()) {
                outputTexture = this.framebufferTextures[7];
                this.sharpenFilter.drawFrame(inputTexture, this.positionBuffer, this.texCoordBuffer, this.surfaceWidth, this.surfaceHeight, outputTexture, this.framebufferIds[7], 7 == lastPass ? this.readBuffer : null);
                inputTexture = outputTexture;
            }
            // Runs while either intensity is nonzero. Clearing the filter in applyFilter zeroes
            // both, which skips this pass.
            if (this.lutBlendFilter != null && (this.lutBlendFilter.lutIntensity != 0.0f || this.lutBlendFilter.blendIntensity != 0.0f)) {
                outputTexture = this.framebufferTextures[8];
                this.lutBlendFilter.drawFrame(inputTexture, this.positionBuffer, this.texCoordBuffer, this.surfaceWidth, this.surfaceHeight, outputTexture, this.framebufferIds[8], 8 == lastPass ? this.readBuffer : null);
                inputTexture = outputTexture;
            }
            // Drawn inline. The input goes on unit 0 and the five sticker textures on units 1 to 5.
            // Every slot's uniforms are sent, including those of disabled slots.
            if (this.rainbowFilter != null && this.rainbowFilter.hasEnabledSticker()) {
                StickerBlendProgram stickerBlendProgram = this.rainbowFilter;
                FloatBuffer positions = this.positionBuffer;
                FloatBuffer texCoords = this.texCoordBuffer;
                int viewWidth = this.surfaceWidth;
                int viewHeight = this.surfaceHeight;
                int targetTexture = this.framebufferTextures[9];
                int targetFramebuffer = this.framebufferIds[9];
                ByteBuffer readTarget = 9 == lastPass ? this.readBuffer : null;
                if (stickerBlendProgram.released) {
                    throw new IllegalStateException("GL program has been released.");
                }
                if (positions == null) {
                    throw new IllegalArgumentException("GL program position vertex buffer can not be null.");
                }
                if (texCoords == null) {
                    throw new IllegalArgumentException("GL program texture vertex buffer can not be null.");
                }
                boolean toFramebuffer = targetTexture != -1 && targetFramebuffer != -1;
                GlUtil.checkGlError("draw(" + inputTexture + ")");
                GLES20.glUseProgram(stickerBlendProgram.program);
                GlUtil.checkGlError("glUseProgram(" + stickerBlendProgram.program + ")");
                ((Buffer) positions).position(0);
                GLES20.glVertexAttribPointer(stickerBlendProgram.positionLocation, 2, GLES20.GL_FLOAT, false, 0, positions);
                GLES20.glEnableVertexAttribArray(stickerBlendProgram.positionLocation);
                ((Buffer) texCoords).position(0);
                GLES20.glVertexAttribPointer(stickerBlendProgram.textureCoordinatesLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
                GLES20.glEnableVertexAttribArray(stickerBlendProgram.textureCoordinatesLocation);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(stickerBlendProgram.textureTarget, inputTexture);
                GLES20.glUniform1i(stickerBlendProgram.inputImageTextureLocation, 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(stickerBlendProgram.textureTarget, stickerBlendProgram.stickerTexture0);
                GLES20.glUniform1i(stickerBlendProgram.inputTexture0Location, 1);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(stickerBlendProgram.textureTarget, stickerBlendProgram.stickerTexture1);
                GLES20.glUniform1i(stickerBlendProgram.inputTexture1Location, 2);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glBindTexture(stickerBlendProgram.textureTarget, stickerBlendProgram.stickerTexture2);
                GLES20.glUniform1i(stickerBlendProgram.inputTexture2Location, 3);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                GLES20.glBindTexture(stickerBlendProgram.textureTarget, stickerBlendProgram.stickerTexture3);
                GLES20.glUniform1i(stickerBlendProgram.inputTexture3Location, 4);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
                GLES20.glBindTexture(stickerBlendProgram.textureTarget, stickerBlendProgram.stickerTexture4);
                GLES20.glUniform1i(stickerBlendProgram.inputTexture4Location, 5);
                GLES20.glUniform1i(stickerBlendProgram.stickerEnabled0Location, stickerBlendProgram.stickerEnabled0);
                GLES20.glUniform2fv(stickerBlendProgram.stickerSize0Location, 1, stickerBlendProgram.stickerSize0, 0);
                GLES20.glUniform2fv(stickerBlendProgram.stickerCenter0Location, 1, stickerBlendProgram.stickerCenter0, 0);
                GLES20.glUniform1f(stickerBlendProgram.stickerOpacity0Location, stickerBlendProgram.stickerOpacity0);
                GLES20.glUniform1i(stickerBlendProgram.stickerBlendMode0Location, stickerBlendProgram.stickerBlendMode0);
                GLES20.glUniform1i(stickerBlendProgram.stickerEnabled1Location, stickerBlendProgram.stickerEnabled1);
                GLES20.glUniform2fv(stickerBlendProgram.stickerSize1Location, 1, stickerBlendProgram.stickerSize1, 0);
                GLES20.glUniform2fv(stickerBlendProgram.stickerCenter1Location, 1, stickerBlendProgram.stickerCenter1, 0);
                GLES20.glUniform1f(stickerBlendProgram.stickerOpacity1Location, stickerBlendProgram.stickerOpacity1);
                GLES20.glUniform1i(stickerBlendProgram.stickerBlendMode1Location, stickerBlendProgram.stickerBlendMode1);
                GLES20.glUniform1i(stickerBlendProgram.stickerEnabled2Location, stickerBlendProgram.stickerEnabled2);
                GLES20.glUniform2fv(stickerBlendProgram.stickerSize2Location, 1, stickerBlendProgram.stickerSize2, 0);
                GLES20.glUniform2fv(stickerBlendProgram.stickerCenter2Location, 1, stickerBlendProgram.stickerCenter2, 0);
                GLES20.glUniform1f(stickerBlendProgram.stickerOpacity2Location, stickerBlendProgram.stickerOpacity2);
                GLES20.glUniform1i(stickerBlendProgram.stickerBlendMode2Location, stickerBlendProgram.stickerBlendMode2);
                GLES20.glUniform1i(stickerBlendProgram.stickerEnabled3Location, stickerBlendProgram.stickerEnabled3);
                GLES20.glUniform2fv(stickerBlendProgram.stickerSize3Location, 1, stickerBlendProgram.stickerSize3, 0);
                GLES20.glUniform2fv(stickerBlendProgram.stickerCenter3Location, 1, stickerBlendProgram.stickerCenter3, 0);
                GLES20.glUniform1f(stickerBlendProgram.stickerOpacity3Location, stickerBlendProgram.stickerOpacity3);
                GLES20.glUniform1i(stickerBlendProgram.stickerBlendMode3Location, stickerBlendProgram.stickerBlendMode3);
                GLES20.glUniform1i(stickerBlendProgram.stickerEnabled4Location, stickerBlendProgram.stickerEnabled4);
                GLES20.glUniform2fv(stickerBlendProgram.stickerSize4Location, 1, stickerBlendProgram.stickerSize4, 0);
                GLES20.glUniform2fv(stickerBlendProgram.stickerCenter4Location, 1, stickerBlendProgram.stickerCenter4, 0);
                GLES20.glUniform1f(stickerBlendProgram.stickerOpacity4Location, stickerBlendProgram.stickerOpacity4);
                GLES20.glUniform1i(stickerBlendProgram.stickerBlendMode4Location, stickerBlendProgram.stickerBlendMode4);
                if (toFramebuffer) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFramebuffer);
                    GlUtil.checkGlError("glBindFramebuffer");
                }
                if (viewWidth > 0 && viewHeight > 0) {
                    GLES20.glViewport(0, 0, viewWidth, viewHeight);
                }
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GlUtil.checkGlError("glDrawArrays");
                GlUtil.readPixels(viewWidth, viewHeight, readTarget);
                GLES20.glDisableVertexAttribArray(stickerBlendProgram.positionLocation);
                GLES20.glDisableVertexAttribArray(stickerBlendProgram.textureCoordinatesLocation);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(stickerBlendProgram.textureTarget, 0);
                if (toFramebuffer) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                }
                GLES20.glUseProgram(0);
                inputTexture = this.framebufferTextures[9];
            }
            // The aberration pass is drawn inline and sends the amount together with the
            // resolution set in onSurfaceChanged.
            if (this.aberrationFilter != null && !this.aberrationFilter.isDefaultAberration()) {
                AberrationFilter aberrationFilter = this.aberrationFilter;
                FloatBuffer positions = this.positionBuffer;
                FloatBuffer texCoords = this.texCoordBuffer;
                int viewWidth = this.surfaceWidth;
                int viewHeight = this.surfaceHeight;
                int targetTexture = this.framebufferTextures[10];
                int targetFramebuffer = this.framebufferIds[10];
                ByteBuffer readTarget = 10 == lastPass ? this.readBuffer : null;
                if (aberrationFilter.released) {
                    throw new IllegalStateException("GL program has been released.");
                }
                if (positions == null) {
                    throw new IllegalArgumentException("GL program position vertex buffer can not be null.");
                }
                if (texCoords == null) {
                    throw new IllegalArgumentException("GL program texture vertex buffer can not be null.");
                }
                boolean toFramebuffer = targetTexture != -1 && targetFramebuffer != -1;
                GlUtil.checkGlError("draw(" + inputTexture + ")");
                GLES20.glUseProgram(aberrationFilter.programId);
                GlUtil.checkGlError("glUseProgram(" + aberrationFilter.programId + ")");
                ((Buffer) positions).position(0);
                GLES20.glVertexAttribPointer(aberrationFilter.positionHandle, 2, GLES20.GL_FLOAT, false, 0, positions);
                GLES20.glEnableVertexAttribArray(aberrationFilter.positionHandle);
                ((Buffer) texCoords).position(0);
                GLES20.glVertexAttribPointer(aberrationFilter.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
                GLES20.glEnableVertexAttribArray(aberrationFilter.texCoordHandle);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(aberrationFilter.textureTarget, inputTexture);
                GLES20.glUniform1i(aberrationFilter.inputTextureHandle, 0);
                GLES20.glUniform1f(aberrationFilter.aberrationHandle, aberrationFilter.aberrationValue);
                GLES20.glUniform2fv(aberrationFilter.resolutionHandle, 1, aberrationFilter.resolutionValue, 0);
                if (toFramebuffer) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFramebuffer);
                    GlUtil.checkGlError("glBindFramebuffer");
                }
                if (viewWidth > 0 && viewHeight > 0) {
                    GLES20.glViewport(0, 0, viewWidth, viewHeight);
                }
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GlUtil.checkGlError("glDrawArrays");
                GlUtil.readPixels(viewWidth, viewHeight, readTarget);
                GLES20.glDisableVertexAttribArray(aberrationFilter.positionHandle);
                GLES20.glDisableVertexAttribArray(aberrationFilter.texCoordHandle);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(aberrationFilter.textureTarget, 0);
                if (toFramebuffer) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                }
                GLES20.glUseProgram(0);
                inputTexture = this.framebufferTextures[10];
            }
            // The last slot. Its output in framebuffer 11 is not passed to any later pass and is
            // used only through the readback.
            if (this.vignetteFilter != null && !this.vignetteFilter.isDefaultValue()) {
                this.vignetteFilter.drawFrame(inputTexture, this.positionBuffer, this.texCoordBuffer, this.surfaceWidth, this.surfaceHeight, this.framebufferTextures[11], this.framebufferIds[11], 11 == lastPass ? this.readBuffer : null);
            }

            // A lastPass below 12 means at least one pass ran and filled readBuffer. Its width
            // times height times 4 bytes match an ARGB_8888 bitmap of the surface size.
            if (lastPass < 12) {
                if (this.outputBitmap == null || !this.reuseOutput) {
                    this.outputBitmap = Bitmap.createBitmap(this.surfaceWidth, this.surfaceHeight, Bitmap.Config.ARGB_8888);
                }
                outputBitmap.copyPixelsFromBuffer(readBuffer);
                this.resultBitmap = this.outputBitmap;
                return;
            }
            // With no active pass, the result is the same bitmap object passed to the constructor,
            // not a copy.
            this.resultBitmap = this.sourceBitmap;
        }

        @Override
        public final void onSurfaceDestroyed() {
            GlUtil.deleteTexture(this.sourceTexture);
            GlUtil.deleteFramebuffers(this.framebufferTextures, this.framebufferIds);
            if (this.lutBlendFilter != null) {
                GlUtil.deleteTexture(this.lutTexture);
                GlUtil.deleteTexture(this.blendTexture);
                this.lutBlendFilter.release();
            }
        }
    }
}
