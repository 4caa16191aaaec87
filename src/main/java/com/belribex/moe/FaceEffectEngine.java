/*
 * Wraps the native face-tracking, face-attribute, beautify and sticker engines behind one object
 * that is fed camera frames. The constructor runs the activation check first. It then loads the
 * human-action model and, when asked, the face-attribute model, turning that feature off if its
 * model fails to load. Each frame goes through detectHumanAction, and its result can then be
 * passed to notifyFaceDetected. Beauty values and stickers are set separately, and sticker
 * creation or switching runs on one background thread that publishes stickerPath and stickerReady
 * under the engine's lock.
 */
package com.belribex.moe;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.sensetime.stmobile.STBeautifyNative;
import com.sensetime.stmobile.STMobileAuthentificationNative;
import com.sensetime.stmobile.STMobileFaceAttributeNative;
import com.sensetime.stmobile.STMobileHumanActionNative;
import com.sensetime.stmobile.STMobileStickerNative;
import com.sensetime.stmobile.model.STHumanAction;
import com.sensetime.stmobile.model.STMobile106;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FaceEffectEngine {
    public static final String TAG;
    /**
     * Holds six beauty strengths; setBeautyParams copies them into the engine's own instance
     * rather than keeping the caller's object, so later edits to that object do nothing until it
     * is passed in again.
     */
    public static final class BeautyParams {
        public float smooth;
        public float whiten;
        public float ruddy;
        public float enlargeEye;
        public float shrinkFace;
        public float shrinkJaw;
        public BeautyParams() {}
        public BeautyParams(float smooth, float whiten, float ruddy, float enlargeEye, float shrinkFace, float shrinkJaw) {
            this.smooth = smooth;
            this.whiten = whiten;
            this.ruddy = ruddy;
            this.enlargeEye = enlargeEye;
            this.shrinkFace = shrinkFace;
            this.shrinkJaw = shrinkJaw;
        }
    }
    public interface FaceDetectCallback {
        void onFaceDetected(boolean success);
    }
    private Context appContext;
    public STBeautifyNative beautifyNative;
    public STMobileStickerNative stickerNative;
    public STMobileHumanActionNative humanActionNative;
    public STMobileFaceAttributeNative faceAttributeNative;
    public OrientationSensor orientationSensor;
    STHumanAction humanAction;
    public FaceDetectCallback detectListener;
    /**
     * Starts as the constructor flag and is cleared when the face-attribute model fails to load.
     */
    private boolean faceAttributeEnabled;
    /**
     * Set true only on the sticker thread after the native sticker instance is created; from then
     * on loadSticker switches stickers instead of creating one.
     */
    public boolean stickerReady;
    public boolean beautifyEnabled;
    public BeautyParams beautyParams;
    public boolean beautifyReady;
    /**
     * A single thread, so sticker creation and switching run one at a time in the order
     * loadSticker queued them.
     */
    public ExecutorService stickerExecutor;
    public int[] beautyTextureIds;
    public int[] stickerTextureIds;
    /**
     * Null when no sticker is active; written under the engine's lock and checked by
     * detectHumanAction before it asks the sticker for trigger actions.
     */
    public String stickerPath;
    static {
        TAG = FaceEffectEngine.class.getSimpleName();
    }
    public FaceEffectEngine(Context context, boolean faceAttribute) {
        this.appContext = context;
        this.faceAttributeEnabled = faceAttribute;
        this.orientationSensor = new OrientationSensor(context);
        this.stickerExecutor = Executors.newSingleThreadExecutor();
        checkActivation(context);
        this.humanActionNative = new STMobileHumanActionNative();
        this.faceAttributeNative = new STMobileFaceAttributeNative();
        this.beautifyNative = new STBeautifyNative();
        this.stickerNative = new STMobileStickerNative();
        this.humanAction = new STHumanAction();
        // The detection configuration given to the model depends only on whether face attributes
        // were requested.
        int detectConfig = faceAttribute ? 131568 : 328128;
        int humanActionModesValue = this.humanActionNative.createInstanceFromAssetFile("SenseME_HumanAction_5.2.0.model", detectConfig, this.appContext.getAssets());
        // A nonzero return is a failure code; it is logged, and the detector parameter below is
        // set only after a successful load.
        if (humanActionModesValue != 0) {
            Log.e(TAG, "mStHumanActionNative.createInstance() failed: " + humanActionModesValue);
        } else {
            this.humanActionNative.setParam(2, 0.35f);
        }
        if (this.faceAttributeEnabled) {
            int faceAttributeModesValue = this.faceAttributeNative.createInstanceFromAssetFile("SenseME_FaceAttribute_5.1.0.model", this.appContext.getAssets());
            if (faceAttributeModesValue != 0) {
                Log.e(TAG, "mStFaceAttributeNative.createInstance() failed: " + faceAttributeModesValue);
                this.faceAttributeEnabled = false;
            }
        }
    }
    /**
     * Ignores null. All six values are compared exactly with the stored ones. Only a difference,
     * or the first call when nothing is stored, copies them and, if beautifyEnabled, pushes each
     * one to its numbered native parameter. Calling twice with the same values pushes once.
     */
    public final void setBeautyParams(BeautyParams params) {
        if (params != null) {
            if (this.beautyParams == null || params.smooth != this.beautyParams.smooth || params.whiten != this.beautyParams.whiten || params.ruddy != this.beautyParams.ruddy || params.enlargeEye != this.beautyParams.enlargeEye || params.shrinkFace != this.beautyParams.shrinkFace || params.shrinkJaw != this.beautyParams.shrinkJaw) {
                if (this.beautyParams == null) {
                    this.beautyParams = new BeautyParams();
                }
                this.beautyParams.smooth = params.smooth;
                this.beautyParams.whiten = params.whiten;
                this.beautyParams.ruddy = params.ruddy;
                this.beautyParams.enlargeEye = params.enlargeEye;
                this.beautyParams.shrinkFace = params.shrinkFace;
                this.beautyParams.shrinkJaw = params.shrinkJaw;
                // Values stored while beautify is off are not pushed when it is turned on later,
                // because a repeat call with the same values is seen as no change.
                if (this.beautifyEnabled) {
                    this.beautifyNative.setParam(1, this.beautyParams.smooth);
                    this.beautifyNative.setParam(3, this.beautyParams.whiten);
                    this.beautifyNative.setParam(4, this.beautyParams.ruddy);
                    this.beautifyNative.setParam(5, this.beautyParams.enlargeEye);
                    this.beautifyNative.setParam(6, this.beautyParams.shrinkFace);
                    this.beautifyNative.setParam(7, this.beautyParams.shrinkJaw);
                }
            }
        }
    }
    /**
     * An empty or missing path clears stickerPath at once on the calling thread, which stops
     * detectHumanAction from requesting trigger actions. A valid path is handled on
     * stickerExecutor and is silently dropped once that executor is shut down.
     */
    public final void loadSticker(String stickerPath) {
        if (TextUtils.isEmpty(stickerPath) || !new File(stickerPath).exists()) {
            synchronized (this) {
                this.stickerPath = null;
            }
        } else if (!this.stickerExecutor.isShutdown() && !this.stickerExecutor.isTerminated()) {
            final String path = stickerPath;
            this.stickerExecutor.execute(new Runnable() {
                @Override
                public final void run() {
                    // The first load creates the native instance from the file; on a nonzero
                    // result stickerReady stays false, so the next load tries creation again.
                    if (!FaceEffectEngine.this.stickerReady) {
                        int initResult = FaceEffectEngine.this.stickerNative.createInstance(null, path);
                        if (initResult != 0) {
                            Log.e(FaceEffectEngine.TAG, "mStStickerNative.createInstance() failed: " + initResult);
                        } else {
                            new StringBuilder("mStStickerNative.createInstance() success: ").append(path);
                            synchronized (FaceEffectEngine.this) {
                                FaceEffectEngine.this.stickerReady = true;
                            }
                        }
                    } else {
                        new StringBuilder("changeSticker: ").append(path);
                        FaceEffectEngine.this.stickerNative.changeSticker(path);
                    }
                    synchronized (FaceEffectEngine.this) {
                        FaceEffectEngine.this.stickerPath = path;
                    }
                }
            });
        }
    }
    /**
     * Runs detection on a BGR frame and returns the result turned back into the image's
     * orientation by humanActionRotateAndMirror. cameraType 1 counts as facing 1 and any other
     * value as 0. That facing and the shared device rotation pick the rotation passed to the
     * detector.
     */
    public final STHumanAction detectHumanAction(int width, int height, byte[] bgrData, boolean detectStickerActions, int cameraType, int imageRotationRef) {
        long actionType = 1;
        int baseRotation = 2;
        int cameraFacing;
        if (cameraType == 1) {
            cameraFacing = 1;
        } else {
            cameraFacing = 0;
        }
        int rotation = OrientationSensor.currentRotation.rotation;
        // Base rotation from the device orientation; the back camera held upright maps to 0
        if (cameraFacing != 0 || rotation != 0) {
            if (cameraFacing == 0 && rotation == 2) {
                baseRotation = 0;
            } else {
                baseRotation = rotation;
            }
        }
        // Tracing the branch above: facing 0 swaps rotations 0 and 2 and keeps 1 and 3, while
        // facing 1 keeps the rotation as it is. XOR 2 then moves the result two steps when the
        // reference is 270 and the base is odd, or 90 and the base is even. For example, reference
        // 90 with base 2 gives 0, and reference 270 with base 1 gives 3.
        int detectRotation = (imageRotationRef == 270 && (baseRotation & 1) == 1) || (imageRotationRef == 90 && (baseRotation & 1) == 0) ? baseRotation ^ 2 : baseRotation;
        // Bit 1 is always requested; the sticker's trigger actions are added only when a sticker
        // instance exists and a nonempty path is active.
        if (detectStickerActions && this.stickerReady && this.stickerPath != null && !"".equals(this.stickerPath)) {
            actionType = 1 | this.stickerNative.getTriggerAction();
        }
        return STHumanAction.humanActionRotateAndMirror(this.humanActionNative.humanActionDetect(bgrData, 3, actionType, detectRotation, height, width), width, height, cameraType, imageRotationRef);
    }
    /**
     * Packs pixels row after row into 3 bytes each, in blue, green, red order, dropping alpha. A
     * 2x2 bitmap gives 12 bytes, and an opaque red pixel becomes 0, 0, -1 as signed bytes, which
     * is 255 in the red slot.
     */
    static byte[] bitmapToBgrBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int numPixels = width * height;
        byte[] bgrBytes = new byte[(numPixels * 3)];
        int[] argb = new int[numPixels];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        for (int i = 0; i < numPixels; i++) {
            int pixel = argb[i];
            int red = Color.red(pixel);
            int green = Color.green(pixel);
            bgrBytes[i * 3] = (byte) Color.blue(pixel);
            bgrBytes[(i * 3) + 1] = (byte) green;
            bgrBytes[(i * 3) + 2] = (byte) red;
        }
        return bgrBytes;
    }
    /**
     * Reports true for a null result; otherwise reports true only if getMobileFaces returned a
     * non-null, non-empty array. With no listener, nothing is called.
     */
    public final void notifyFaceDetected(STHumanAction humanAction) {
        boolean hasFace = true;
        if (this.detectListener != null) {
            if (humanAction != null) {
                STMobile106[] faces = humanAction.getMobileFaces();
                if (faces == null || faces.length <= 0) {
                    hasFace = false;
                }
                this.detectListener.onFaceDetected(hasFace);
            } else {
                this.detectListener.onFaceDetected(true);
            }
        }
    }
    /**
     * Steps the shared rotation back by one with wraparound. Rotation 2 gives 1, and for 0, where
     * the step goes negative, 0 XOR 3 gives 3, so 0, 1, 2 and 3 map to 3, 0, 1 and 2.
     */
    public static int getPrevRotation() {
        int currentRotation = OrientationSensor.currentRotation.rotation;
        int prevRotation = currentRotation - 1;
        if (prevRotation < 0) {
            return currentRotation ^ 3;
        }
        return prevRotation;
    }
    /**
     * Reads the license asset into a string with a newline after each line, then validates the
     * stored activation code from private preferences against it. A valid code returns true.
     * Otherwise a new code is generated and stored, giving true on success and false on failure.
     * An I/O error is printed and keeps whatever was read so far.
     */
    private static boolean checkActivation(Context context) {
        String line;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        StringBuilder licenseBuffer = new StringBuilder();
        try {
            inputStreamReader = new InputStreamReader(context.getResources().getAssets().open(""));
            reader = new BufferedReader(inputStreamReader);
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                licenseBuffer.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        // An empty license returns false before the preferences are opened or changed.
        if (licenseBuffer.toString().length() == 0) {
            return false;
        }
        String licenseStr = licenseBuffer.toString();
        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences("activate_code_file", 0);
        String currentActiveCode = sharedPrefs.getString("activate_code", null);
        // A zero result from the native check means the stored code matches this license.
        if (!TextUtils.isEmpty(currentActiveCode) && STMobileAuthentificationNative.checkActiveCodeFromBuffer(context, licenseStr, licenseStr.length(), currentActiveCode, currentActiveCode.length()) == 0) {
            return true;
        }
        Log.e(TAG, "invalid activeCode");
        String genCode = STMobileAuthentificationNative.generateActiveCodeFromBuffer(context, licenseStr, licenseStr.length());
        if (genCode == null || genCode.length() == 0) {
            // An empty stored value counts as absent on the next call, so generation is tried
            // again then.
            sharedPrefs.edit().putString("activate_code", "").commit();
            Log.e(TAG, "gen activeCode error: " + genCode);
            return false;
        }
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("activate_code", genCode);
        editor.commit();
        return true;
    }
}
