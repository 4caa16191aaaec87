/*
 * Runs one still image through a chain of OpenGL passes on a dedicated GLThread and shows the
 * result in a SurfaceView. The constructor connects the view's surface callbacks to the thread,
 * starts the thread and installs an ImageRenderer built from the bitmap. Public setters either
 * write renderer fields directly or, like applyFilterData, queue work onto the GL thread and then
 * request a render. Each frame, the renderer sends the source texture through optional sharpen,
 * LUT/blend and face-beauty passes into offscreen framebuffers. It then draws the last result to
 * the screen and can read it back into a Bitmap for a one-shot callback.
 */
package com.belribex.moe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sensetime.stmobile.model.STHumanAction;
import com.sensetime.stmobile.model.STMobile106;
import com.sensetime.stmobile.model.STPoint;
import com.belribex.entity.AdjustmentData;
import com.belribex.entity.FilterData;
import com.belribex.moe.FilterIds.Filter;
import com.belribex.moe.FilterIdsCompat.CompatFilter;
import com.belribex.st.AdvancedBeautyParams;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class StImageFilter {

    private Context context;

    /**
     * Owns the rendering thread; texture uploads and renderer changes that touch GL state are
     * queued onto it rather than run on the caller's thread.
     */
    public GLThread glThread;
    /**
     * Created in the constructor after the thread is prepared; the public methods below reach GL
     * state only through this object.
     */
    public ImageRenderer renderer;

    /**
     * Uploads a filter's LUT and blend images into the renderer's textures and applies
     * adjustments, all inside one queued event so GL calls run with the thread's context current.
     * The render request follows the queueing, so the next frame sees the new textures and
     * intensities.
     */
    public final void applyFilterData(final FilterData filterData, final AdjustmentData adjustment) {
        this.glThread.queueEvent(new Runnable() {
            @Override
            public final void run() {
                // A null filterData clears both intensities instead of touching textures, and
                // onDrawFrame then skips the LUT pass because it runs only when at least one
                // intensity is nonzero.
                if (filterData != null) {
                    ImageRenderer renderer = StImageFilter.this.renderer;
                    String key = filterData.getName() + "_lut";
                    byte[] image = filterData.getLutImage();
                    float intensity = filterData.getLutIntensity();
                    // Before onSurfaceCreated has built lutFilter, the LUT half of the filter data
                    // is dropped without any upload.
                    if (renderer.lutFilter != null) {
                        if (image == null) {
                            // With no LUT image, the LUT half is switched off but the texture
                            // keeps whatever was last loaded into it.
                            renderer.lutFilter.lutEnabled = false;
                        } else {
                            // A cached bitmap is used when the key is present; otherwise the raw
                            // bytes are decoded on every call.
                            Bitmap bitmap = StImageFilter.getCachedBitmap(key);
                            if (bitmap == null) {
                                bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                            }
                            // The LUT bitmap is uploaded at its own size; unlike the blend image
                            // below, it is not resized.
                            GlUtil.loadTexture(renderer.lutTexture, bitmap, false);
                            renderer.setLutIntensity(intensity);
                            renderer.lutFilter.lutEnabled = true;
                        }
                    }

                    renderer = StImageFilter.this.renderer;
                    key = filterData.getName() + "_blend";
                    image = filterData.getBlendImage();
                    String blendMode = filterData.getBlendMode();
                    intensity = filterData.getBlendIntensity();
                    if (renderer.lutFilter != null) {
                        if (image == null) {
                            // With no blend image, only the blend flag is cleared; the blend
                            // intensity keeps its previous value.
                            renderer.lutFilter.blendEnabled = false;
                        } else {
                            Bitmap bitmap = StImageFilter.getCachedBitmap(key);
                            if (bitmap == null) {
                                bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                                // Only freshly decoded blend images are scaled to the renderer's
                                // image size, so the blend texture lines up with the source
                                // texture; a cached bitmap is used at whatever size it has.
                                bitmap = GlUtil.resizeBitmap(bitmap, renderer.width, renderer.height);
                            }
                            GlUtil.loadTexture(renderer.blendTexture, bitmap, false);
                            // The blend mode is set only when an image is present, so a filter
                            // without a blend image leaves the previous mode in place.
                            renderer.lutFilter.setBlendMode(blendMode);
                            renderer.setBlendIntensity(intensity);
                            renderer.lutFilter.blendEnabled = true;
                        }
                    }
                } else {
                    StImageFilter.this.renderer.setLutIntensity(0);
                    StImageFilter.this.renderer.setBlendIntensity(0);
                }
                if (adjustment != null) {
                    StImageFilter.this.renderer.applyAdjustments(adjustment);
                } else {
                    // A missing adjustment still runs applyAdjustments with a default
                    // AdjustmentData, so sharpening is reset to whatever that default yields
                    // rather than kept.
                    StImageFilter.this.renderer.applyAdjustments(new AdjustmentData());
                }
            }
        });
        this.glThread.requestRender();
    }

    /**
     * Builds the thread and the renderer in a fixed order: the surface callback is registered
     * before the thread starts, and the renderer is created and set only after prepare. A null
     * SurfaceView is rejected, but only after the thread object has been created and reset.
     */
    public StImageFilter(Context context, SurfaceView surfaceView, Bitmap bitmap) {
        glThread = new GLThread();
        this.glThread.reset();
        if (surfaceView == null) {
            throw new IllegalArgumentException("render window is null.");
        }
        this.glThread.surfaceView = surfaceView;
        // Zeroes the stored surface size; the real size arrives later through
        // SurfaceCallback.surfaceChanged.
        this.glThread.surfaceWidth = 0;
        this.glThread.surfaceHeight = 0;
        // Reuses an existing callback if the thread already has one, so a single callback object
        // is attached to the holder.
        if (this.glThread.surfaceCallback == null) {
            this.glThread.surfaceCallback = new SurfaceCallback(this.glThread);
        }
        surfaceView.getHolder().addCallback(this.glThread.surfaceCallback);
        this.glThread.start();
        this.glThread.prepare();
        this.renderer = new ImageRenderer(context, bitmap);
        this.glThread.setRenderer(this.renderer);
        this.glThread.startRendering();
        this.context = context;
        if (bitmap != null) {
            String str = "StImageFilter: ";
            StringBuilder stringBuilder = new StringBuilder(str);
            stringBuilder.append(bitmap.getWidth());
            stringBuilder.append(" x ");
            stringBuilder.append(bitmap.getHeight());
        }
    }

    /**
     * Sets the flag without requesting a render, so the beauty pass starts on the next frame drawn
     * for another reason.
     */
    public final void enableFaceTracking() {
        this.renderer.faceTrackingEnabled = true;
    }

    /**
     * Replaces the whole parameter object; onDrawFrame reads it only when face tracking is on and
     * detection is not paused.
     */
    public final void setBeautyParams(AdvancedBeautyParams p) {
        this.renderer.beautyParams = p;
        this.glThread.requestRender();
    }

    /**
     * Synchronized because the cache is static and shared by every instance; a null key returns
     * null instead of reaching LruCache.get, which throws on a null key.
     */
    private static synchronized Bitmap getCachedBitmap(String key) {
        if (key != null) {
            return bitmapCache.get(key);
        }
        return null;
    }

    /**
     * With LruCache's default sizeOf, each entry counts as 1, so the limit of 6 caps the number of
     * bitmaps, not their byte size.
     */
    private static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(6);

    /**
     * Renderer driven by GLThread callbacks: onSurfaceCreated builds the programs and textures,
     * onSurfaceChanged sizes the framebuffers, onDrawFrame runs the passes, and onSurfaceDestroyed
     * frees GL objects. Fields other than the public flags are meant to be touched from those
     * callbacks or from events queued on the same thread.
     */
    public static final class ImageRenderer implements GLThread.Renderer {

        private BeautyProgram beautyFilter;

        /**
         * GL texture name created in onSurfaceCreated, handed to lutFilter there and filled by
         * applyFilterData.
         */
        int blendTexture;

        private Context context;

        /**
         * One-shot request: onDrawFrame clears it before calling it, so a callback set from inside
         * onBitmapReady waits for the next frame.
         */
        public BitmapCallback pendingCallback;

        private SharpenFilter sharpenFilter;

        public boolean faceDetectPaused;

        boolean faceTrackingEnabled;

        /**
         * Null until onSurfaceCreated runs; the intensity setters and applyFilterData check for
         * that and do nothing before it exists.
         */
        LutBlendProgram lutFilter;

        int lutTexture;

        /**
         * Taken from the source bitmap, not the surface; the viewport, framebuffers, blend resize
         * and readback all use this size.
         */
        int height;

        private ShaderProgram outputFilter;

        int width;

        /**
         * Four offscreen targets, one per stage: 0 sharpen, 1 LUT/blend, 2 beauty, 3 readback;
         * allocated in onSurfaceChanged, so onDrawFrame needs that call first.
         */
        private int[] frameTextures;

        private int[] frameBuffers;

        private Bitmap sourceBitmap;

        /**
         * Created on the first readback and then reused, since the image size never changes after
         * construction.
         */
        private ByteBuffer readBuffer;

        private int sourceTexture;

        public boolean sharpenEnabled;

        AdvancedBeautyParams beautyParams;

        private STHumanAction humanAction;

        public FaceEffectEngine stDetector;

        private FloatBuffer vertexBuffer;

        private FloatBuffer textureBuffer;

        /**
         * Flipped texture coordinates used only for the on-screen draw; the readback draw uses
         * textureBuffer instead.
         */
        private FloatBuffer outputTextureBuffer;

        /**
         * Stores the bitmap and takes its size at once, so the bitmap must be non-null; the
         * texture upload itself waits for onSurfaceCreated on the GL thread.
         */
        public ImageRenderer(Context context, Bitmap bitmap) {
            this.context = context;
            this.sourceBitmap = bitmap;
            this.vertexBuffer = GlUtil.createFloatBuffer(PreviewGeometry.VERTEX_COORDS);
            this.textureBuffer = GlUtil.createFloatBuffer(PreviewGeometry.TEXTURE_COORDS);
            this.outputTextureBuffer = GlUtil.createFloatBuffer(PreviewGeometry.FLIPPED_TEXTURE_COORDS);
            this.stDetector = new FaceEffectEngine(context, false);
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
        }

        public final void setLutIntensity(float intensity) {
            if (this.lutFilter != null) {
                this.lutFilter.lutIntensity = intensity;
            }
        }

        public final void setBlendIntensity(float intensity) {
            if (this.lutFilter != null) {
                this.lutFilter.blendIntensity = intensity;
            }
        }

        /**
         * Maps a [-100, 100] sharpen value onto the filter's intensity; for example 50 becomes
         * 0.5, and 150 is clamped to 100 and becomes 1.0.
         */
        public final void applyAdjustments(AdjustmentData adjustment) {
            // Without a sharpen program, which exists only after onSurfaceCreated, the adjustment
            // is ignored.
            if (this.sharpenFilter != null) {
                float sharpenIntensity = adjustment.getSharpenIntensity();
                float intensity = 0.0f;
                if (sharpenIntensity != 0.0f) {
                    if (sharpenIntensity < -100.0f) {
                        sharpenIntensity = -100.0f;
                    } else if (sharpenIntensity > 100.0f) {
                        sharpenIntensity = 100.0f;
                    }
                    // Map [-100, 100] onto the sharpen range; negative values give no sharpening.
                    if (sharpenIntensity >= 0.0f) {
                        intensity = 0.0f + sharpenIntensity * 1.0f / 100.0f;
                    } else {
                        intensity = 0.0f + sharpenIntensity * 0.0f / 100.0f;
                    }
                }
                // Also written when the input is exactly 0, which resets any earlier sharpening to
                // 0.
                this.sharpenFilter.intensity = intensity;
            }
        }

        /**
         * Reads a raw resource and decrypts it before building the shader text with the platform
         * default charset.
         */
        private String loadShaderSource(int resId) {
            byte[] data = GlUtil.readRawResource(this.context, resId);
            data = decryptAes(data);
            return new String(data);
        }

        // Shader sources are stored encrypted; returns null if decryption fails.
        private static byte[] decryptAes(byte[] data) {
            // Decrypts with AES in ECB mode and PKCS5 padding; any failure is caught and turned
            // into null.
            try {
                return AesUtil.decrypt("AES", "ECB", "PKCS5Padding", "AES_KEY_16_BYTES".getBytes(), null, data);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Compiles all programs and creates textures while the GL context is current. The LUT
         * program and the beauty program share one vertex shader; the sharpen program has its own.
         */
        @Override
        public final void onSurfaceCreated() {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            String vertex = loadShaderSource(Filter.vertex);
            this.sourceTexture = GlUtil.createTexture();
            // Uploads the source bitmap once; every frame starts from this texture, so a new image
            // needs a new renderer.
            GlUtil.loadTexture(this.sourceTexture, this.sourceBitmap, false);
            String fragment = loadShaderSource(Filter.lut_blend);
            this.lutFilter = new LutBlendProgram(vertex, fragment);
            // The LUT and blend textures start empty and are shared with lutFilter by name, so
            // later uploads in applyFilterData reach the program without rebinding.
            this.lutTexture = GlUtil.createTexture();
            this.lutFilter.lutTexture = this.lutTexture;
            this.blendTexture = GlUtil.createTexture();
            this.lutFilter.blendTexture = this.blendTexture;
            String vertexShader = loadShaderSource(Filter.sharpenv);
            fragment = loadShaderSource(Filter.sharpenf);
            this.sharpenFilter = new SharpenFilter(vertexShader, fragment);
            fragment = loadShaderSource(CompatFilter.shader);
            this.beautyFilter = new BeautyProgram(vertex, fragment);
            this.outputFilter = new ShaderProgram(true);
        }

        /**
         * The incoming surface size is not used; the viewport and framebuffers follow the image
         * size instead. A surface larger than the image therefore shows the image only in the
         * viewport's corner region.
         */
        @Override
        public final void onSurfaceChanged(int width, int height) {
            new StringBuilder("onSurfaceChanged: ").append(width).append(" x ").append(height).append(", ").append(this.width).append(" x ").append(this.height);
            GLES20.glViewport(0, 0, this.width, this.height);
            this.frameTextures = new int[4];
            this.frameBuffers = new int[4];
            // Allocates all four stage textures and framebuffers at image size each time the
            // surface changes.
            GlUtil.createFramebuffers(this.frameTextures, this.frameBuffers, this.width, this.height);
            if (this.sharpenFilter != null) {
                this.sharpenFilter.setResolution(this.width, this.height);
            }
            if (this.beautyFilter != null) {
                this.beautyFilter.setResolution(this.width, this.height);
            }
        }

        /**
         * Chains optional passes by handing each stage's output texture to the next; a skipped
         * stage leaves currentTexture unchanged. For example, with sharpening off and a LUT set,
         * the LUT pass reads sourceTexture and writes frameTextures[1].
         */
        @Override
        public final void onDrawFrame() {
            if (this.sourceBitmap == null) {
                Log.e("GPUImage", "mSrcBitmap null");
            } else {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                int currentTexture = this.sourceTexture;
                if (this.sharpenFilter != null && this.sharpenEnabled) {
                    // Forces a fixed intensity on this path, replacing any value that
                    // applyAdjustments stored.
                    this.sharpenFilter.intensity = 0.15f;
                    this.sharpenFilter.drawFrame(currentTexture, this.vertexBuffer, this.textureBuffer, this.width, this.height, this.frameTextures[0], this.frameBuffers[0], null);
                    currentTexture = this.frameTextures[0];
                }
                // The LUT pass runs only if at least one intensity is nonzero; the enable flags
                // set in applyFilterData are not checked here.
                if (this.lutFilter != null && (this.lutFilter.lutIntensity != 0.0f || this.lutFilter.blendIntensity != 0.0f)) {
                    this.lutFilter.drawFrame(currentTexture, this.vertexBuffer, this.textureBuffer, this.width, this.height, this.frameTextures[1], this.frameBuffers[1], null);
                    currentTexture = this.frameTextures[1];
                }
                // The beauty pass needs parameters, tracking turned on and detection not paused;
                // otherwise the frame goes straight to output.
                if (this.beautyParams != null && this.faceTrackingEnabled && !this.faceDetectPaused) {
                    // Face detection runs once per source image and is then reused.
                    if (this.humanAction == null) {
                        this.humanAction = this.stDetector.humanActionNative.humanActionDetect(FaceEffectEngine.bitmapToBgrBytes(this.sourceBitmap), 5, 101177407L, 0, this.width, this.height);
                    }
                    // Only the first detected face is used; no faces, or a null array, leaves
                    // array106 null.
                    STMobile106[] face106Array = this.humanAction.getMobileFaces();
                    STPoint[] array106 = null;
                    if (face106Array != null && face106Array.length != 0) {
                        array106 = face106Array[0].getPoints_array();
                    }
                    AdvancedBeautyParams beautyParams = this.beautyParams;
                    if (this.beautyFilter != null) {
                        // Smoothing and skin lightening are applied whether or not a face was
                        // found.
                        this.beautyFilter.setDenoiseIntensity(beautyParams.getSmooth());
                        this.beautyFilter.setLightenIntensity(this.context, beautyParams.getSkin());
                        if (array106 == null) {
                            // No face: sets the opposite flag pair and skips every shape parameter
                            // and landmark, so only the two settings above affect this pass.
                            this.beautyFilter.setFaceFlags(false, true);
                        } else {
                            this.beautyFilter.setFaceFlags(true, false);
                            this.beautyFilter.setEyeParam(beautyParams.getEye());
                            beautyParams.getSlimFace();
                            // Thin-face settings are reset each frame before the other shape
                            // parameters are applied.
                            this.beautyFilter.resetThinFace();
                            this.beautyFilter.setReshapeFaceParam(beautyParams.getReshapeFace());
                            this.beautyFilter.setJawParam(beautyParams.getJaw());
                            this.beautyFilter.setBrowParam(beautyParams.getBrow());
                            this.beautyFilter.setMouthParam(beautyParams.getMouth());
                            this.beautyFilter.setNoseParam(beautyParams.getNose());
                            // Passes 65 points picked from the first face's landmark array into
                            // the beauty program; indices skip some points (1, 31, 37, 38 and
                            // others). The highest index read is 94, so the array must hold at
                            // least 95 points.
                            this.beautyFilter.setLandmark0(array106[0].getX(), array106[0].getY());
                            this.beautyFilter.setLandmark1(array106[2].getX(), array106[2].getY());
                            this.beautyFilter.setLandmark2(array106[3].getX(), array106[3].getY());
                            this.beautyFilter.setLandmark3(array106[4].getX(), array106[4].getY());
                            this.beautyFilter.setLandmark4(array106[5].getX(), array106[5].getY());
                            this.beautyFilter.setLandmark5(array106[6].getX(), array106[6].getY());
                            this.beautyFilter.setLandmark6(array106[7].getX(), array106[7].getY());
                            this.beautyFilter.setLandmark7(array106[8].getX(), array106[8].getY());
                            this.beautyFilter.setLandmark8(array106[9].getX(), array106[9].getY());
                            this.beautyFilter.setLandmark9(array106[10].getX(), array106[10].getY());
                            this.beautyFilter.setLandmark10(array106[11].getX(), array106[11].getY());
                            this.beautyFilter.setLandmark11(array106[12].getX(), array106[12].getY());
                            this.beautyFilter.setLandmark12(array106[13].getX(), array106[13].getY());
                            this.beautyFilter.setLandmark13(array106[14].getX(), array106[14].getY());
                            this.beautyFilter.setLandmark14(array106[15].getX(), array106[15].getY());
                            this.beautyFilter.setLandmark15(array106[16].getX(), array106[16].getY());
                            this.beautyFilter.setLandmark16(array106[17].getX(), array106[17].getY());
                            this.beautyFilter.setLandmark17(array106[18].getX(), array106[18].getY());
                            this.beautyFilter.setLandmark18(array106[19].getX(), array106[19].getY());
                            this.beautyFilter.setLandmark19(array106[20].getX(), array106[20].getY());
                            this.beautyFilter.setLandmark20(array106[21].getX(), array106[21].getY());
                            this.beautyFilter.setLandmark21(array106[22].getX(), array106[22].getY());
                            this.beautyFilter.setLandmark22(array106[23].getX(), array106[23].getY());
                            this.beautyFilter.setLandmark23(array106[24].getX(), array106[24].getY());
                            this.beautyFilter.setLandmark24(array106[25].getX(), array106[25].getY());
                            this.beautyFilter.setLandmark25(array106[26].getX(), array106[26].getY());
                            this.beautyFilter.setLandmark26(array106[27].getX(), array106[27].getY());
                            this.beautyFilter.setLandmark27(array106[28].getX(), array106[28].getY());
                            this.beautyFilter.setLandmark28(array106[29].getX(), array106[29].getY());
                            this.beautyFilter.setLandmark29(array106[30].getX(), array106[30].getY());
                            this.beautyFilter.setLandmark30(array106[32].getX(), array106[32].getY());
                            this.beautyFilter.setLandmark31(array106[33].getX(), array106[33].getY());
                            this.beautyFilter.setLandmark32(array106[34].getX(), array106[34].getY());
                            this.beautyFilter.setLandmark33(array106[35].getX(), array106[35].getY());
                            this.beautyFilter.setLandmark34(array106[36].getX(), array106[36].getY());
                            this.beautyFilter.setLandmark35(array106[39].getX(), array106[39].getY());
                            this.beautyFilter.setLandmark36(array106[40].getX(), array106[40].getY());
                            this.beautyFilter.setLandmark37(array106[41].getX(), array106[41].getY());
                            this.beautyFilter.setLandmark38(array106[42].getX(), array106[42].getY());
                            this.beautyFilter.setLandmark39(array106[43].getX(), array106[43].getY());
                            this.beautyFilter.setLandmark40(array106[44].getX(), array106[44].getY());
                            this.beautyFilter.setLandmark41(array106[45].getX(), array106[45].getY());
                            this.beautyFilter.setLandmark42(array106[46].getX(), array106[46].getY());
                            this.beautyFilter.setLandmark43(array106[48].getX(), array106[48].getY());
                            this.beautyFilter.setLandmark44(array106[50].getX(), array106[50].getY());
                            this.beautyFilter.setLandmark45(array106[52].getX(), array106[52].getY());
                            this.beautyFilter.setLandmark46(array106[55].getX(), array106[55].getY());
                            this.beautyFilter.setLandmark47(array106[61].getX(), array106[61].getY());
                            this.beautyFilter.setLandmark48(array106[72].getX(), array106[72].getY());
                            this.beautyFilter.setLandmark49(array106[73].getX(), array106[73].getY());
                            this.beautyFilter.setLandmark50(array106[74].getX(), array106[74].getY());
                            this.beautyFilter.setLandmark51(array106[75].getX(), array106[75].getY());
                            this.beautyFilter.setLandmark52(array106[76].getX(), array106[76].getY());
                            this.beautyFilter.setLandmark53(array106[77].getX(), array106[77].getY());
                            this.beautyFilter.setLandmark54(array106[79].getX(), array106[79].getY());
                            this.beautyFilter.setLandmark55(array106[80].getX(), array106[80].getY());
                            this.beautyFilter.setLandmark56(array106[81].getX(), array106[81].getY());
                            this.beautyFilter.setLandmark57(array106[82].getX(), array106[82].getY());
                            this.beautyFilter.setLandmark58(array106[83].getX(), array106[83].getY());
                            this.beautyFilter.setLandmark59(array106[84].getX(), array106[84].getY());
                            this.beautyFilter.setLandmark60(array106[86].getX(), array106[86].getY());
                            this.beautyFilter.setLandmark61(array106[87].getX(), array106[87].getY());
                            this.beautyFilter.setLandmark62(array106[90].getX(), array106[90].getY());
                            this.beautyFilter.setLandmark63(array106[93].getX(), array106[93].getY());
                            this.beautyFilter.setLandmark64(array106[94].getX(), array106[94].getY());
                        }
                        // Writes into the third framebuffer so the output pass below reads the
                        // beauty result.
                        this.beautyFilter.draw(currentTexture, this.vertexBuffer, this.textureBuffer, this.width, this.height, this.frameTextures[2], this.frameBuffers[2]);
                        currentTexture = this.frameTextures[2];
                    }
                }
                // Draws to the screen with -1 in place of a target texture and framebuffer, using
                // the flipped texture coordinates.
                this.outputFilter.draw(currentTexture, this.vertexBuffer, this.outputTextureBuffer, this.width, this.height, -1, -1, null, null, null);
                // Called every frame; humanAction stays null until the beauty path has run
                // detection once.
                this.stDetector.notifyFaceDetected(this.humanAction);
                if (this.pendingCallback != null) {
                    BitmapCallback bitmapCallback = this.pendingCallback;
                    this.pendingCallback = null;
                    if (this.readBuffer == null) {
                        // Four bytes per pixel; a 1080 x 1440 image needs 6,220,800 bytes.
                        this.readBuffer = ByteBuffer.allocate((this.width * this.height) * 4);
                    }
                    ((Buffer) this.readBuffer).rewind();
                    // Draws the final texture again into the fourth framebuffer with unflipped
                    // coordinates and reads it into readBuffer, then converts that to a Bitmap.
                    // The callback runs on the GL thread inside onDrawFrame.
                    this.outputFilter.draw(currentTexture, this.vertexBuffer, this.textureBuffer, this.width, this.height, this.frameTextures[3], this.frameBuffers[3], this.readBuffer, null, null);
                    bitmapCallback.onBitmapReady(GlUtil.byteBufferToBitmap(this.readBuffer, this.width, this.height));
                }
            }
        }

        /**
         * Frees the source texture and all four framebuffers; the LUT and blend textures are
         * deleted only if lutFilter was built, since they are created together.
         */
        @Override
        public final void onSurfaceDestroyed() {
            GlUtil.deleteTexture(this.sourceTexture);
            GlUtil.deleteFramebuffers(this.frameTextures, this.frameBuffers);
            if (this.lutFilter != null) {
                GlUtil.deleteTexture(this.lutTexture);
                GlUtil.deleteTexture(this.blendTexture);
                this.lutFilter.release();
            }
            if (this.outputFilter != null) {
                this.outputFilter.release();
            }
            if (this.beautyFilter != null) {
                this.beautyFilter.release();
            }
        }
    }

    /**
     * Receives the rendered image after a frame that found pendingCallback set.
     */
    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    /**
     * Hands the SurfaceView's surface and its size to the GL thread.
     */
    static final class SurfaceCallback implements SurfaceHolder.Callback {
        private final GLThread glThread;

        SurfaceCallback(GLThread glThread) {
            this.glThread = glThread;
        }

        /**
         * Passes the holder to the GL thread, which can then attach to the new surface.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            this.glThread.onWindowCreated(holder);
        }

        /**
         * Forwards only the new size; the pixel format is ignored.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.glThread.onWindowChanged(width, height);
        }

        /**
         * Tells the GL thread the surface is going away; GL cleanup happens in the renderer's
         * onSurfaceDestroyed.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            this.glThread.onWindowDestroyed();
        }
    }
}
