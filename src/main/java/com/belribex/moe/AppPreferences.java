/*
 * Mirrors the entries of one private SharedPreferences file into public static fields, so other
 * code can read settings without a Context. Each save method writes one key with apply() and then
 * calls loadPreferences. loadPreferences refreshes every field it reads, so those fields match the
 * file right after a save. loadPreferences must run once before the fields are read; until then
 * they keep their declared initial values. Key fields name the stored entries and value fields
 * hold their cached copies.
 */
package com.belribex.moe;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPreferences {

    /**
     * Reassigned from the caller's Context at the start of every method, so no method depends on
     * an earlier call having set it.
     */
    private static SharedPreferences prefs;

    /**
     * Public and non-final. Every method reads it at call time, so changing it redirects later
     * reads and writes to another file.
     */
    public static String prefsFileName = "User_Infos";

    public static String firstIntoCutPastValue = "";
    public static String languageTypeValue = "";
    public static String officialTypeListValue = "";

    public static String firstIntoCutPastKey = "firstintocutpast";
    public static String languageTypeKey = "languagetype";
    public static String officialTypeListKey = "guanfangtypelist";

    public static String updateConfigKey = "updateConfig";
    public static String updateConfigValue = "";

    public static String spareValueA = "";

    public static String isNeedUpdateKey = "isNeedUpdate";
    public static boolean isNeedUpdateValue = false;

    public static String spareValueB = "";

    public static String giftIconKey = "giftIcon";
    public static String giftIconValue = "";

    public static String giftUrlKey = "giftUrl";
    public static String giftUrlValue = "";

    public static String adLaunchKey = "adLaunch";
    public static boolean adLaunchValue = false;

    public static String adPhotoBannerKey = "adPhotoBanner";
    public static boolean adPhotoBannerValue = false;

    public static String adInterstitialKey = "adInterstitial";
    public static boolean adInterstitialValue = false;

    public static String adSettingKey = "adSetting";
    public static boolean adSettingValue = false;

    public static String adQuitAppKey = "adQuitApp";
    public static boolean adQuitAppValue = false;

    public static String adQuitPicEditKey = "adQuitPicEdit";
    public static boolean adQuitPicEditValue = false;

    public static String adGifBoxKey = "adGifBox";
    public static String adGifBoxValue = "";

    public static String navigationBannerKey = "navigationBanner";
    public static String navigationBannerValue = "";

    public static String navigationGalleryKey = "navigationGallery";
    public static String navigationGalleryValue = "";

    public static String appCodeKey = "appcode";
    public static String appCodeValue = "";

    public static String firstBindingKey = "firstBinding";
    public static String firstBindingValue = "";

    public static String stickerNewIdKey = "stickerNewId";
    public static String stickerNewIdValue = "";

    public static String stickerNewShowKey = "stickerNewShow";
    public static long stickerNewShowValue = 0;

    public static String templateNewIdKey = "templatNewId";
    public static String templateNewIdValue = "";

    public static String templateNewShowKey = "templatNewShow";
    public static long templateNewShowValue = 0;

    public static String firstInstallKey = "firstInstall";
    public static String firstInstallValue = "";

    public static String fullScreenKey = "fullScreen";
    public static String fullScreenValue = "";

    public static String reservedValue = "";

    /**
     * apply() updates the in-memory SharedPreferences at once and writes to disk in the
     * background, so the loadPreferences call right after it already sees the new value. The key
     * need not be one that loadPreferences reads; the write still lands in the file.
     */
    public static void saveBoolean(Context context, String key,
                                   boolean value) {
        prefs = context.getSharedPreferences(AppPreferences.prefsFileName,
                Context.MODE_PRIVATE);

        prefs.edit().putBoolean(key, value).apply();
        loadPreferences(context);
    }

    /**
     * Same write-then-reload sequence as saveBoolean, for strings. A null value removes the key,
     * so the next load falls back to that key's default.
     */
    public static void saveString(Context context, String key, String value) {

        prefs = context.getSharedPreferences(AppPreferences.prefsFileName,
                Context.MODE_PRIVATE);
        prefs.edit().putString(key, value).apply();
        loadPreferences(context);
    }


    /**
     * Each getter returns the stored value, or the given default when the key is absent; on a
     * fresh file, for example, languageTypeValue becomes "11" and firstIntoCutPastValue becomes
     * "o". A key stored under a different type than the one read here makes the getter throw
     * ClassCastException, so each key must be written with the matching save method. Value fields
     * not read here change only by direct assignment.
     */
    public static void loadPreferences(Context context) {

        prefs = context.getSharedPreferences(AppPreferences.prefsFileName,
                Context.MODE_PRIVATE);

        AppPreferences.firstIntoCutPastValue = prefs.getString(AppPreferences.firstIntoCutPastKey, "o");
        AppPreferences.languageTypeValue = prefs.getString(AppPreferences.languageTypeKey, "11");
        AppPreferences.officialTypeListValue = prefs.getString(
                AppPreferences.officialTypeListKey, "");

        AppPreferences.updateConfigValue = prefs.getString(AppPreferences.updateConfigKey, "");

        AppPreferences.isNeedUpdateValue = prefs.getBoolean(AppPreferences.isNeedUpdateKey, false);

        AppPreferences.giftIconValue = prefs.getString(AppPreferences.giftIconKey, "");
        AppPreferences.giftUrlValue = prefs.getString(AppPreferences.giftUrlKey, "");

        AppPreferences.adPhotoBannerValue = prefs.getBoolean(AppPreferences.adPhotoBannerKey, false);
        AppPreferences.adInterstitialValue = prefs.getBoolean(AppPreferences.adInterstitialKey, false);
        AppPreferences.adSettingValue = prefs.getBoolean(AppPreferences.adSettingKey, false);

        AppPreferences.appCodeValue = prefs.getString(AppPreferences.appCodeKey, "");

        AppPreferences.firstBindingValue = prefs.getString(AppPreferences.firstBindingKey, "");

        AppPreferences.stickerNewIdValue = prefs.getString(AppPreferences.stickerNewIdKey, "");
        AppPreferences.templateNewIdValue = prefs.getString(AppPreferences.templateNewIdKey, "");
        // These long fields read 0 until markLongFlag stores 1 under their keys.
        AppPreferences.stickerNewShowValue = prefs.getLong(AppPreferences.stickerNewShowKey, 0);
        AppPreferences.templateNewShowValue = prefs.getLong(AppPreferences.templateNewShowKey, 0);

        AppPreferences.firstInstallValue = prefs.getString(AppPreferences.firstInstallKey, "");
        AppPreferences.adQuitAppValue = prefs.getBoolean(AppPreferences.adQuitAppKey, false);
        AppPreferences.adQuitPicEditValue = prefs.getBoolean(AppPreferences.adQuitPicEditKey, false);
        AppPreferences.adLaunchValue = prefs.getBoolean(AppPreferences.adLaunchKey, false);

        AppPreferences.fullScreenValue = prefs.getString(AppPreferences.fullScreenKey,"");

    }



    /**
     * Stores the long 1 under key and reloads, so a long field read from that key, such as
     * stickerNewShowValue, goes from 0 to 1; calling it again changes nothing.
     */
    public static void markLongFlag(Context context, String key) {


        prefs = context.getSharedPreferences(AppPreferences.prefsFileName,
                Context.MODE_PRIVATE);

        prefs.edit().putLong(key, 1).apply();

        loadPreferences(context);
    }
}
