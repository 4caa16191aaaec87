// Plain stand-in for SenseTime's native face SDK (com.sensetime.stmobile), which no package registry serves.
// Written from the app's callers. The sticker renderer: without a licence it makes no instance, asks for no face
// action, and leaves the input texture as it is.
package com.sensetime.stmobile;

import android.content.Context;

import com.sensetime.stmobile.model.STHumanAction;

public class STMobileStickerNative {

    /** Answers ST_E_INVALID_AUTH (-13): no licence has been activated. */
    public int createInstance(Context context, String stickerPath) {
        return -13;
    }

    /** Answers ST_E_HANDLE (-2): there is no instance to change. */
    public int changeSticker(String stickerPath) {
        return -2;
    }

    /** No sticker is loaded, so no face action is asked for. */
    public long getTriggerAction() {
        return 0;
    }

    /** Answers ST_E_HANDLE (-2) and writes nothing to the output texture. */
    public int processTexture(int textureIn, STHumanAction humanAction, int rotate, int width, int height, int frontStickerRotate, boolean needsMirror, int textureOut) {
        return -2;
    }
}
