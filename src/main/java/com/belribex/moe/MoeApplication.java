/*
 * Keeps the running app in a static instance, set up in onCreate with a cached thread pool and
 * Fresco, so the static helpers can reach package, resources and system services without a
 * Context. The helpers read package info, manifest meta-data, screen configuration and
 * connectivity anew on each call. getDeviceInfo gathers all of these, with Build, memory, display
 * and locale facts, into one DeviceInfo. Every static helper reads instance, so each works only
 * after onCreate has run.
 */
package com.belribex.moe;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.belribex.moe.entity.DeviceInfo;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The application: holds the one app instance, the shared thread pool and the app-wide flags, and
 * answers version, channel, screen, device and network questions.
 */
public class MoeApplication extends Application {

    /**
     * Set in onCreate, before any screen starts; the static config holders read it on class load.
     */
    public static MoeApplication instance;

    public Executor threadPool;
    /**
     * True while an update download runs.
     */
    public boolean downloading = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // A cached pool creates threads as tasks need them and reuses idle ones, so it has no
        // fixed size.
        threadPool = Executors.newCachedThreadPool();
        Fresco.initialize(this);
    }

    public static void onWelcomeCreated() {
        // The server config is fetched once per start of the welcome screen.
        new ConfigFetcher().fetch();
    }

    /**
     * If the app's own package is not found, this returns null; both callers below turn that null
     * into an empty string.
     */
    private static PackageInfo getPackageInfo() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The version code as text.
     */
    public static String getAppCode() {
        PackageInfo info = getPackageInfo();
        // versionCode is an int, so a code of 42 becomes "42".
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    /**
     * The channel named by the manifest meta-data UMENG_CHANNEL, or "" without one.
     */
    public static String getChannel() {
        try {
            ApplicationInfo info = instance.getPackageManager()
                    .getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA);
            // A key that is present but holds null counts as absent; String.valueOf also turns a
            // number stored in meta-data into text.
            if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
                return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "";
    }

    /**
     * The screen size class: small, normal, large or xlarge.
     */
    public static String getScreenSize() {
        // Any other value, including SCREENLAYOUT_SIZE_UNDEFINED, falls through to "undefined".
        switch (getScreenSizeFlag()) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    private static int getScreenSizeFlag() {
        // Keeps only the size bits of screenLayout, so the long and other layout bits cannot spoil
        // the match in getScreenSize.
        return instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service there is no way to tell, so the answer is offline.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * The device, screen and app facts sent with a feedback message.
     */
    public static DeviceInfo getDeviceInfo() {
        DeviceInfo info = new DeviceInfo();
        info.uuid = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        info.brand = Build.BRAND;
        info.model = Build.MODEL;
        info.manufacturer = Build.MANUFACTURER;
        info.platformVersion = Build.VERSION.RELEASE;
        info.apiLevel = Build.VERSION.SDK_INT;
        info.abi = Build.CPU_ABI;
        // Joins every supported ABI with commas and no spaces; two entries give, for example,
        // "arm64-v8a,armeabi-v7a".
        StringBuilder abis = new StringBuilder();
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abis.length() > 0) {
                abis.append(',');
            }
            abis.append(abi);
        }
        info.supportedAbis = abis.toString();
        ActivityManager activityManager = (ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE);
        // getGlEsVersion gives the OpenGL ES version as text, such as "2.0".
        info.glesVersion = activityManager.getDeviceConfigurationInfo().getGlEsVersion();
        info.maxMemory = Runtime.getRuntime().maxMemory();
        info.largeMemory = activityManager.getLargeMemoryClass();
        DisplayMetrics dm = instance.getResources().getDisplayMetrics();
        info.width = dm.widthPixels;
        info.height = dm.heightPixels;
        // The same pixels as width and height, written as one text such as "1080x1920".
        info.wxh = dm.widthPixels + "x" + dm.heightPixels;
        info.density = dm.density;
        info.densityDpi = dm.densityDpi;
        info.screenSizeFlag = getScreenSizeFlag();
        info.screenSizeDesc = getScreenSize();
        // Masking screenLayout with the long mask leaves only the long-or-not bits, which are
        // compared with SCREENLAYOUT_LONG_YES below.
        info.screenAspectFlag = instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
        info.screenAspectDesc = info.screenAspectFlag == Configuration.SCREENLAYOUT_LONG_YES ? "long" : "notlong";
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // totalMem is the device's total RAM in bytes, while maxMemory above is this process's
        // heap limit.
        info.memory = memoryInfo.totalMem;
        info.cpuCores = Runtime.getRuntime().availableProcessors();
        Locale locale = ActivityLifecycleHelper.getCurrentLocale(instance);
        info.language = locale.getLanguage();
        info.region = locale.getCountry();
        info.appVersion = getVersionName();
        info.appChannel = getChannel();
        // uid and uname are always sent as empty strings from here.
        info.uid = "";
        info.uname = "";
        return info;
    }
}
