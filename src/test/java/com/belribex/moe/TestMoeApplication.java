package com.belribex.moe;

import com.belribex.server.AppServer;
import com.facebook.soloader.SoLoader;

import java.io.IOException;

/**
 * The app under Robolectric (robolectric.properties names it): the server replacement runs on loopback and
 * the moe.baseUrl setting points the app at it before any app code runs; SoLoader, which Fresco starts,
 * finds no native library folder on a desktop JVM, so it runs in its test mode. The rest is MoeApplication's.
 */
public class TestMoeApplication extends MoeApplication {
    @Override
    public void onCreate() {
        try {
            AppServer.shared();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
