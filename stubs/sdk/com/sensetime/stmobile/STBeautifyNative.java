// Plain stand-in for SenseTime's native face SDK (com.sensetime.stmobile), which no package registry serves.
// Written from the app's callers. The beautifier: without a licence it makes no instance, and it leaves the input
// texture as it is.
package com.sensetime.stmobile;

import com.sensetime.stmobile.model.STHumanAction;

public class STBeautifyNative {

    /** Answers ST_E_INVALID_AUTH (-13): no licence has been activated. */
    public int createInstance() {
        return -13;
    }

    /** Answers ST_E_HANDLE (-2): there is no instance to set. */
    public int setParam(int type, float value) {
        return -2;
    }

    /** Answers ST_E_HANDLE (-2) and writes nothing to the output texture. */
    public int processTexture(int textureIn, int width, int height, STHumanAction humanActionIn, int textureOut, STHumanAction humanActionOut) {
        return -2;
    }

    public void destroyInstance() {
    }
}
