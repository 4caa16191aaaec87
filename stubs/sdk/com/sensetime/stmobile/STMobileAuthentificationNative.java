// Plain stand-in for SenseTime's native face SDK (com.sensetime.stmobile), which no package registry serves.
// Written from the app's callers. Its licence check always refuses: no active code is accepted and none is made.
package com.sensetime.stmobile;

import android.content.Context;

public class STMobileAuthentificationNative {

    /** Answers ST_E_INVALID_AUTH (-13): the code is not accepted. */
    public static int checkActiveCodeFromBuffer(Context context, String licenseBuffer, int licenseSize, String activeCode, int activeCodeSize) {
        return -13;
    }

    /** Makes no active code: answers null, as the SDK does when generation fails. */
    public static String generateActiveCodeFromBuffer(Context context, String licenseBuffer, int licenseSize) {
        return null;
    }
}
