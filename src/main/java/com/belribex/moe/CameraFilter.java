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
    LutBlendProgram lutFilter;
    int lutTextureId;
    int blendTextureId;
    public int[] frameTextures;
    public int[] frameBuffers;
    public int width;
    public int height;
    private BeautyProgram beautyFilter;
    public SharpenFilter sharpenFilter;
    private Context context;
    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;

    public CameraFilter(Context context) {
        this.context = context;
        vertexBuffer = GlUtil.createFloatBuffer(PreviewGeometry.VERTEX_COORDS);
        texCoordBuffer = GlUtil.createFloatBuffer(PreviewGeometry.TEXTURE_COORDS);
    }

    /**
     * Update filter effect
     */
    public final void updateFilter(GLSurfaceView surface, FilterData foreground, AdjustmentData background) {
        // GL work must run on the render thread, so the update is queued there. GLSurfaceView runs
        // queued events before the next draw, so the render requested below already sees the new
        // textures.
        surface.queueEvent(new Runnable() {
            @Override
            public final void run() {
                // Update foreground filter
                if (foreground != null) {
                    updateLutTexture(foreground.getLutImage(), foreground.getLutIntensity());
                    updateBlendTexture(foreground.getBlendImage(), foreground.getBlendMode(), foreground.getBlendIntensity());
                } // No filter: disable lut and blend
                else {
                    setLutIntensity(0.0f);
                    setBlendIntensity(0.0f);
                }
                // Default adjustment is created but not used
                if (background == null) {
                    new AdjustmentData();
                }
            }
        });
        surface.requestRender();
    }

    private String loadDecryptedString(int resId) {
        byte[] decrypted = decryptAes(GlUtil.readRawResource(context, resId));
        // If decryptAes returns null, this constructor throws NullPointerException, so a failed
        // resource stops surface creation. The bytes are decoded with the platform default
        // charset.
        return new String(decrypted);
    }

    private static byte[] decryptAes(byte[] encrypted) {
        try {
            String key = "AES_KEY_16_CHARS"; // 16 characters for AES-128
            return AesUtil.decrypt("AES", "ECB", "PKCS5Padding", key.getBytes(), null, encrypted);
        } catch (Exception e) {
            // Any decryption error is reported only as a null result.
            return null; // Decryption failure yields null
        }
    }

    /**
     * This does nothing until onSurfaceCreated has built lutFilter.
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
        // These textures start without content. updateLutTexture and updateBlendTexture upload the
        // images later.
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
        GlUtil.createFramebuffers(frameTextures, frameBuffers, this.width, this.height);

        // Initialize filters
        beautyFilter.setResolution(this.width, this.height);
        if (sharpenFilter != null) sharpenFilter.setResolution(this.width, this.height);
    }

    @Override
    public final void onDrawFrame() {
    }

    /**
     * A null image only turns the LUT off and keeps the last intensity. The texture is left as it
     * was.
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
    public final int applyBeauty(int inputTex, AdvancedBeautyParams parameters, STPoint[] faces) {
        // Draw beauty
        if (beautyFilter != null) {
            beautyFilter.setDenoiseIntensity(parameters.getSmooth());
            beautyFilter.setLightenIntensity(context, parameters.getSkin());
            // With no faces, only the flags change and no landmark is read.
            if (faces == null) {
                beautyFilter.setFaceFlags(false, true);
            } else {
                beautyFilter.setFaceFlags(true, false);
                beautyFilter.setEyeParam(parameters.getEye());
                // Slim-face value is read but not passed on
                BeautyProgram beauty = beautyFilter;
                parameters.getSlimFace();
                beauty.resetThinFace();
                beautyFilter.setReshapeFaceParam(parameters.getReshapeFace());
                beautyFilter.setJawParam(parameters.getJaw());
                beautyFilter.setBrowParam(parameters.getBrow());
                beautyFilter.setMouthParam(parameters.getMouth());
                beautyFilter.setNoseParam(parameters.getNose());
                // faces must hold at least 95 points, since index 94 is read. The 65 landmarks are
                // taken from selected indices, with gaps such as 1, 31, 37 and 38, so the order
                // here must match the shader's landmark slots.
                beautyFilter.setLandmark0(faces[0].getX(), faces[0].getY());
                beautyFilter.setLandmark1(faces[2].getX(), faces[2].getY());
                beautyFilter.setLandmark2(faces[3].getX(), faces[3].getY());
                beautyFilter.setLandmark3(faces[4].getX(), faces[4].getY());
                beautyFilter.setLandmark4(faces[5].getX(), faces[5].getY());
                beautyFilter.setLandmark5(faces[6].getX(), faces[6].getY());
                beautyFilter.setLandmark6(faces[7].getX(), faces[7].getY());
                beautyFilter.setLandmark7(faces[8].getX(), faces[8].getY());
                beautyFilter.setLandmark8(faces[9].getX(), faces[9].getY());
                beautyFilter.setLandmark9(faces[10].getX(), faces[10].getY());
                beautyFilter.setLandmark10(faces[11].getX(), faces[11].getY());
                beautyFilter.setLandmark11(faces[12].getX(), faces[12].getY());
                beautyFilter.setLandmark12(faces[13].getX(), faces[13].getY());
                beautyFilter.setLandmark13(faces[14].getX(), faces[14].getY());
                beautyFilter.setLandmark14(faces[15].getX(), faces[15].getY());
                beautyFilter.setLandmark15(faces[16].getX(), faces[16].getY());
                beautyFilter.setLandmark16(faces[17].getX(), faces[17].getY());
                beautyFilter.setLandmark17(faces[18].getX(), faces[18].getY());
                beautyFilter.setLandmark18(faces[19].getX(), faces[19].getY());
                beautyFilter.setLandmark19(faces[20].getX(), faces[20].getY());
                beautyFilter.setLandmark20(faces[21].getX(), faces[21].getY());
                beautyFilter.setLandmark21(faces[22].getX(), faces[22].getY());
                beautyFilter.setLandmark22(faces[23].getX(), faces[23].getY());
                beautyFilter.setLandmark23(faces[24].getX(), faces[24].getY());
                beautyFilter.setLandmark24(faces[25].getX(), faces[25].getY());
                beautyFilter.setLandmark25(faces[26].getX(), faces[26].getY());
                beautyFilter.setLandmark26(faces[27].getX(), faces[27].getY());
                beautyFilter.setLandmark27(faces[28].getX(), faces[28].getY());
                beautyFilter.setLandmark28(faces[29].getX(), faces[29].getY());
                beautyFilter.setLandmark29(faces[30].getX(), faces[30].getY());
                beautyFilter.setLandmark30(faces[32].getX(), faces[32].getY());
                beautyFilter.setLandmark31(faces[33].getX(), faces[33].getY());
                beautyFilter.setLandmark32(faces[34].getX(), faces[34].getY());
                beautyFilter.setLandmark33(faces[35].getX(), faces[35].getY());
                beautyFilter.setLandmark34(faces[36].getX(), faces[36].getY());
                beautyFilter.setLandmark35(faces[39].getX(), faces[39].getY());
                beautyFilter.setLandmark36(faces[40].getX(), faces[40].getY());
                beautyFilter.setLandmark37(faces[41].getX(), faces[41].getY());
                beautyFilter.setLandmark38(faces[42].getX(), faces[42].getY());
                beautyFilter.setLandmark39(faces[43].getX(), faces[43].getY());
                beautyFilter.setLandmark40(faces[44].getX(), faces[44].getY());
                beautyFilter.setLandmark41(faces[45].getX(), faces[45].getY());
                beautyFilter.setLandmark42(faces[46].getX(), faces[46].getY());
                beautyFilter.setLandmark43(faces[48].getX(), faces[48].getY());
                beautyFilter.setLandmark44(faces[50].getX(), faces[50].getY());
                beautyFilter.setLandmark45(faces[52].getX(), faces[52].getY());
                beautyFilter.setLandmark46(faces[55].getX(), faces[55].getY());
                beautyFilter.setLandmark47(faces[61].getX(), faces[61].getY());
                beautyFilter.setLandmark48(faces[72].getX(), faces[72].getY());
                beautyFilter.setLandmark49(faces[73].getX(), faces[73].getY());
                beautyFilter.setLandmark50(faces[74].getX(), faces[74].getY());
                beautyFilter.setLandmark51(faces[75].getX(), faces[75].getY());
                beautyFilter.setLandmark52(faces[76].getX(), faces[76].getY());
                beautyFilter.setLandmark53(faces[77].getX(), faces[77].getY());
                beautyFilter.setLandmark54(faces[79].getX(), faces[79].getY());
                beautyFilter.setLandmark55(faces[80].getX(), faces[80].getY());
                beautyFilter.setLandmark56(faces[81].getX(), faces[81].getY());
                beautyFilter.setLandmark57(faces[82].getX(), faces[82].getY());
                beautyFilter.setLandmark58(faces[83].getX(), faces[83].getY());
                beautyFilter.setLandmark59(faces[84].getX(), faces[84].getY());
                beautyFilter.setLandmark60(faces[86].getX(), faces[86].getY());
                beautyFilter.setLandmark61(faces[87].getX(), faces[87].getY());
                beautyFilter.setLandmark62(faces[90].getX(), faces[90].getY());
                beautyFilter.setLandmark63(faces[93].getX(), faces[93].getY());
                beautyFilter.setLandmark64(faces[94].getX(), faces[94].getY());
            }
            // The beauty pass always draws into slot 0 and the LUT pass into slot 1, so chaining
            // one into the other never reads and writes the same buffer.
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
            lutFilter.drawFrame(inputTex, vertexBuffer, texCoordBuffer, width, height, frameTextures[1], frameBuffers[1], null);
            return frameTextures[1];
        } else {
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
