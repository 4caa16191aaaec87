/*
 * Runs a GL camera filter chain. onSurfaceCreated builds a lookup-table/blend program, a beauty
 * program and a sharpen program from shader sources that are read from raw resources and
 * decrypted. onSurfaceChanged then allocates two offscreen framebuffers sized to the surface.
 * applyBeauty renders into the first framebuffer and applyLut into the second; each returns the
 * texture for the next stage, or the input texture when its stage is skipped. updateFilter queues
 * new LUT and blend images onto the GL thread, and onSurfaceDestroyed frees the textures,
 * framebuffers and programs.
 */
package com.belribex.moe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.sensetime.stmobile.model.STPoint;
import com.belribex.entity.AdjustmentData;
import com.belribex.entity.FilterData;
import com.belribex.moe.FilterIds.Filter;
import com.belribex.moe.FilterIdsCompat.CompatFilter;
import com.belribex.st.AdvancedBeautyParams;

import java.nio.FloatBuffer;

/**
 * Camera filter
 */
public final class CameraFilter implements GLThread.Renderer {
    /**
     * Null until onSurfaceCreated runs; every setter and update method checks for null, so calls
     * made before the surface exists are ignored.
     */
    LutBlendProgram lutFilter;
    /**
     * Texture names are created once in onSurfaceCreated and refilled in place by updateLutTexture
     * and updateBlendTexture, so the program's texture fields assigned at creation stay valid.
     */
    int lutTextureId;
    int blendTextureId;
    /**
     * Two slots: index 0 receives the beauty output and index 1 the LUT output, so chaining the
     * two passes never reads and writes the same texture. Null until onSurfaceChanged.
     */
    public int[] frameTextures;
    public int[] frameBuffers;
    /**
     * Surface size from onSurfaceChanged; it stays 0 before that, which updateBlendTexture uses to
     * decide whether to resize.
     */
    public int width;
    public int height;
    private BeautyProgram beautyFilter;
    public SharpenFilter sharpenFilter;
    private Context context;
    /**
     * Geometry shared by both draw passes, built once in the constructor.
     */
    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;

    /**
     * Only the geometry buffers are built here; shader programs, textures and framebuffers are
     * created later in the surface callbacks.
     */
    public CameraFilter(Context context) {
        this.context = context;
        vertexBuffer = GlUtil.createFloatBuffer(PreviewGeometry.VERTEX_COORDS);
        texCoordBuffer = GlUtil.createFloatBuffer(PreviewGeometry.TEXTURE_COORDS);
    }

    /**
     * Update filter effect
     */
    public final void updateFilter(GLSurfaceView surface, FilterData filterData, AdjustmentData adjustment) {
        // Texture uploads must happen on the GL thread, so the work is queued on the surface;
        // filterData and adjustment are captured as they are at the time of the call.
        surface.queueEvent(new Runnable() {
            @Override
            public final void run() {
                // Update filter
                if (filterData != null) {
                    updateLutTexture(filterData.getLutImage(), filterData.getLutIntensity());
                    updateBlendTexture(filterData.getBlendImage(), filterData.getBlendMode(), filterData.getBlendIntensity());
                } // No filter: disable lut and blend
                else {
                    // Zeroing both intensities makes applyLut skip its pass and return its input.
                    setLutIntensity(0.0f);
                    setBlendIntensity(0.0f);
                }
                // Default adjustment is created but not used
                if (adjustment == null) {
                    new AdjustmentData();
                }
            }
        });
        // Requested after queueing, so a new frame is drawn once the queued update has run.
        surface.requestRender();
    }

    /**
     * Turns the decrypted resource bytes into shader source using the platform default charset. If
     * decryptAes returns null, new String throws a NullPointerException here.
     */
    private String loadDecryptedString(int resId) {
        byte[] decrypted = decryptAes(GlUtil.readRawResource(context, resId));
        return new String(decrypted);
    }

    /**
     * Uses ECB mode with PKCS5 padding and no IV (null is passed). Any exception from AesUtil is
     * caught and reported as a null result.
     */
    private static byte[] decryptAes(byte[] encrypted) {
        try {
            String key = "AES_KEY_16_CHARS"; // 16 characters for AES-128
            return AesUtil.decrypt("AES", "ECB", "PKCS5Padding", key.getBytes(), null, encrypted);
        } catch (Exception e) {
            return null; // Decryption failure yields null
        }
    }

    /**
     * Writes straight into the program. applyLut skips its pass only when this value and the blend
     * intensity are both 0.
     */
    public final void setLutIntensity(float lutIntensity) {
        if (lutFilter != null) lutFilter.lutIntensity = lutIntensity;
    }

    public final void setBlendIntensity(float blendIntensity) {
        if (lutFilter != null) lutFilter.blendIntensity = blendIntensity;
    }

    @Override
    public final void onSurfaceCreated() {
        Log.e("CameraFilter", "CameraFilter onSurfaceCreated");

        // Create Lut filter
        String vertex = loadDecryptedString(CompatFilter.vertex);
        String lut_blend = loadDecryptedString(CompatFilter.lut_blend);
        lutFilter = new LutBlendProgram(vertex, lut_blend);
        lutTextureId = GlUtil.createTexture();
        // The texture names are bound to the program once here; later updates only re-upload
        // pixels into them.
        lutFilter.lutTexture = lutTextureId;
        // Create blend texture
        blendTextureId = GlUtil.createTexture();
        lutFilter.blendTexture = blendTextureId;

        // Create beauty filter
        String shader = loadDecryptedString(CompatFilter.shader);
        beautyFilter = new BeautyProgram(vertex, shader);

        // Create sharpen filter
        String sharpenVertex = loadDecryptedString(Filter.sharpenv);
        String sharpenFragment = loadDecryptedString(Filter.sharpenf);
        sharpenFilter = new SharpenFilter(sharpenVertex, sharpenFragment);
    }

    @Override
    public final void onSurfaceChanged(int width, int height) {
        Log.e("CameraFilter", "CameraFilter onSurfaceChanged(" + width + ", " + height + ").");
        this.width = width;
        this.height = height;

        // Create FrameBuffer
        frameTextures = new int[2];
        frameBuffers = new int[2];
        // Both framebuffers match the surface size. Each size change replaces the arrays with
        // newly created ones.
        GlUtil.createFramebuffers(frameTextures, frameBuffers, this.width, this.height);

        // Initialize filters
        beautyFilter.setResolution(this.width, this.height);
        if (sharpenFilter != null) sharpenFilter.setResolution(this.width, this.height);
    }

    @Override
    public final void onDrawFrame() {
    }

    /**
     * Null data only clears lutEnabled and leaves lutIntensity as it was, so applyLut still draws
     * if either intensity is nonzero. Unlike the blend image, the LUT bitmap is uploaded at its
     * own size.
     */
    private void updateLutTexture(byte[] data, float intensity) {
        if (lutFilter != null) {
            if (data == null) {
                lutFilter.lutEnabled = false;
            } else {
                final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                GlUtil.loadTexture(lutTextureId, bitmap, false);
                lutFilter.lutIntensity = intensity;
                lutFilter.lutEnabled = true;
            }
        }
    }

    /**
     * type is passed unchanged to setBlendMode, and ratio becomes the blend intensity. Null data
     * clears only blendEnabled.
     */
    private void updateBlendTexture(byte[] data, String type, float ratio) {
        if (lutFilter != null) {
            if (data == null) {
                lutFilter.blendEnabled = false;
            } else {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Blend images are scaled to the surface size only once onSurfaceChanged has set
                // width and height. Before that, width * height is 0 and the bitmap is uploaded at
                // its own size. For example, after a 1080x1920 surface change, any blend image is
                // resized to 1080x1920.
                Bitmap bmp = (width * height > 0) ? GlUtil.resizeBitmap(bitmap, width, height) : bitmap;
                GlUtil.loadTexture(blendTextureId, bmp, false);
                lutFilter.setBlendMode(type);
                lutFilter.blendIntensity = ratio;
                lutFilter.blendEnabled = true;
            }
        }
    }

    /**
     * Needs onSurfaceChanged to have run first, because frameTextures is null until then. Without
     * a beauty program the input comes back unchanged.
     */
    public final int applyBeauty(int inputTex, AdvancedBeautyParams parameters, STPoint[] points) {
        // Draw beauty
        if (beautyFilter != null) {
            // Smoothing and skin lightening are set on every call, whether or not face points are
            // given.
            beautyFilter.setDenoiseIntensity(parameters.getSmooth());
            beautyFilter.setLightenIntensity(context, parameters.getSkin());
            // With no points, only the flags change and no landmark is read.
            if (points == null) {
                // The two flags are always opposite: (false, true) without points and (true,
                // false) with them.
                beautyFilter.setFaceFlags(false, true);
            } else {
                beautyFilter.setFaceFlags(true, false);
                beautyFilter.setEyeParam(parameters.getEye());
                // Slim-face value is read but not passed on
                parameters.getSlimFace();
                // resetThinFace runs before the shape parameters are applied, so every call starts
                // from the same reset state before the reshape, jaw, brow, mouth and nose values
                // are set.
                beautyFilter.resetThinFace();
                beautyFilter.setReshapeFaceParam(parameters.getReshapeFace());
                beautyFilter.setJawParam(parameters.getJaw());
                beautyFilter.setBrowParam(parameters.getBrow());
                beautyFilter.setMouthParam(parameters.getMouth());
                beautyFilter.setNoseParam(parameters.getNose());
                // points must hold at least 95 entries, since index 94 is read. The 65 landmarks are
                // taken from selected indices, with gaps such as 1, 31, 37 and 38, so the order
                // here must match the shader's landmark slots.
                beautyFilter.setLandmark0(points[0].getX(), points[0].getY());
                beautyFilter.setLandmark1(points[2].getX(), points[2].getY());
                beautyFilter.setLandmark2(points[3].getX(), points[3].getY());
                beautyFilter.setLandmark3(points[4].getX(), points[4].getY());
                beautyFilter.setLandmark4(points[5].getX(), points[5].getY());
                beautyFilter.setLandmark5(points[6].getX(), points[6].getY());
                beautyFilter.setLandmark6(points[7].getX(), points[7].getY());
                beautyFilter.setLandmark7(points[8].getX(), points[8].getY());
                beautyFilter.setLandmark8(points[9].getX(), points[9].getY());
                beautyFilter.setLandmark9(points[10].getX(), points[10].getY());
                beautyFilter.setLandmark10(points[11].getX(), points[11].getY());
                beautyFilter.setLandmark11(points[12].getX(), points[12].getY());
                beautyFilter.setLandmark12(points[13].getX(), points[13].getY());
                beautyFilter.setLandmark13(points[14].getX(), points[14].getY());
                beautyFilter.setLandmark14(points[15].getX(), points[15].getY());
                beautyFilter.setLandmark15(points[16].getX(), points[16].getY());
                beautyFilter.setLandmark16(points[17].getX(), points[17].getY());
                beautyFilter.setLandmark17(points[18].getX(), points[18].getY());
                beautyFilter.setLandmark18(points[19].getX(), points[19].getY());
                beautyFilter.setLandmark19(points[20].getX(), points[20].getY());
                beautyFilter.setLandmark20(points[21].getX(), points[21].getY());
                beautyFilter.setLandmark21(points[22].getX(), points[22].getY());
                beautyFilter.setLandmark22(points[23].getX(), points[23].getY());
                beautyFilter.setLandmark23(points[24].getX(), points[24].getY());
                beautyFilter.setLandmark24(points[25].getX(), points[25].getY());
                beautyFilter.setLandmark25(points[26].getX(), points[26].getY());
                beautyFilter.setLandmark26(points[27].getX(), points[27].getY());
                beautyFilter.setLandmark27(points[28].getX(), points[28].getY());
                beautyFilter.setLandmark28(points[29].getX(), points[29].getY());
                beautyFilter.setLandmark29(points[30].getX(), points[30].getY());
                beautyFilter.setLandmark30(points[32].getX(), points[32].getY());
                beautyFilter.setLandmark31(points[33].getX(), points[33].getY());
                beautyFilter.setLandmark32(points[34].getX(), points[34].getY());
                beautyFilter.setLandmark33(points[35].getX(), points[35].getY());
                beautyFilter.setLandmark34(points[36].getX(), points[36].getY());
                beautyFilter.setLandmark35(points[39].getX(), points[39].getY());
                beautyFilter.setLandmark36(points[40].getX(), points[40].getY());
                beautyFilter.setLandmark37(points[41].getX(), points[41].getY());
                beautyFilter.setLandmark38(points[42].getX(), points[42].getY());
                beautyFilter.setLandmark39(points[43].getX(), points[43].getY());
                beautyFilter.setLandmark40(points[44].getX(), points[44].getY());
                beautyFilter.setLandmark41(points[45].getX(), points[45].getY());
                beautyFilter.setLandmark42(points[46].getX(), points[46].getY());
                beautyFilter.setLandmark43(points[48].getX(), points[48].getY());
                beautyFilter.setLandmark44(points[50].getX(), points[50].getY());
                beautyFilter.setLandmark45(points[52].getX(), points[52].getY());
                beautyFilter.setLandmark46(points[55].getX(), points[55].getY());
                beautyFilter.setLandmark47(points[61].getX(), points[61].getY());
                beautyFilter.setLandmark48(points[72].getX(), points[72].getY());
                beautyFilter.setLandmark49(points[73].getX(), points[73].getY());
                beautyFilter.setLandmark50(points[74].getX(), points[74].getY());
                beautyFilter.setLandmark51(points[75].getX(), points[75].getY());
                beautyFilter.setLandmark52(points[76].getX(), points[76].getY());
                beautyFilter.setLandmark53(points[77].getX(), points[77].getY());
                beautyFilter.setLandmark54(points[79].getX(), points[79].getY());
                beautyFilter.setLandmark55(points[80].getX(), points[80].getY());
                beautyFilter.setLandmark56(points[81].getX(), points[81].getY());
                beautyFilter.setLandmark57(points[82].getX(), points[82].getY());
                beautyFilter.setLandmark58(points[83].getX(), points[83].getY());
                beautyFilter.setLandmark59(points[84].getX(), points[84].getY());
                beautyFilter.setLandmark60(points[86].getX(), points[86].getY());
                beautyFilter.setLandmark61(points[87].getX(), points[87].getY());
                beautyFilter.setLandmark62(points[90].getX(), points[90].getY());
                beautyFilter.setLandmark63(points[93].getX(), points[93].getY());
                beautyFilter.setLandmark64(points[94].getX(), points[94].getY());
            }
            // Renders at the surface size into framebuffer 0 and returns its texture. For example,
            // applyLut(applyBeauty(cameraTex, p, pts)) reads slot 0 and writes slot 1.
            beautyFilter.draw(inputTex, vertexBuffer, texCoordBuffer, width, height, frameTextures[0], frameBuffers[0]);
            return frameTextures[0];
        } else {
            return inputTex;
        }
    }

    /**
     * Like applyBeauty, this relies on frameTextures from onSurfaceChanged.
     */
    public final int applyLut(int inputTex) {
        // Draw lut
        if (lutFilter != null && (lutFilter.lutIntensity != 0.0F || lutFilter.blendIntensity != 0.0F)) {
            // Runs when either intensity is nonzero; lutEnabled and blendEnabled are not checked
            // here. For example, lutIntensity 0.5 with blendIntensity 0 still draws into slot 1.
            lutFilter.drawFrame(inputTex, vertexBuffer, texCoordBuffer, width, height, frameTextures[1], frameBuffers[1], null);
            return frameTextures[1];
        } else {
            // Returning the input unchanged lets callers chain passes without checking whether
            // this pass ran.
            return inputTex;
        }
    }

    @Override
    public final void onSurfaceDestroyed() {
        Log.e("CameraFilter", "CameraFilter onSurfaceDestroyed");
        // Release lut and blend textures
        GlUtil.deleteTexture(lutTextureId);
        GlUtil.deleteTexture(blendTextureId);
        // Release frame buffers
        GlUtil.deleteFramebuffers(frameTextures, frameBuffers);
        // Release Lut filter
        if (lutFilter != null) lutFilter.release();
        // Release beauty filter
        if (beautyFilter != null) beautyFilter.release();
    }
}
