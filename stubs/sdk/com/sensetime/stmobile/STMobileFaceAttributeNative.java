// Plain stand-in for SenseTime's native face SDK (com.sensetime.stmobile), which no package registry serves.
// Written from the app's callers. The face attribute detector: it makes no instance without its model or a licence.
package com.sensetime.stmobile;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class STMobileFaceAttributeNative {

    /**
     * Answers ST_E_FILE_NOT_FOUND (-7) when the model is not among the assets, else ST_E_INVALID_AUTH (-13).
     */
    public int createInstanceFromAssetFile(String modelName, AssetManager assetManager) {
        try {
            InputStream in = assetManager.open(modelName);
            in.close();
        } catch (IOException e) {
            return -7;
        }
        return -13;
    }
}
