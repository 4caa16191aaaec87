/*
 * Renders each camera preview frame through one of two pipelines chosen by renderType. Path 0 runs
 * face detection, the native beautify pass and a sticker pass on the frame texture; any other
 * value applies CameraFilter's own beauty pass, fed with the first face's landmark points. Both
 * paths then apply the colour LUT when a filter or adjustment is set. The GL callbacks share state
 * with FaceEffectEngine: onSurfaceCreated creates the native beautify instance and marks it ready,
 * drawFrame lazily allocates output textures, and onSurfaceReleased clears the ready flags and
 * deletes those textures. A one-shot FrameCallback reads the current frame back into a Bitmap, and
 * a view tag containing "video_record" installs a custom EGL context and window-surface factory.
 */
package com.belribex.st;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.sensetime.stmobile.model.STHumanAction;
import com.belribex.entity.AdjustmentData;
import com.belribex.entity.FilterData;
import com.belribex.moe.CameraFilter;
import com.belribex.moe.CameraPreview;
import com.belribex.moe.EncoderHolder;
import com.belribex.moe.FaceEffectEngine;
import com.belribex.moe.FrameQueue;
import com.belribex.moe.GlUtil;
import com.belribex.moe.OrientationSensor;
import com.belribex.moe.PeriodicTicker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * 使用商汤 SDK 实现的相机预览。
 */
public class StCameraPreview extends CameraPreview implements CameraPreview.SurfaceTextureCallback {
    /**
     * Shared with the GL callbacks, which read and write its ready flags, its texture ids and its
     * sticker path.
     */
    public FaceEffectEngine beautifyEngine;

    /**
     * Clockwise rotation from the last onPreviewSizeChanged, passed to every face detection call.
     */
    private int cameraRotation;

    /**
     * Set by onSurfaceCreated and both size callbacks. While it is false, setFilter only stores
     * the filter.
     */
    public boolean surfaceReady;

    /**
     * 1 for the front-facing camera and 0 otherwise, as handed to detectHumanAction.
     */
    private int mirrorFlag;

    /**
     * A non-null value alone is enough to make drawFrame run the LUT pass, even with no
     * filterData.
     */
    private AdjustmentData adjustmentData;

    public FilterData filterData;

    public CameraFilter filterRenderer;

    /**
     * Reused output holder that the native beautify call fills. The sticker pass reads it instead
     * of the raw detection whenever beautify succeeded.
     */
    private STHumanAction humanAction;

    /**
     * One-shot: drawFrame clears it before reading back, so each registration yields at most one
     * bitmap.
     */
    public FrameCallback frameCallback;

    /**
     * RGBA readback buffer kept across captures and only replaced when the preview grows.
     */
    private ByteBuffer pixelBuffer;

    /**
     * When true, the capture reads the fully processed texture; when false, it reads the raw
     * camera texture.
     */
    public boolean useProcessedFrame;

    /**
     * Set only by setUpPreview when the tag contains "video_record". It gates the EGL surface
     * switching at the end of drawFrame.
     */
    private boolean recordEnabled;

    private boolean encodingFrame;

    private boolean needsReleaseCurrent;

    /**
     * Created only in record mode, so getRecordTracker returns null otherwise.
     */
    private FrameQueue recordTracker;

    private PeriodicTicker recordWriter;

    private EncoderHolder encoderHolder;

    /**
     * Non-null only in record mode; drawFrame touches it only when recordEnabled is true.
     */
    private EglSurfaceController eglSurfaceController;

    /**
     * True when the tag contains "center_crop". isMirrored also returns it.
     */
    private boolean centerCrop;

    /**
     * 0 selects the SDK beautify and sticker pipeline; any other value selects the CameraFilter
     * beauty pipeline.
     */
    private int renderType;

    private boolean advancedBeautyEnabled;

    private AdvancedBeautyParams advancedBeautyParams;

    /**
     * Adds a 0.15 sharpen pass and a 1080x1920 rescale to captured frames.
     */
    private boolean hdEnabled;

    /**
     * When true, it suppresses the advanced beauty pass even if that pass is enabled and has
     * params.
     */
    private boolean effectless;

    /**
     * Invoked from drawFrame with the read-back frame, on the thread that runs drawFrame.
     */
    public interface FrameCallback {

        void onFrameReady(Bitmap bmp);
    }

    public StCameraPreview(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initEngines(context);
    }

    public StCameraPreview(final Context context) {
        super(context);
        initEngines(context);
    }

    /**
     * Runs from both constructors so that the engine, the reusable action holder and the renderer
     * exist before any GL callback uses them.
     */
    private void initEngines(final Context context) {
        beautifyEngine = new FaceEffectEngine(context, true);
        humanAction = new STHumanAction();
        filterRenderer = new CameraFilter(context);
    }

    @Override
    protected final void setUpPreview() {
        // Registers this object for the surface and frame callbacks. The EGL setup below runs only
        // when the view tag is a String; a null tag leaves the GL configuration untouched.
        setSurfaceTextureCallback(this);
        final Object tag = getTag();
        Log.e("CameraEngine", "CameraPreview tag: " + tag);
        if (tag != null && tag instanceof String) {
            final String tagText = (String) tag;
            if (tagText.contains("video_record")) {
                recordEnabled = true;
                eglSurfaceController = new SimpleEglFactory();
                setEGLContextClientVersion(2);
                // SimpleEglFactory is not installed as the config chooser, since its chooseConfig
                // throws. This chooser supplies the config instead: 8 bits per RGBA channel,
                // 16-bit depth and no stencil.
                setEGLConfigChooser(8, 8, 8, 8, 16, 0);
                setEGLContextFactory(eglSurfaceController);
                setEGLWindowSurfaceFactory(eglSurfaceController);
                recordWriter = new PeriodicTicker();
                recordTracker = new FrameQueue();
            } else {
                setEGLContextClientVersion(2);
                setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            }
            centerCrop = tagText.contains("center_crop");
            final StringBuilder sb = new StringBuilder();
            sb.append("adjustPositionVertex: ");
            sb.append(centerCrop);
            sb.append(", ");
            sb.append(tagText);
        }
    }

    @Override
    protected final boolean isMirrored() {
        return centerCrop;
    }

    @Override
    protected final boolean usesPreviewCallback() {
        // Preview bytes are needed because drawFrame passes the buffer to detectHumanAction.
        return true;
    }

    /**
     * A new filter always drops any stored adjustment. The filter reaches the renderer now only if
     * the GL surface exists; otherwise onSurfaceCreated pushes it.
     */
    public final void setFilter(final FilterData filter) {
        filterData = filter;
        adjustmentData = null;
        if (surfaceReady) {
            filterRenderer.updateFilter(this, filterData, adjustmentData);
        }
    }

    /**
     * Only stored, not pushed to the renderer. drawFrame uses it to decide on the LUT pass, and
     * onSurfaceCreated hands it to updateFilter. A later setFilter discards it.
     */
    public void setAdjustment(final AdjustmentData adjustment) {
        adjustmentData = adjustment;
    }

    @Override
    public final void onSurfaceCreated() {
        final FaceEffectEngine engine = beautifyEngine;
        // Re-applies the stored sticker path on the new surface, since onSurfaceReleased cleared
        // stickerReady together with the textures.
        engine.loadSticker(engine.stickerPath);
        final int createInstance = engine.beautifyNative.createInstance();
        // A result of 0 means the native instance was created. beautifyReady is written under the
        // engine's lock because onSurfaceReleased clears it under the same lock.
        if (createInstance == 0) {
            synchronized (engine) {
                engine.beautifyReady = true;
            }
            // Falls back to default params so that setBeautyParams always receives a non-null
            // object.
            if (engine.beautyParams == null) {
                engine.beautyParams = new FaceEffectEngine.BeautyParams();
            }
            engine.setBeautyParams(engine.beautyParams);
        } else {
            Log.e(FaceEffectEngine.TAG, "mStBeautifyNative.createInstance() failed: " + createInstance);
            synchronized (engine) {
                engine.beautifyReady = false;
            }
        }
        // The renderer is initialised before surfaceReady is set, so a setFilter call that sees
        // the flag can push to an initialised renderer.
        filterRenderer.onSurfaceCreated();
        surfaceReady = true;
        filterRenderer.updateFilter(this, filterData, adjustmentData);
    }

    @Override
    public final void onSizeChanged(final int width, final int height) {

        Log.e("CameraEngine", "CameraPreview[StCameraPreview] onSurfaceChanged(" + width + ", " + height + ").");
        surfaceReady = true;
    }

    @Override
    public final void onPreviewSizeChanged(final int width, final int height, final boolean isFacingFront, final int clockwiseRotation) {
        Log.e("CameraEngine", "CameraPreview[StCameraPreview] onPreviewSizeChanged(" + String.format("%s, %s, %s, %s", width, height, isFacingFront, clockwiseRotation) + ").");
        // Width and height are swapped, just as drawFrame passes height before width to every GL
        // and detection call. A 1280x720 preview therefore gives the renderer 720x1280.
        filterRenderer.onSurfaceChanged(height, width);
        surfaceReady = true;
        mirrorFlag = isFacingFront ? 1 : 0;
        cameraRotation = clockwiseRotation;
    }

    @Override
    public final int drawFrame(final int textureId, final byte[] buffer, final int width, final int height) {
        STHumanAction faceInfo = null;
        int resultTextureId;
        if (renderType == 0) {
            faceInfo = beautifyEngine.detectHumanAction(height, width, buffer, true, mirrorFlag, cameraRotation);

            // 基础美颜：启用且至少有一个参数不为 0 时才处理
            final FaceEffectEngine engine = beautifyEngine;
            final STHumanAction beautifiedAction = humanAction;
            final boolean beautyActive = engine.beautifyEnabled && (engine.beautyParams != null
                    && (engine.beautyParams.ruddy != 0.0F || engine.beautyParams.smooth != 0.0F
                    || engine.beautyParams.whiten != 0.0F || engine.beautyParams.enlargeEye != 0.0F
                    || engine.beautyParams.shrinkFace != 0.0F || engine.beautyParams.shrinkJaw != 0.0F));
            // beautifyReady is true only after onSurfaceCreated created the native instance and
            // before onSurfaceReleased runs.
            if (engine.beautifyReady && beautyActive) {
                // The output texture is created lazily on the first processed frame. onSurfaceReleased
                // deletes it and sets it to null, so it is rebuilt after the surface returns.
                if (engine.beautyTextureIds == null) {
                    engine.beautyTextureIds = new int[1];
                    engine.beautyTextureIds[0] = GlUtil.createTexture();
                    GlUtil.allocateTexture(engine.beautyTextureIds[0], height, width);
                }
                // A non-zero result keeps the camera texture, so a failed beautify degrades to the
                // unprocessed frame.
                if (engine.beautifyNative.processTexture(textureId, height, width, faceInfo, engine.beautyTextureIds[0], beautifiedAction) == 0) {
                    resultTextureId = engine.beautyTextureIds[0];
                } else {
                    resultTextureId = textureId;
                }
            } else {
                resultTextureId = textureId;
            }
            // True only when native beautify returned 0. The sticker pass then reads the face data
            // from humanAction, which that call filled.
            final boolean beautified = resultTextureId != textureId;
            if (filterData != null || adjustmentData != null) {
                resultTextureId = filterRenderer.applyLut(resultTextureId);
            }

            // 贴纸：仅在已设置贴纸路径时处理
            final FaceEffectEngine stickerEngine = beautifyEngine;
            final STHumanAction stickerAction = beautified ? humanAction : faceInfo;
            // A null or empty path skips the sticker pass entirely.
            final boolean hasSticker = stickerEngine.stickerPath != null && !"".equals(stickerEngine.stickerPath);
            if (stickerEngine.stickerReady && hasSticker) {
                if (stickerEngine.stickerTextureIds == null) {
                    stickerEngine.stickerTextureIds = new int[1];
                    stickerEngine.stickerTextureIds[0] = GlUtil.createTexture();
                    GlUtil.allocateTexture(stickerEngine.stickerTextureIds[0], height, width);
                }
                final int orientation = FaceEffectEngine.getPrevRotation();
                // On a non-zero result, resultTextureId stays at the beautified or LUT output.
                if (stickerEngine.stickerNative.processTexture(resultTextureId, stickerAction, orientation, height, width, 0, false, stickerEngine.stickerTextureIds[0]) == 0) {
                    resultTextureId = stickerEngine.stickerTextureIds[0];
                }
            }
        } else {

            if (advancedBeautyParams != null && advancedBeautyEnabled && !effectless) {
                // Detection runs only when the advanced pass will use it. Otherwise faceInfo stays
                // null.
                faceInfo = beautifyEngine.detectHumanAction(height, width, buffer, false, mirrorFlag, cameraRotation);
                // With no detected face, applyBeauty receives null landmarks; otherwise it
                // receives only the first face's point array.
                resultTextureId = filterRenderer.applyBeauty(textureId, advancedBeautyParams, faceInfo.getMobileFaces() == null || faceInfo.getMobileFaces().length == 0 ? null : faceInfo.getMobileFaces()[0].getPoints_array());
            } else {
                resultTextureId = textureId;
            }
            if (filterData != null || adjustmentData != null) {
                resultTextureId = filterRenderer.applyLut(resultTextureId);
            }
        }
        // faceInfo is null whenever path 1 skipped detection, and the listener receives that null.
        beautifyEngine.notifyFaceDetected(faceInfo);
        if (frameCallback != null) {
            // The callback is copied and cleared before the readback, so it fires once even though
            // drawFrame runs every frame.
            final FrameCallback callback = frameCallback;
            frameCallback = null;
            if (pixelBuffer == null || pixelBuffer.capacity() < width * height * 4) {
                // RGBA uses 4 bytes per pixel, so a 1280x720 preview needs 3,686,400 bytes. The
                // buffer is allocated on the first capture and whenever the preview has grown, and
                // rewound for each reuse.
                pixelBuffer = ByteBuffer.allocate(width * height * 4);
            }
            // The buffer may be larger than this frame after the preview shrinks. Rewinding makes
            // the readback start at offset 0.
            pixelBuffer.rewind();
            if (useProcessedFrame) {
                final boolean hasFilter = filterData != null || adjustmentData != null;
                final CameraFilter filter = filterRenderer;
                final float sharpness = hdEnabled ? 0.15F : 0.0F;
                // 高清模式下对输出再做一次锐化
                if (filter.sharpenFilter != null && sharpness != 0.0F) {
                    // The target texture and framebuffer use index 0 when a LUT ran and index 1
                    // when none did.
                    final int outputTexture = hasFilter ? filter.frameTextures[0] : filter.frameTextures[1];
                    final int frameBuffer = hasFilter ? filter.frameBuffers[0] : filter.frameBuffers[1];
                    filter.sharpenFilter.intensity = sharpness;
                    filter.sharpenFilter.drawFrame(resultTextureId, filter.vertexBuffer, filter.texCoordBuffer, filter.width, filter.height, outputTexture, frameBuffer, null);
                    resultTextureId = outputTexture;
                }
                drawTexture(resultTextureId, height, width, pixelBuffer);
            } else {
                // Reads the raw camera texture, so no pass shows in the capture.
                drawTexture(textureId, height, width, pixelBuffer);
            }

            // Height is passed as the bitmap width, matching the swapped dimensions used
            // throughout drawFrame.
            final Bitmap bitmap = GlUtil.byteBufferToBitmap(pixelBuffer, height, width);
            // HD captures are stretched to exactly 1080x1920 whatever the preview aspect, without
            // bilinear filtering.
            callback.onFrameReady(hdEnabled ? Bitmap.createScaledBitmap(bitmap, 1080, 1920, false) : bitmap);
        }


        if (recordEnabled) {
            // Draws the frame to the offscreen surface, signals the encoder and swaps that
            // surface. It then restores the window surface so that later drawing targets the
            // window again.
            if (encodingFrame) {
                eglSurfaceController.makeCurrentOffscreen();
                drawTexture(resultTextureId, height, width, null);
                encoderHolder.encoder.onFrameAvailable();
                eglSurfaceController.swapBuffers();
                eglSurfaceController.makeCurrent();
            } else if (needsReleaseCurrent) {
                eglSurfaceController.makeCurrent();
                needsReleaseCurrent = false;
                Log.e("AVEncoder", " mEGL10.eglMakeCurrent()");
            }
        }
        return resultTextureId;
    }

    @Override
    public final void onSurfaceReleased() {
        Log.e("CameraEngine", "CameraPreview[StCameraPreview] surfaceDestroyed().");
        final FaceEffectEngine engine = beautifyEngine;
        // Both flags are cleared under the engine lock, the same lock onSurfaceCreated uses for
        // beautifyReady.
        synchronized (engine) {
            engine.stickerReady = false;
            engine.beautifyReady = false;
        }
        // The ids are deleted and nulled so that drawFrame allocates fresh textures on the next
        // processed frame.
        GlUtil.deleteTextures(engine.beautyTextureIds);
        engine.beautyTextureIds = null;
        GlUtil.deleteTextures(engine.stickerTextureIds);
        engine.stickerTextureIds = null;
    }


    /**
     * 保存一帧截图。
     */
    public static String saveFrame(String folder, final Bitmap bitmap) {
        File file = new File(folder);
        file.mkdirs();
        String bmpName = file.getAbsolutePath() + "/" + System.nanoTime() + ".jpg";
        Bitmap.CompressFormat mFormat = Bitmap.CompressFormat.JPEG;

        final long startTime = System.currentTimeMillis();

        BufferedOutputStream bufos = null;
        try {
            bufos = new BufferedOutputStream(new FileOutputStream(bmpName));

            if (mFormat == Bitmap.CompressFormat.JPEG) {
                bitmap.compress(mFormat, 90, bufos);
            } else if (mFormat == Bitmap.CompressFormat.PNG) {
                bitmap.compress(mFormat, 100, bufos);
            } else if (mFormat == Bitmap.CompressFormat.WEBP) {
                bitmap.compress(mFormat, 75, bufos);
            }

        } catch (FileNotFoundException e) {
            return "";
        } finally {
            if (bufos != null) {
                try {
                    bufos.close();
                } catch (IOException e) {
                }
            }
        }

        final long cost = System.currentTimeMillis() - startTime;


        new StringBuilder().append("saveFrame ").append(bmpName).append(" cost ").append(cost).append("ms.");
        return bmpName;
    }

    @Override
    public void onResume() {
        super.onResume();
        final OrientationSensor sensor = beautifyEngine.orientationSensor;
        // The listening flag makes repeated resumes register the accelerometer only once. The
        // shared static rotation is reset to Deg0 until the first reading arrives.
        if (!sensor.listening) {
            sensor.listening = true;
            OrientationSensor.currentRotation = OrientationSensor.Rotation.Deg0;
            sensor.sensorManager.registerListener(sensor.sensorListener, sensor.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        final OrientationSensor sensor = beautifyEngine.orientationSensor;
        // Unregisters only when registered, so a pause without a matching resume does nothing.
        if (sensor.listening) {
            sensor.listening = false;
            sensor.sensorManager.unregisterListener(sensor.sensorListener);
        }
    }

    /**
     * Read on every drawFrame, so a change takes effect on the next frame.
     */
    public void setRenderType(int renderType) {
        this.renderType = renderType;
    }

    public void setAdvancedBeautyEnabled(boolean advancedBeautyEnabled) {
        this.advancedBeautyEnabled = advancedBeautyEnabled;
    }

    public void setAdvancedBeautyParams(AdvancedBeautyParams advancedBeautyParams) {
        this.advancedBeautyParams = advancedBeautyParams;
    }

    // 设置当前使用的贴纸。
    public void setSticker(final String path) {
        // Unlike setBeautyParams, this call is not queued onto the GL thread but runs on the
        // caller's thread.
        beautifyEngine.loadSticker(path);
    }

    // 当前是否启用美颜。
    public void setBeautyEnabled(final boolean enabled) {
        beautifyEngine.beautifyEnabled = enabled;
    }

    // 设置美颜参数。
    public void setBeautyParams(final FaceEffectEngine.BeautyParams params) {
        // queueEvent runs the update on the GLSurfaceView render thread, the thread that created
        // the native instance in onSurfaceCreated.
        queueEvent(new Runnable() {

            @Override
            public final void run() {
                beautifyEngine.setBeautyParams(params);
            }
        });
    }

    // 设置人脸跟踪的事件回调。
    public void setHumanActionListener(final FaceEffectEngine.FaceDetectCallback listener) {
        beautifyEngine.detectListener = listener;
    }

    public void setHdEnabled(final boolean enabled) {
        hdEnabled = enabled;
    }


    public void setEffectless(boolean effectless) {
        this.effectless = effectless;
    }

    public FrameQueue getRecordTracker() {
        return recordTracker;
    }

    /**
     * Adds surface switching to the GLSurfaceView factories, so drawFrame can move between the
     * window and offscreen surfaces on the same context.
     */
    interface EglSurfaceController extends GLSurfaceView.EGLConfigChooser, GLSurfaceView.EGLContextFactory, GLSurfaceView.EGLWindowSurfaceFactory {

        void swapBuffers();

        void makeCurrent();

        void makeCurrentOffscreen();
    }

    /**
     * Captures the EGL API, display, config, context and window surface as GLSurfaceView creates
     * them. makeCurrent, makeCurrentOffscreen and swapBuffers rely on createContext and
     * createWindowSurface having run first.
     */
    static final class SimpleEglFactory implements EglSurfaceController {
        private int contextClientVersion;

        private EGLSurface offscreenSurface;

        private EGLDisplay eglDisplay;

        private EGLSurface windowSurface;

        private EGLContext eglContext;

        private EGLConfig eglConfig;

        private EGL10 eglApi;

        private int contextClientVersionKey;

        SimpleEglFactory() {
            contextClientVersion = 2;
            contextClientVersionKey = EGL14.EGL_CONTEXT_CLIENT_VERSION;
        }

        @Override
        public final EGLConfig chooseConfig(final EGL10 egl, final EGLDisplay display) {
            // setUpPreview installs a separate size-based chooser, so GLSurfaceView never calls
            // this method.
            throw new UnsupportedOperationException("SimpleEGLFactory doesn't support: chooseConfig");
        }

        @Override
        public final EGLContext createContext(final EGL10 egl, final EGLDisplay display, final EGLConfig config) {
            eglApi = egl;
            eglDisplay = display;
            eglConfig = config;
            // Requests an OpenGL ES 2 context. A null attribute list would be used only with a
            // version of 0.
            final int[] versionAttribs = {contextClientVersionKey, contextClientVersion, EGL10.EGL_NONE};
            int[] attribList;
            if (contextClientVersion == 0) {
                attribList = null;
            } else {
                attribList = versionAttribs;
            }
            eglContext = eglApi.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attribList);
            Log.e("OpenGLES", "createContext: " + eglContext);
            return eglContext;
        }

        @Override
        public final void destroyContext(final EGL10 egl, final EGLDisplay display, final EGLContext context) {
            Log.e("OpenGLES", "destroyContext: " + context);
            egl.eglDestroyContext(display, context);
        }

        @Override
        public final EGLSurface createWindowSurface(final EGL10 egl, final EGLDisplay display, final EGLConfig config, final Object nativeWindow) {
            // If surface creation throws, the error is logged and null is returned.
            try {
                windowSurface = egl.eglCreateWindowSurface(display, config, nativeWindow, new int[]{EGL10.EGL_NONE});
            } catch (IllegalArgumentException ex) {
                windowSurface = null;
                Log.e("OpenGLES", "eglCreateWindowSurface (native)", ex);
            }
            Log.e("OpenGLES", "createWindowSurface: " + windowSurface);
            return windowSurface;
        }

        @Override
        public final void destroySurface(final EGL10 egl, final EGLDisplay display, final EGLSurface surface) {
            Log.e("OpenGLES", "destroySurface: " + surface);
            egl.eglDestroySurface(display, surface);
        }

        @Override
        public final void makeCurrent() {
            // Rebinds the window surface captured in createWindowSurface, returning drawing to the
            // on-screen view.
            eglApi.eglMakeCurrent(eglDisplay, windowSurface, windowSurface, eglContext);
        }

        @Override
        public final void makeCurrentOffscreen() {
            eglApi.eglMakeCurrent(eglDisplay, offscreenSurface, offscreenSurface, eglContext);
        }

        @Override
        public final void swapBuffers() {
            // Presents the offscreen surface, not the window, which GLSurfaceView swaps itself
            // after each frame.
            eglApi.eglSwapBuffers(eglDisplay, offscreenSurface);
        }
    }
}
