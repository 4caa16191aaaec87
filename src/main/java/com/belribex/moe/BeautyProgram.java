/*
 * Holds one GLES2 program that applies skin denoise, lightening and landmark-driven face reshaping
 * to an input texture in a single full-quad pass. The constructor builds the program through
 * GlUtil and caches every attribute and uniform location once. The setters turn caller input into
 * stored fields: they scale effect strengths, divide landmark pixel coordinates by the stored
 * resolution, and load the lighten lookup texture on first use. draw reads all of that state,
 * uploads it as uniforms, binds the input on unit 0 and the lighten texture on unit 1, then
 * renders four vertices as a triangle strip and resets the attribute arrays, unit 0, the
 * framebuffer and the program. setResolution must come before the landmark setters, and every call
 * that touches GL, from construction to release, needs the same GL context current.
 */
package com.belribex.moe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * Draws one frame through a face-beautify shader. Setters only store values on the Java side, and
 * draw uploads them all as uniforms in a single pass. All state lives in fields, so set
 * resolution, flags, parameters and landmarks before each draw call.
 */
public final class BeautyProgram {
    /**
     * Effect strengths after each setter's scaling, which draw uploads unchanged. The matching
     * enabled flag below is true exactly when the value is non-zero, so a disabled effect always
     * sends a 0 value with it.
     */
    private float           eyeParam;
    private float           thinFaceParam;
    private float           reshapeFaceParam;
    private float           jawParam;
    private float           browParam;
    private float           mouthParam;
    private float           noseParam;
    private float           denoiseIntensity;
    private float           lightenIntensity;
    /**
     * Set once the lookup texture has been uploaded and never cleared, not even by release, so
     * setLightenIntensity creates at most one loaded texture per instance.
     */
    private boolean         lightenLoaded;
    /**
     * Set by release. draw checks it before any GL call and throws; the setters do not check it
     * and keep storing values.
     */
    private boolean         released;
    private boolean         eyeEnabled;
    private boolean         thinFaceEnabled;
    private boolean         reshapeFaceEnabled;
    private boolean         jawEnabled;
    private boolean         browEnabled;
    private boolean         mouthEnabled;
    private boolean         noseEnabled;
    private boolean         denoiseEnabled;
    private boolean         lightenEnabled;
    /**
     * Both face flags come from setFaceFlags and reach face_detected and ignore_face. draw uploads
     * the landmarks whatever these flags say, so stale landmarks from an earlier frame still reach
     * the shader when no face is found.
     */
    private boolean         faceDetected;
    private boolean         ignoreFace;
    /**
     * Stays 0 until the first non-zero lighten intensity. Until then draw binds texture 0 to unit
     * 1.
     */
    private int             lightenTexture;
    /**
     * Program handle from GlUtil.createProgram. Every draw activates it and release deletes it; it
     * is final, so a released instance cannot be reused.
     */
    private final int       program;
    /**
     * Fixed to GL_TEXTURE_2D, so the input texture and the lighten texture are both bound as plain
     * 2D textures.
     */
    private final int       textureTarget;
    /**
     * Attribute locations for positions and texture coordinates. Each draw feeds both from
     * client-side FloatBuffers holding 2 floats per vertex.
     */
    private final int       positionAttr;
    private final int       texCoordAttr;
    private final int       inputTextureLoc;
    private final int       faceDetectedLoc;
    private final int       ignoreFaceLoc;
    private final int       enableDenoiseLoc;
    private final int       denoiseIntensityLoc;
    private final int       enableLightenLoc;
    private final int       lightenIntensityLoc;
    private final int       inputTexture2Loc;
    private final int       enableEyeLoc;
    private final int       eyeParamLoc;
    private final int       enableThinFaceLoc;
    private final int       thinFaceParamLoc;
    private final int       enableReshapeFaceLoc;
    private final int       reshapeFaceParamLoc;
    private final int       enableJawLoc;
    private final int       jawParamLoc;
    private final int       enableBrowLoc;
    private final int       browParamLoc;
    private final int       enableMouthLoc;
    private final int       mouthParamLoc;
    private final int       enableNoseLoc;
    private final int       noseParamLoc;
    /**
     * Each location is named after a shader uniform "locationN". After 0, N is the shader's own
     * numbering and differs from the landmark field index, so draw is the one place that pairs
     * fields with uniforms.
     */
    private final int       landmarkLoc0;
    private final int       landmarkLoc2;
    private final int       landmarkLoc3;
    private final int       landmarkLoc4;
    private final int       landmarkLoc5;
    private final int       landmarkLoc6;
    private final int       landmarkLoc7;
    private final int       landmarkLoc8;
    private final int       landmarkLoc9;
    private final int       landmarkLoc10;
    private final int       landmarkLoc11;
    private final int       landmarkLoc12;
    private final int       landmarkLoc13;
    private final int       landmarkLoc14;
    private final int       landmarkLoc15;
    private final int       landmarkLoc16;
    private final int       landmarkLoc17;
    private final int       landmarkLoc18;
    private final int       landmarkLoc19;
    private final int       landmarkLoc20;
    private final int       landmarkLoc21;
    private final int       landmarkLoc22;
    private final int       landmarkLoc23;
    private final int       landmarkLoc24;
    private final int       landmarkLoc25;
    private final int       landmarkLoc26;
    private final int       landmarkLoc27;
    private final int       landmarkLoc28;
    private final int       landmarkLoc29;
    private final int       landmarkLoc30;
    private final int       landmarkLoc32;
    private final int       landmarkLoc34;
    private final int       landmarkLoc35;
    private final int       landmarkLoc40;
    private final int       landmarkLoc41;
    private final int       landmarkLoc43;
    private final int       landmarkLoc46;
    private final int       landmarkLoc48;
    private final int       landmarkLoc50;
    private final int       landmarkLoc52;
    private final int       landmarkLoc55;
    private final int       landmarkLoc74;
    private final int       landmarkLoc77;
    private final int       landmarkLoc80;
    private final int       landmarkLoc81;
    private final int       landmarkLoc82;
    private final int       landmarkLoc83;
    private final int       landmarkLoc84;
    private final int       landmarkLoc86;
    private final int       landmarkLoc87;
    private final int       landmarkLoc90;
    private final int       landmarkLoc93;
    private final int       landmarkLoc94;
    private final int       resolutionLoc;
    /**
     * Width and height in pixels, starting at 0 and 0. A landmark set before setResolution is
     * divided by 0, which in Java float math gives an infinite value, or NaN for a 0 coordinate,
     * rather than an exception.
     */
    private float[]         resolution = new float[2];

    /**
     * Each landmark is stored as {x / width, y / height}, so it lies in 0..1 when the pixel input
     * is inside the frame. Each starts at (0, 0) and keeps its last value until it is set again.
     */
    private float[]         landmark0  = new float[2];
    private float[]         landmark1  = new float[2];
    private float[]         landmark2  = new float[2];
    private float[]         landmark3  = new float[2];
    private float[]         landmark4  = new float[2];
    private float[]         landmark5  = new float[2];
    private float[]         landmark6  = new float[2];
    private float[]         landmark7  = new float[2];
    private float[]         landmark8  = new float[2];
    private float[]         landmark9  = new float[2];
    private float[]         landmark10 = new float[2];
    private float[]         landmark11 = new float[2];
    private float[]         landmark12 = new float[2];
    private float[]         landmark13 = new float[2];
    private float[]         landmark14 = new float[2];
    private float[]         landmark15 = new float[2];
    private float[]         landmark16 = new float[2];
    private float[]         landmark17 = new float[2];
    private float[]         landmark18 = new float[2];
    private float[]         landmark19 = new float[2];
    private float[]         landmark20 = new float[2];
    private float[]         landmark21 = new float[2];
    private float[]         landmark22 = new float[2];
    private float[]         landmark23 = new float[2];
    private float[]         landmark24 = new float[2];
    private float[]         landmark25 = new float[2];
    private float[]         landmark26 = new float[2];
    private float[]         landmark27 = new float[2];
    private float[]         landmark28 = new float[2];
    private float[]         landmark29 = new float[2];
    private float[]         landmark30 = new float[2];
    private float[]         landmark31 = new float[2];
    private float[]         landmark32 = new float[2];
    private float[]         landmark33 = new float[2];
    private float[]         landmark34 = new float[2];
    private float[]         landmark35 = new float[2];
    private float[]         landmark36 = new float[2];
    private float[]         landmark37 = new float[2];
    private float[]         landmark38 = new float[2];
    private float[]         landmark39 = new float[2];
    private float[]         landmark40 = new float[2];
    private float[]         landmark41 = new float[2];
    private float[]         landmark42 = new float[2];
    private float[]         landmark43 = new float[2];
    private float[]         landmark44 = new float[2];
    private float[]         landmark45 = new float[2];
    private float[]         landmark46 = new float[2];
    private float[]         landmark47 = new float[2];
    private float[]         landmark48 = new float[2];
    private float[]         landmark49 = new float[2];
    private float[]         landmark50 = new float[2];
    private float[]         landmark51 = new float[2];
    private float[]         landmark52 = new float[2];
    private float[]         landmark53 = new float[2];
    private float[]         landmark54 = new float[2];
    private float[]         landmark55 = new float[2];
    private float[]         landmark56 = new float[2];
    private float[]         landmark57 = new float[2];
    private float[]         landmark58 = new float[2];
    private float[]         landmark59 = new float[2];
    private float[]         landmark60 = new float[2];
    private float[]         landmark61 = new float[2];
    private float[]         landmark62 = new float[2];
    private float[]         landmark63 = new float[2];
    private float[]         landmark64 = new float[2];

    /**
     * Builds the program and looks up each attribute and uniform by name, in a fixed order.
     * glGetAttribLocation and glGetUniformLocation return -1 for a name the linked program lacks
     * or does not use, and each result goes to GlUtil.checkLocation under the same name. Every
     * call here is a GL call, so a context must be current on this thread.
     */
    public BeautyProgram(String vertexShader, String fragmentShader) {
        this.textureTarget = GLES20.GL_TEXTURE_2D;
        this.program = GlUtil.createProgram(vertexShader, fragmentShader);
        this.positionAttr = GLES20.glGetAttribLocation(program, "a_Position");
        GlUtil.checkLocation("a_Position", positionAttr);
        this.texCoordAttr = GLES20.glGetAttribLocation(program, "a_TextureCoordinates");
        GlUtil.checkLocation("a_TextureCoordinates", texCoordAttr);
        this.inputTextureLoc = GLES20.glGetUniformLocation(program, "inputImageTexture");
        GlUtil.checkLocation("inputImageTexture", inputTextureLoc);
        this.faceDetectedLoc = GLES20.glGetUniformLocation(program, "face_detected");
        GlUtil.checkLocation("face_detected", faceDetectedLoc);
        this.ignoreFaceLoc = GLES20.glGetUniformLocation(program, "ignore_face");
        GlUtil.checkLocation("ignore_face", ignoreFaceLoc);
        this.enableDenoiseLoc = GLES20.glGetUniformLocation(program, "enable_denoise");
        GlUtil.checkLocation("enable_denoise", enableDenoiseLoc);
        this.denoiseIntensityLoc = GLES20.glGetUniformLocation(program, "denoise_intensity");
        GlUtil.checkLocation("denoise_intensity", denoiseIntensityLoc);
        this.enableLightenLoc = GLES20.glGetUniformLocation(program, "enable_lighten");
        GlUtil.checkLocation("enable_lighten", enableLightenLoc);
        this.lightenIntensityLoc = GLES20.glGetUniformLocation(program, "lighten_intensity");
        GlUtil.checkLocation("lighten_intensity", lightenIntensityLoc);
        this.inputTexture2Loc = GLES20.glGetUniformLocation(program, "inputImageTexture2");
        GlUtil.checkLocation("inputImageTexture2", inputTexture2Loc);
        this.enableEyeLoc = GLES20.glGetUniformLocation(program, "enable_eye");
        GlUtil.checkLocation("enable_eye", enableEyeLoc);
        this.eyeParamLoc = GLES20.glGetUniformLocation(program, "eye_param");
        GlUtil.checkLocation("eye_param", eyeParamLoc);
        this.enableThinFaceLoc = GLES20.glGetUniformLocation(program, "enable_thin_face");
        GlUtil.checkLocation("enable_thin_face", enableThinFaceLoc);
        this.thinFaceParamLoc = GLES20.glGetUniformLocation(program, "thin_face_param");
        GlUtil.checkLocation("thin_face_param", thinFaceParamLoc);
        this.enableReshapeFaceLoc = GLES20.glGetUniformLocation(program, "enable_reshape_face");
        GlUtil.checkLocation("enable_reshape_face", enableReshapeFaceLoc);
        this.reshapeFaceParamLoc = GLES20.glGetUniformLocation(program, "reshape_face_param");
        GlUtil.checkLocation("reshape_face_param", reshapeFaceParamLoc);
        this.enableJawLoc = GLES20.glGetUniformLocation(program, "enable_jaw");
        GlUtil.checkLocation("enable_jaw", enableJawLoc);
        this.jawParamLoc = GLES20.glGetUniformLocation(program, "jaw_param");
        GlUtil.checkLocation("jaw_param", jawParamLoc);
        this.enableBrowLoc = GLES20.glGetUniformLocation(program, "enable_brow");
        GlUtil.checkLocation("enable_brow", enableBrowLoc);
        this.browParamLoc = GLES20.glGetUniformLocation(program, "brow_param");
        GlUtil.checkLocation("brow_param", browParamLoc);
        this.enableMouthLoc = GLES20.glGetUniformLocation(program, "enable_mouth");
        GlUtil.checkLocation("enable_mouth", enableMouthLoc);
        this.mouthParamLoc = GLES20.glGetUniformLocation(program, "mouth_param");
        GlUtil.checkLocation("mouth_param", mouthParamLoc);
        this.enableNoseLoc = GLES20.glGetUniformLocation(program, "enable_nose");
        GlUtil.checkLocation("enable_nose", enableNoseLoc);
        this.noseParamLoc = GLES20.glGetUniformLocation(program, "nose_param");
        GlUtil.checkLocation("nose_param", noseParamLoc);
        this.landmarkLoc0 = GLES20.glGetUniformLocation(program, "location0");
        GlUtil.checkLocation("location0", landmarkLoc0);
        this.landmarkLoc2 = GLES20.glGetUniformLocation(program, "location2");
        GlUtil.checkLocation("location2", landmarkLoc2);
        this.landmarkLoc3 = GLES20.glGetUniformLocation(program, "location3");
        GlUtil.checkLocation("location3", landmarkLoc3);
        this.landmarkLoc4 = GLES20.glGetUniformLocation(program, "location4");
        GlUtil.checkLocation("location4", landmarkLoc4);
        this.landmarkLoc5 = GLES20.glGetUniformLocation(program, "location5");
        GlUtil.checkLocation("location5", landmarkLoc5);
        this.landmarkLoc6 = GLES20.glGetUniformLocation(program, "location6");
        GlUtil.checkLocation("location6", landmarkLoc6);
        this.landmarkLoc7 = GLES20.glGetUniformLocation(program, "location7");
        GlUtil.checkLocation("location7", landmarkLoc7);
        this.landmarkLoc8 = GLES20.glGetUniformLocation(program, "location8");
        GlUtil.checkLocation("location8", landmarkLoc8);
        this.landmarkLoc9 = GLES20.glGetUniformLocation(program, "location9");
        GlUtil.checkLocation("location9", landmarkLoc9);
        this.landmarkLoc10 = GLES20.glGetUniformLocation(program, "location10");
        GlUtil.checkLocation("location10", landmarkLoc10);
        this.landmarkLoc11 = GLES20.glGetUniformLocation(program, "location11");
        GlUtil.checkLocation("location11", landmarkLoc11);
        this.landmarkLoc12 = GLES20.glGetUniformLocation(program, "location12");
        GlUtil.checkLocation("location12", landmarkLoc12);
        this.landmarkLoc13 = GLES20.glGetUniformLocation(program, "location13");
        GlUtil.checkLocation("location13", landmarkLoc13);
        this.landmarkLoc14 = GLES20.glGetUniformLocation(program, "location14");
        GlUtil.checkLocation("location14", landmarkLoc14);
        this.landmarkLoc15 = GLES20.glGetUniformLocation(program, "location15");
        GlUtil.checkLocation("location15", landmarkLoc15);
        this.landmarkLoc16 = GLES20.glGetUniformLocation(program, "location16");
        GlUtil.checkLocation("location16", landmarkLoc16);
        this.landmarkLoc17 = GLES20.glGetUniformLocation(program, "location17");
        GlUtil.checkLocation("location17", landmarkLoc17);
        this.landmarkLoc18 = GLES20.glGetUniformLocation(program, "location18");
        GlUtil.checkLocation("location18", landmarkLoc18);
        this.landmarkLoc19 = GLES20.glGetUniformLocation(program, "location19");
        GlUtil.checkLocation("location19", landmarkLoc19);
        this.landmarkLoc20 = GLES20.glGetUniformLocation(program, "location20");
        GlUtil.checkLocation("location20", landmarkLoc20);
        this.landmarkLoc21 = GLES20.glGetUniformLocation(program, "location21");
        GlUtil.checkLocation("location21", landmarkLoc21);
        this.landmarkLoc22 = GLES20.glGetUniformLocation(program, "location22");
        GlUtil.checkLocation("location22", landmarkLoc22);
        this.landmarkLoc23 = GLES20.glGetUniformLocation(program, "location23");
        GlUtil.checkLocation("location23", landmarkLoc23);
        this.landmarkLoc24 = GLES20.glGetUniformLocation(program, "location24");
        GlUtil.checkLocation("location24", landmarkLoc24);
        this.landmarkLoc25 = GLES20.glGetUniformLocation(program, "location25");
        GlUtil.checkLocation("location25", landmarkLoc25);
        this.landmarkLoc26 = GLES20.glGetUniformLocation(program, "location26");
        GlUtil.checkLocation("location26", landmarkLoc26);
        this.landmarkLoc27 = GLES20.glGetUniformLocation(program, "location27");
        GlUtil.checkLocation("location27", landmarkLoc27);
        this.landmarkLoc28 = GLES20.glGetUniformLocation(program, "location28");
        GlUtil.checkLocation("location28", landmarkLoc28);
        this.landmarkLoc29 = GLES20.glGetUniformLocation(program, "location29");
        GlUtil.checkLocation("location29", landmarkLoc29);
        this.landmarkLoc30 = GLES20.glGetUniformLocation(program, "location30");
        GlUtil.checkLocation("location30", landmarkLoc30);
        this.landmarkLoc32 = GLES20.glGetUniformLocation(program, "location32");
        GlUtil.checkLocation("location32", landmarkLoc32);
        this.landmarkLoc34 = GLES20.glGetUniformLocation(program, "location34");
        GlUtil.checkLocation("location34", landmarkLoc34);
        this.landmarkLoc35 = GLES20.glGetUniformLocation(program, "location35");
        GlUtil.checkLocation("location35", landmarkLoc35);
        this.landmarkLoc40 = GLES20.glGetUniformLocation(program, "location40");
        GlUtil.checkLocation("location40", landmarkLoc40);
        this.landmarkLoc41 = GLES20.glGetUniformLocation(program, "location41");
        GlUtil.checkLocation("location41", landmarkLoc41);
        this.landmarkLoc43 = GLES20.glGetUniformLocation(program, "location43");
        GlUtil.checkLocation("location43", landmarkLoc43);
        this.landmarkLoc46 = GLES20.glGetUniformLocation(program, "location46");
        GlUtil.checkLocation("location46", landmarkLoc46);
        this.landmarkLoc48 = GLES20.glGetUniformLocation(program, "location48");
        GlUtil.checkLocation("location48", landmarkLoc48);
        this.landmarkLoc50 = GLES20.glGetUniformLocation(program, "location50");
        GlUtil.checkLocation("location50", landmarkLoc50);
        this.landmarkLoc52 = GLES20.glGetUniformLocation(program, "location52");
        GlUtil.checkLocation("location52", landmarkLoc52);
        this.landmarkLoc55 = GLES20.glGetUniformLocation(program, "location55");
        GlUtil.checkLocation("location55", landmarkLoc55);
        this.landmarkLoc74 = GLES20.glGetUniformLocation(program, "location74");
        GlUtil.checkLocation("location74", landmarkLoc74);
        this.landmarkLoc77 = GLES20.glGetUniformLocation(program, "location77");
        GlUtil.checkLocation("location77", landmarkLoc77);
        this.landmarkLoc80 = GLES20.glGetUniformLocation(program, "location80");
        GlUtil.checkLocation("location80", landmarkLoc80);
        this.landmarkLoc81 = GLES20.glGetUniformLocation(program, "location81");
        GlUtil.checkLocation("location81", landmarkLoc81);
        this.landmarkLoc82 = GLES20.glGetUniformLocation(program, "location82");
        GlUtil.checkLocation("location82", landmarkLoc82);
        this.landmarkLoc83 = GLES20.glGetUniformLocation(program, "location83");
        GlUtil.checkLocation("location83", landmarkLoc83);
        this.landmarkLoc84 = GLES20.glGetUniformLocation(program, "location84");
        GlUtil.checkLocation("location84", landmarkLoc84);
        this.landmarkLoc86 = GLES20.glGetUniformLocation(program, "location86");
        GlUtil.checkLocation("location86", landmarkLoc86);
        this.landmarkLoc87 = GLES20.glGetUniformLocation(program, "location87");
        GlUtil.checkLocation("location87", landmarkLoc87);
        this.landmarkLoc90 = GLES20.glGetUniformLocation(program, "location90");
        GlUtil.checkLocation("location90", landmarkLoc90);
        this.landmarkLoc93 = GLES20.glGetUniformLocation(program, "location93");
        GlUtil.checkLocation("location93", landmarkLoc93);
        this.landmarkLoc94 = GLES20.glGetUniformLocation(program, "location94");
        GlUtil.checkLocation("location94", landmarkLoc94);
        this.resolutionLoc = GLES20.glGetUniformLocation(program, "resolution");
        GlUtil.checkLocation("resolution", resolutionLoc);
    }

    /**
     * Only stored here; draw sends both flags to the shader as 0/1 ints.
     */
    public final void setFaceFlags(boolean faceDetected, boolean ignoreFace) {
        this.faceDetected = faceDetected;
        this.ignoreFace = ignoreFace;
    }

    /**
     * Goes through scaleParam with min 0 and max 0.6. An input of 0.5 gives 0.3, and 1.5 is
     * clamped to 1 and gives 0.6. Any negative input gives -0.0, which compares equal to 0, so the
     * eye effect is disabled.
     */
    public final void setEyeParam(float intensity) {
        eyeParam = scaleParam(intensity, 0, 0.6f);
        eyeEnabled = eyeParam != 0;
    }

    /**
     * Clears the thin-face value and flag together. draw then sends 0 with a disabled flag until
     * the fields change.
     */
    public final void resetThinFace() {
        thinFaceParam = 0;
        thinFaceEnabled = false;
    }

    /**
     * Scales to 0..0.7 through scaleParam. An input of 0.5 gives 0.35. Negative input gives -0.0,
     * which leaves the effect disabled because -0.0 == 0 is true.
     */
    public final void setReshapeFaceParam(float intensity) {
        reshapeFaceParam = scaleParam(intensity, 0, 0.7f);
        reshapeFaceEnabled = reshapeFaceParam != 0;
    }

    /**
     * Stored as given, with no clamp or scaling. Any non-zero value, negative or above 1, enables
     * the jaw effect and reaches the shader unchanged.
     */
    public final void setJawParam(float intensity) {
        jawParam = intensity;
        jawEnabled = jawParam != 0;
    }

    /**
     * Symmetric range of -0.6..0.6. An input of -0.5 gives (0 + 0.6) * -0.5 = -0.3, and 1 gives
     * 0.6.
     */
    public final void setBrowParam(float intensity) {
        browParam = scaleParam(intensity, -0.6f, 0.6f);
        browEnabled = browParam != 0;
    }

    /**
     * Asymmetric range of -0.5..0.4. An input of -1 gives -0.5 and 1 gives 0.4, while 0.5 gives
     * 0.2 and -0.5 gives -0.25.
     */
    public final void setMouthParam(float intensity) {
        mouthParam = scaleParam(intensity, -0.5f, 0.4f);
        mouthEnabled = mouthParam != 0;
    }

    /**
     * Only the sign is flipped, with no clamp. An input of 0.3 is stored as -0.3, and -2 is stored
     * as 2.
     */
    public final void setNoseParam(float intensity) {
        noseParam = -intensity;
        noseEnabled = noseParam != 0;
    }

    /**
     * Maps the caller's intensity onto an inverted scale and multiplies it by 0.75. The denoise
     * flag is on whenever the result is non-zero.
     */
    public final void setDenoiseIntensity(float intensity) {
        if (intensity == 0) {
            intensity = 0;
        } else if (intensity == 1) {
            // An input of 1 would become 1 - 1 = 0 and turn denoise off at full input. Mapping it
            // to 0.01 instead keeps denoise on with 0.0075 after the 0.75 factor.
            intensity = 0.01f;
        } else {
            // The scale is inverted, so a larger input gives a smaller value: 0.2 gives 0.8 and
            // then 0.6 after the factor. Nothing clamps, so -0.5 gives 1.5 and then 1.125.
            intensity = 1 - intensity;
        }
        denoiseIntensity = intensity * 0.75f;
        denoiseEnabled = denoiseIntensity != 0;
    }

    /**
     * Piecewise-linear map from [-1, 1] onto [min, max]. 0 maps to 0, 1 maps to max, -1 maps to
     * min, and each side is scaled by its own bound.
     */
    private static float scaleParam(float originalParam, float min, float max) {
        float result = 0;
        // Zero skips the math and returns 0. NaN fails every comparison below, lands in the
        // negative branch and returns NaN, which the callers then treat as non-zero and so
        // enabled.
        if (originalParam != 0) {
            // Out-of-range input is clamped first, so 1.5 acts as 1 and -3 acts as -1.
            if (originalParam < -1) {
                originalParam = -1;
            } else if (originalParam > 1) {
                originalParam = 1;
            }
            // Positive input scales by max and negative input by -min. With min -0.6 and max 0.6,
            // 0.25 gives 0.15 and -0.25 gives -0.15. With min 0, every negative input gives -0.0.
            if (originalParam >= 0) {
                result += (max - 0) * originalParam / 1;
            } else {
                result += (0 - min) * originalParam / 1;
            }
        }
        return result;
    }

    /**
     * Loads the lighten lookup texture the first time a non-zero intensity arrives and keeps it
     * after that. Later calls with 0 only turn the flag off. This creates and uploads a GL
     * texture, so it must run with the same GL context current as draw.
     */
    public final void setLightenIntensity(Context context, float intensity) {
        // The lighten intensity is stored as given, with none of the scaling the other effects
        // get.
        lightenIntensity = intensity;
        lightenEnabled = lightenIntensity != 0;
        // The lightenLoaded guard makes later non-zero calls reuse the texture instead of creating
        // and uploading a new one on every call.
        if (lightenEnabled && !lightenLoaded) {
            lightenTexture = GlUtil.createTexture();
            // The resource bytes must pass through decrypt before BitmapFactory can read them as
            // an image. decrypt returns null if AesUtil throws.
            final byte[] raw = decrypt(GlUtil.readRawResource(context, FilterIdsCompat.CompatFilter.lighten));
            final Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            GlUtil.loadTexture(lightenTexture, bitmap, true);
            // Set only after the upload has been issued. If a step above throws, the flag stays
            // false and the next non-zero call runs the whole load again.
            lightenLoaded = true;
        }
    }

    private static byte[] decrypt(byte[] encrypted) {
        byte[] decrypted = null;
        try {
            // Runs AES in ECB mode with PKCS5 padding and a null IV argument. The key is the bytes
            // of a string constant, encoded in the platform default charset by getBytes().
            decrypted = AesUtil.decrypt("AES", "ECB", "PKCS5Padding", "AES_KEY_16_BYTES".getBytes(), null, encrypted);
        } catch (Exception e) {
            // Ignore
        }
        // Any exception from AesUtil is discarded, so the caller gets null in that case rather
        // than an exception.
        return decrypted;
    }

    /**
     * Stored in pixels. The landmark setters divide by these values, and draw also sends them
     * unchanged as the "resolution" uniform.
     */
    public final void setResolution(float width, float height) {
        // Landmarks already stored keep the values they were divided by at the time. After a size
        // change, set the resolution first and then set every landmark again.
        resolution[0] = width;
        resolution[1] = height;
    }

    /**
     * The value is divided by the stored pixel size: with a resolution of 720x1280, (360, 640) is
     * stored as (0.5, 0.5). draw uploads it to "location0".
     */
    public final void setLandmark0(float x, float y) {
        landmark0[0] = (x / resolution[0]);
        landmark0[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized; draw uploads it to "location2", not "location1".
     */
    public final void setLandmark1(float x, float y) {
        landmark1[0] = (x / resolution[0]);
        landmark1[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location3".
     */
    public final void setLandmark2(float x, float y) {
        landmark2[0] = (x / resolution[0]);
        landmark2[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location4".
     */
    public final void setLandmark3(float x, float y) {
        landmark3[0] = (x / resolution[0]);
        landmark3[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location5".
     */
    public final void setLandmark4(float x, float y) {
        landmark4[0] = (x / resolution[0]);
        landmark4[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location6".
     */
    public final void setLandmark5(float x, float y) {
        landmark5[0] = (x / resolution[0]);
        landmark5[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location7".
     */
    public final void setLandmark6(float x, float y) {
        landmark6[0] = (x / resolution[0]);
        landmark6[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location8".
     */
    public final void setLandmark7(float x, float y) {
        landmark7[0] = (x / resolution[0]);
        landmark7[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location9".
     */
    public final void setLandmark8(float x, float y) {
        landmark8[0] = (x / resolution[0]);
        landmark8[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location10".
     */
    public final void setLandmark9(float x, float y) {
        landmark9[0] = (x / resolution[0]);
        landmark9[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location11".
     */
    public final void setLandmark10(float x, float y) {
        landmark10[0] = (x / resolution[0]);
        landmark10[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location12".
     */
    public final void setLandmark11(float x, float y) {
        landmark11[0] = (x / resolution[0]);
        landmark11[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location13".
     */
    public final void setLandmark12(float x, float y) {
        landmark12[0] = (x / resolution[0]);
        landmark12[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location14".
     */
    public final void setLandmark13(float x, float y) {
        landmark13[0] = (x / resolution[0]);
        landmark13[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location15".
     */
    public final void setLandmark14(float x, float y) {
        landmark14[0] = (x / resolution[0]);
        landmark14[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location16".
     */
    public final void setLandmark15(float x, float y) {
        landmark15[0] = (x / resolution[0]);
        landmark15[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location17".
     */
    public final void setLandmark16(float x, float y) {
        landmark16[0] = (x / resolution[0]);
        landmark16[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location18".
     */
    public final void setLandmark17(float x, float y) {
        landmark17[0] = (x / resolution[0]);
        landmark17[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location19".
     */
    public final void setLandmark18(float x, float y) {
        landmark18[0] = (x / resolution[0]);
        landmark18[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location20".
     */
    public final void setLandmark19(float x, float y) {
        landmark19[0] = (x / resolution[0]);
        landmark19[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location21".
     */
    public final void setLandmark20(float x, float y) {
        landmark20[0] = (x / resolution[0]);
        landmark20[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location22".
     */
    public final void setLandmark21(float x, float y) {
        landmark21[0] = (x / resolution[0]);
        landmark21[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location23".
     */
    public final void setLandmark22(float x, float y) {
        landmark22[0] = (x / resolution[0]);
        landmark22[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location24".
     */
    public final void setLandmark23(float x, float y) {
        landmark23[0] = (x / resolution[0]);
        landmark23[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location25".
     */
    public final void setLandmark24(float x, float y) {
        landmark24[0] = (x / resolution[0]);
        landmark24[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location26".
     */
    public final void setLandmark25(float x, float y) {
        landmark25[0] = (x / resolution[0]);
        landmark25[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location27".
     */
    public final void setLandmark26(float x, float y) {
        landmark26[0] = (x / resolution[0]);
        landmark26[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location28".
     */
    public final void setLandmark27(float x, float y) {
        landmark27[0] = (x / resolution[0]);
        landmark27[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location29".
     */
    public final void setLandmark28(float x, float y) {
        landmark28[0] = (x / resolution[0]);
        landmark28[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location30".
     */
    public final void setLandmark29(float x, float y) {
        landmark29[0] = (x / resolution[0]);
        landmark29[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized; draw uploads it to "location32", where the field and uniform numbers
     * start to drift further apart.
     */
    public final void setLandmark30(float x, float y) {
        landmark30[0] = (x / resolution[0]);
        landmark30[1] = (y / resolution[1]);
    }

    public final void setLandmark31(float x, float y) {
        landmark31[0] = (x / resolution[0]);
        landmark31[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location34".
     */
    public final void setLandmark32(float x, float y) {
        landmark32[0] = (x / resolution[0]);
        landmark32[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location35".
     */
    public final void setLandmark33(float x, float y) {
        landmark33[0] = (x / resolution[0]);
        landmark33[1] = (y / resolution[1]);
    }

    public final void setLandmark34(float x, float y) {
        landmark34[0] = (x / resolution[0]);
        landmark34[1] = (y / resolution[1]);
    }

    public final void setLandmark35(float x, float y) {
        landmark35[0] = (x / resolution[0]);
        landmark35[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location40".
     */
    public final void setLandmark36(float x, float y) {
        landmark36[0] = (x / resolution[0]);
        landmark36[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location41".
     */
    public final void setLandmark37(float x, float y) {
        landmark37[0] = (x / resolution[0]);
        landmark37[1] = (y / resolution[1]);
    }

    public final void setLandmark38(float x, float y) {
        landmark38[0] = (x / resolution[0]);
        landmark38[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location43".
     */
    public final void setLandmark39(float x, float y) {
        landmark39[0] = (x / resolution[0]);
        landmark39[1] = (y / resolution[1]);
    }

    public final void setLandmark40(float x, float y) {
        landmark40[0] = (x / resolution[0]);
        landmark40[1] = (y / resolution[1]);
    }

    public final void setLandmark41(float x, float y) {
        landmark41[0] = (x / resolution[0]);
        landmark41[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location46".
     */
    public final void setLandmark42(float x, float y) {
        landmark42[0] = (x / resolution[0]);
        landmark42[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location48".
     */
    public final void setLandmark43(float x, float y) {
        landmark43[0] = (x / resolution[0]);
        landmark43[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location50".
     */
    public final void setLandmark44(float x, float y) {
        landmark44[0] = (x / resolution[0]);
        landmark44[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location52".
     */
    public final void setLandmark45(float x, float y) {
        landmark45[0] = (x / resolution[0]);
        landmark45[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location55".
     */
    public final void setLandmark46(float x, float y) {
        landmark46[0] = (x / resolution[0]);
        landmark46[1] = (y / resolution[1]);
    }

    public final void setLandmark47(float x, float y) {
        landmark47[0] = (x / resolution[0]);
        landmark47[1] = (y / resolution[1]);
    }

    public final void setLandmark48(float x, float y) {
        landmark48[0] = (x / resolution[0]);
        landmark48[1] = (y / resolution[1]);
    }

    public final void setLandmark49(float x, float y) {
        landmark49[0] = (x / resolution[0]);
        landmark49[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location74".
     */
    public final void setLandmark50(float x, float y) {
        landmark50[0] = (x / resolution[0]);
        landmark50[1] = (y / resolution[1]);
    }

    public final void setLandmark51(float x, float y) {
        landmark51[0] = (x / resolution[0]);
        landmark51[1] = (y / resolution[1]);
    }

    public final void setLandmark52(float x, float y) {
        landmark52[0] = (x / resolution[0]);
        landmark52[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location77".
     */
    public final void setLandmark53(float x, float y) {
        landmark53[0] = (x / resolution[0]);
        landmark53[1] = (y / resolution[1]);
    }

    public final void setLandmark54(float x, float y) {
        landmark54[0] = (x / resolution[0]);
        landmark54[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location80".
     */
    public final void setLandmark55(float x, float y) {
        landmark55[0] = (x / resolution[0]);
        landmark55[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location81".
     */
    public final void setLandmark56(float x, float y) {
        landmark56[0] = (x / resolution[0]);
        landmark56[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location82".
     */
    public final void setLandmark57(float x, float y) {
        landmark57[0] = (x / resolution[0]);
        landmark57[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location83".
     */
    public final void setLandmark58(float x, float y) {
        landmark58[0] = (x / resolution[0]);
        landmark58[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location84".
     */
    public final void setLandmark59(float x, float y) {
        landmark59[0] = (x / resolution[0]);
        landmark59[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location86".
     */
    public final void setLandmark60(float x, float y) {
        landmark60[0] = (x / resolution[0]);
        landmark60[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location87".
     */
    public final void setLandmark61(float x, float y) {
        landmark61[0] = (x / resolution[0]);
        landmark61[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location90".
     */
    public final void setLandmark62(float x, float y) {
        landmark62[0] = (x / resolution[0]);
        landmark62[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location93".
     */
    public final void setLandmark63(float x, float y) {
        landmark63[0] = (x / resolution[0]);
        landmark63[1] = (y / resolution[1]);
    }

    /**
     * Stored normalized and uploaded to "location94", the highest uniform index draw uses.
     */
    public final void setLandmark64(float x, float y) {
        landmark64[0] = (x / resolution[0]);
        landmark64[1] = (y / resolution[1]);
    }


    /**
     * Renders one frame from the stored state and returns outTex when drawing offscreen, or
     * inProgramTexture otherwise. A value of -1 for outTex or framebuffer means "none". A width or
     * height of 0 or less keeps the current viewport. Both buffers must hold at least four 2-float
     * vertices. The state checks throw before any GL call.
     */
    public final int draw(int inProgramTexture, FloatBuffer glPosVtx, FloatBuffer glTexVtx, int width, int height, int outTex, int framebuffer) {
        if (this.released) {
            throw new IllegalStateException("GL program has been released.");
        }
        if (glPosVtx == null) {
            throw new IllegalArgumentException("GL program position vertex buffer can not be null.");
        }
        if (glTexVtx == null) {
            throw new IllegalArgumentException("GL program texture vertex buffer can not be null.");
        }

        // Offscreen only when both outTex and framebuffer are given. With outTex 5 and framebuffer
        // -1, draw renders into whatever framebuffer is already bound and returns
        // inProgramTexture.
        final boolean offscreen = outTex != -1 && framebuffer != -1;
        GlUtil.checkGlError("draw(" + inProgramTexture + ")");
        // Activate the shader program.
        GLES20.glUseProgram(this.program);
        GlUtil.checkGlError("glUseProgram(" + program + ")");

        // Load the vertex position.
        ((Buffer) glPosVtx).position(0);
        // With the buffer rewound just above, GL reads tightly packed pairs (stride 0) starting at
        // the first vertex. The cast to Buffer calls the base-class position method, so the call
        // does not depend on FloatBuffer's own override existing at run time.
        GLES20.glVertexAttribPointer(this.positionAttr, 2, GLES20.GL_FLOAT, false, 0, glPosVtx);

        // Enable vertex position.
        GLES20.glEnableVertexAttribArray(this.positionAttr);

        // Load the texture coordinates.
        ((Buffer) glTexVtx).position(0);
        // The texture coordinates are rewound and read the same way as the positions. Since four
        // vertices are drawn, each buffer needs at least 8 floats.
        GLES20.glVertexAttribPointer(this.texCoordAttr, 2, GLES20.GL_FLOAT, false, 0, glTexVtx);

        // Enable texture coordinates.
        GLES20.glEnableVertexAttribArray(this.texCoordAttr);

        // Set input texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The input is bound on unit 0, and the sampler uniform is pointed at unit 0 to match.
        GLES20.glBindTexture(this.textureTarget, inProgramTexture);
        GLES20.glUniform1i(this.inputTextureLoc, 0);

        // Set secondary input texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // Bound on every draw whether or not lighten is enabled; the enable_lighten flag sent
        // below carries that choice to the shader.
        GLES20.glBindTexture(this.textureTarget, this.lightenTexture);
        GLES20.glUniform1i(this.inputTexture2Loc, 1);

        GLES20.glUniform1i(this.faceDetectedLoc, this.faceDetected ? 1 : 0);
        GLES20.glUniform1i(this.ignoreFaceLoc, this.ignoreFace ? 1 : 0);

        // Every effect's flag and value are re-sent on each draw, so the setters never talk to GL
        // and a value set once persists across frames.
        GLES20.glUniform1i(this.enableDenoiseLoc, this.denoiseEnabled ? 1 : 0);
        GLES20.glUniform1f(this.denoiseIntensityLoc, this.denoiseIntensity);

        GLES20.glUniform1i(this.enableLightenLoc, this.lightenEnabled ? 1 : 0);
        GLES20.glUniform1f(this.lightenIntensityLoc, this.lightenIntensity);

        GLES20.glUniform1i(this.enableEyeLoc, this.eyeEnabled ? 1 : 0);
        GLES20.glUniform1f(this.eyeParamLoc, this.eyeParam);
        GLES20.glUniform1i(this.enableThinFaceLoc, this.thinFaceEnabled ? 1 : 0);
        GLES20.glUniform1f(this.thinFaceParamLoc, this.thinFaceParam);
        GLES20.glUniform1i(this.enableReshapeFaceLoc, this.reshapeFaceEnabled ? 1 : 0);
        GLES20.glUniform1f(this.reshapeFaceParamLoc, this.reshapeFaceParam);
        GLES20.glUniform1i(this.enableJawLoc, this.jawEnabled ? 1 : 0);
        GLES20.glUniform1f(this.jawParamLoc, this.jawParam);
        GLES20.glUniform1i(this.enableBrowLoc, this.browEnabled ? 1 : 0);
        GLES20.glUniform1f(this.browParamLoc, this.browParam);
        GLES20.glUniform1i(this.enableMouthLoc, this.mouthEnabled ? 1 : 0);
        GLES20.glUniform1f(this.mouthParamLoc, this.mouthParam);
        GLES20.glUniform1i(this.enableNoseLoc, this.noseEnabled ? 1 : 0);
        GLES20.glUniform1f(this.noseParamLoc, this.noseParam);

        // Each pair goes through glUniform2fv with a count of 1. The field-to-uniform pairing is
        // shifted after index 0; for example, landmark1 goes to location2, landmark30 to
        // location32 and landmark64 to location94.
        GLES20.glUniform2fv(this.landmarkLoc0, 1, landmark0, 0);
        GLES20.glUniform2fv(this.landmarkLoc2, 1, landmark1, 0);
        GLES20.glUniform2fv(this.landmarkLoc3, 1, landmark2, 0);
        GLES20.glUniform2fv(this.landmarkLoc4, 1, landmark3, 0);
        GLES20.glUniform2fv(this.landmarkLoc5, 1, landmark4, 0);
        GLES20.glUniform2fv(this.landmarkLoc6, 1, landmark5, 0);
        GLES20.glUniform2fv(this.landmarkLoc7, 1, landmark6, 0);
        GLES20.glUniform2fv(this.landmarkLoc8, 1, landmark7, 0);
        GLES20.glUniform2fv(this.landmarkLoc9, 1, landmark8, 0);
        GLES20.glUniform2fv(this.landmarkLoc10, 1, landmark9, 0);
        GLES20.glUniform2fv(this.landmarkLoc11, 1, landmark10, 0);
        GLES20.glUniform2fv(this.landmarkLoc12, 1, landmark11, 0);
        GLES20.glUniform2fv(this.landmarkLoc13, 1, landmark12, 0);
        GLES20.glUniform2fv(this.landmarkLoc14, 1, landmark13, 0);
        GLES20.glUniform2fv(this.landmarkLoc15, 1, landmark14, 0);
        GLES20.glUniform2fv(this.landmarkLoc16, 1, landmark15, 0);
        GLES20.glUniform2fv(this.landmarkLoc17, 1, landmark16, 0);
        GLES20.glUniform2fv(this.landmarkLoc18, 1, landmark17, 0);
        GLES20.glUniform2fv(this.landmarkLoc19, 1, landmark18, 0);
        GLES20.glUniform2fv(this.landmarkLoc20, 1, landmark19, 0);
        GLES20.glUniform2fv(this.landmarkLoc21, 1, landmark20, 0);
        GLES20.glUniform2fv(this.landmarkLoc22, 1, landmark21, 0);
        GLES20.glUniform2fv(this.landmarkLoc23, 1, landmark22, 0);
        GLES20.glUniform2fv(this.landmarkLoc24, 1, landmark23, 0);
        GLES20.glUniform2fv(this.landmarkLoc25, 1, landmark24, 0);
        GLES20.glUniform2fv(this.landmarkLoc26, 1, landmark25, 0);
        GLES20.glUniform2fv(this.landmarkLoc27, 1, landmark26, 0);
        GLES20.glUniform2fv(this.landmarkLoc28, 1, landmark27, 0);
        GLES20.glUniform2fv(this.landmarkLoc29, 1, landmark28, 0);
        GLES20.glUniform2fv(this.landmarkLoc30, 1, landmark29, 0);
        GLES20.glUniform2fv(this.landmarkLoc32, 1, landmark30, 0);
        GLES20.glUniform2fv(this.landmarkLoc34, 1, landmark32, 0);
        GLES20.glUniform2fv(this.landmarkLoc35, 1, landmark33, 0);
        GLES20.glUniform2fv(this.landmarkLoc40, 1, landmark36, 0);
        GLES20.glUniform2fv(this.landmarkLoc41, 1, landmark37, 0);
        GLES20.glUniform2fv(this.landmarkLoc43, 1, landmark39, 0);
        GLES20.glUniform2fv(this.landmarkLoc46, 1, landmark42, 0);
        GLES20.glUniform2fv(this.landmarkLoc48, 1, landmark43, 0);
        GLES20.glUniform2fv(this.landmarkLoc50, 1, landmark44, 0);
        GLES20.glUniform2fv(this.landmarkLoc52, 1, landmark45, 0);
        GLES20.glUniform2fv(this.landmarkLoc55, 1, landmark46, 0);

        GLES20.glUniform2fv(this.landmarkLoc74, 1, landmark50, 0);
        GLES20.glUniform2fv(this.landmarkLoc77, 1, landmark53, 0);
        GLES20.glUniform2fv(this.landmarkLoc80, 1, landmark55, 0);
        GLES20.glUniform2fv(this.landmarkLoc81, 1, landmark56, 0);
        GLES20.glUniform2fv(this.landmarkLoc82, 1, landmark57, 0);
        GLES20.glUniform2fv(this.landmarkLoc83, 1, landmark58, 0);
        GLES20.glUniform2fv(this.landmarkLoc84, 1, landmark59, 0);
        GLES20.glUniform2fv(this.landmarkLoc86, 1, landmark60, 0);
        GLES20.glUniform2fv(this.landmarkLoc87, 1, landmark61, 0);
        GLES20.glUniform2fv(this.landmarkLoc90, 1, landmark62, 0);
        GLES20.glUniform2fv(this.landmarkLoc93, 1, landmark63, 0);
        GLES20.glUniform2fv(this.landmarkLoc94, 1, landmark64, 0);

        // The resolution is sent in pixels, unlike the landmarks, which were already divided by
        // it.
        GLES20.glUniform2fv(this.resolutionLoc, 1, resolution, 0);

        // Bind output framebuffer.
        if (offscreen) {
            // Bound only for offscreen output; otherwise the draw goes to the framebuffer that was
            // bound on entry.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
            GlUtil.checkGlError("glBindFramebuffer");
        }

        // Update the viewport when a size is given.
        if (width > 0 && height > 0) {
            // The viewport is set only for positive sizes. A 0 width, for example, leaves the
            // previous viewport in place.
            GLES20.glViewport(0, 0, width, height);
        }

        // Draw
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Errors from the draw call are checked right away, before the cleanup below changes GL
        // state.
        GlUtil.checkGlError("glDrawArrays");

        // No pixel buffer: nothing is read back.
        GlUtil.readPixels(width, height, null);

        // Disable vertex position and texture coordinates.
        GLES20.glDisableVertexAttribArray(this.positionAttr);
        // Both attribute arrays are disabled again so that a later program using these attribute
        // indices does not inherit them enabled.
        GLES20.glDisableVertexAttribArray(this.texCoordAttr);

        // Unbind the input texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Only unit 0 is unbound, and it is left as the active unit. Unit 1 keeps the lighten
        // texture bound after draw returns.
        GLES20.glBindTexture(this.textureTarget, 0);

        // Unbind output frame buffer.
        if (offscreen) {
            // This restores framebuffer 0, not whichever framebuffer was bound before draw.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        // Deactivate the shader program.
        GLES20.glUseProgram(0);

        // With outTex 7 and framebuffer 3 this returns 7. With either one set to -1 it returns the
        // input texture id.
        return offscreen ? outTex : inProgramTexture;
    }

    /**
     * Deletes the program and the lighten texture. After this any draw throws.
     */
    public final void release() {
        // The flag is set first, so any later draw throws even though the program handle stays in
        // the field. If no lighten texture was ever loaded, the texture id passed here is 0.
        this.released = true;
        GlUtil.deleteProgram(this.program);
        GlUtil.deleteTexture(this.lightenTexture);
    }
}
