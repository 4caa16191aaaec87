// Plain stand-in for SenseTime's native face SDK (com.sensetime.stmobile), which no package registry serves.
// Written from the app's callers. The face tracker: without its model file it makes no instance, without a
// licence it makes none either, and detection finds no face.
package com.sensetime.stmobile;

import android.content.res.AssetManager;

import com.sensetime.stmobile.model.STHumanAction;

import java.io.IOException;
import java.io.InputStream;

public class STMobileHumanActionNative {

    public int createInstanceFromAssetFile(String modelName, int config, AssetManager assetManager) {
        return createFromModel(modelName, assetManager);
    }

    /**
     * Answers ST_E_FILE_NOT_FOUND (-7) when the model is not among the assets, else ST_E_INVALID_AUTH (-13):
     * no licence has been activated. STMobileFaceAttributeNative answers the same.
     */
    static int createFromModel(String modelName, AssetManager assetManager) {
        try {
            InputStream in = assetManager.open(modelName);
            in.close();
        } catch (IOException e) {
            return -7;
        }
        return -13;
    }

    /** Answers ST_E_HANDLE (-2): there is no instance to set. */
    public int setParam(int type, float value) {
        return -2;
    }

    /** Finds no face: an action holding no faces. */
    public STHumanAction humanActionDetect(byte[] image, int format, long detectConfig, int rotate, int width, int height) {
        return new STHumanAction();
    }

    public void destroyInstance() {
    }
}
