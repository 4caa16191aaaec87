/*
 * Gives app-wide access to the default shared preferences through static getters and setters. The
 * static prefs field is assigned only in the private constructor, so getInstance must have been
 * called once before any static method runs, or prefs is null. getInstance uses double-checked
 * locking on a volatile field, so the context from the first call is the one used, and contexts
 * passed later are ignored. Every setter goes through putValue, and each getter supplies its own
 * default.
 */
package com.belribex.moe;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsHelper {

    private static volatile PrefsHelper instance = null;
    private static SharedPreferences prefs;

    private PrefsHelper(Context context) {
        // The constructor runs at most once, through getInstance, so prefs is assigned only once.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PrefsHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (PrefsHelper.class) {
                if (instance == null) {
                    instance = new PrefsHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Only String, Integer, Boolean and Long values are written. Any other type, or null, writes
     * nothing, although apply still runs.
     */
    public static void putValue(String key, Object value){
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof String){
            editor.putString(key, (String) value);
        } else if (value instanceof Integer){
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean){
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long){
            editor.putLong(key, (Long) value);
        }
        // apply commits asynchronously, so a read in the same process sees the new value, but it
        // may not be on disk yet.
        editor.apply();
    }

    public static String getVersionCode(){
        return prefs.getString(PreferenceKeys.versionCodeKey, "");
    }

    public static boolean isHdEnabled() {
        // HD and watermark default to on, and the other switches default to off.
        return prefs.getBoolean(PreferenceKeys.settingSwitchHdKey, true);
    }

    public static boolean isWaterMarkEnabled() {
        return prefs.getBoolean(PreferenceKeys.settingSwitchWaterMarkKey, true);
    }

    public static boolean isStickerSaveEnabled() {
        return prefs.getBoolean(PreferenceKeys.settingSwitchStickerSaveKey, false);
    }

    public static Long getLastValidSticker() {
        // The stored long is boxed to Long, and it is 0 when the key was never set.
        return prefs.getLong(PreferenceKeys.lastValidStickerKey, 0);
    }

    public static void setCameraCountCapture(boolean enabled) {
        putValue(PreferenceKeys.cameraCountCaptureKey, enabled);
    }

    public static boolean isCameraCountCapture() {
        return prefs.getBoolean(PreferenceKeys.cameraCountCaptureKey, false);
    }

    public static void setCameraTouchCapture(boolean enabled) {
        putValue(PreferenceKeys.cameraTouchCaptureKey, enabled);
    }

    public static boolean isCameraTouchCapture() {
        return prefs.getBoolean(PreferenceKeys.cameraTouchCaptureKey, false);
    }

    public static void setCameraAutoSave(boolean enabled) {
        putValue(PreferenceKeys.cameraAutoSaveKey, enabled);
    }

    public static boolean isCameraAutoSave() {
        return prefs.getBoolean(PreferenceKeys.cameraAutoSaveKey, false);
    }

}
