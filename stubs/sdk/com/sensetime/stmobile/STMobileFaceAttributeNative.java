// Plain stand-in for SenseTime's native face SDK (com.sensetime.stmobile), which no package registry serves.
// Written from the app's callers. The face attribute detector: it makes no instance without its model or a licence.
package com.sensetime.stmobile;

import android.content.res.AssetManager;

public class STMobileFaceAttributeNative {

    /** Answers as STMobileHumanActionNative.createFromModel: -7 without the model, else -13. */
    public int createInstanceFromAssetFile(String modelName, AssetManager assetManager) {
        return STMobileHumanActionNative.createFromModel(modelName, assetManager);
    }
}
