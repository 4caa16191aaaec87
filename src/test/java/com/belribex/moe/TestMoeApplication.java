package com.belribex.moe;

import com.facebook.soloader.SoLoader;

/**
 * The app under Robolectric (robolectric.properties names it): SoLoader, which Fresco starts, finds no
 * native library folder on a desktop JVM, so it runs in its test mode; the rest is MoeApplication's own start.
 */
public class TestMoeApplication extends MoeApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
