// Plain stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves.
// Written from the app's callers: the SDK handle that activities release when they close.
package com.umeng.socialize;

import android.content.Context;

public class UMShareAPI {

    private static UMShareAPI instance;

    public static UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void release() {
        instance = null;
    }
}
