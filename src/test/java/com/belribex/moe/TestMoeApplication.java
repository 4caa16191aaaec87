package com.belribex.moe;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric uses this in place of MoeApplication (the Test prefix is its convention): the JVM
 * has no native library folder, so SoLoader is put in test mode before Fresco starts.
 */
public class TestMoeApplication extends MoeApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
