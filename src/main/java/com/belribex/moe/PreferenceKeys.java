/*
 * Holds string keys as public static fields whose values are the literal text of each key. The
 * fields are not final, so any code can reassign them at run time. Code that looks a value up uses
 * the stored text, not the field name.
 */
package com.belribex.moe;

public final class PreferenceKeys {
    public static String appStartCountKey = "appStartCount";

    public static String startProSwitchKey = "startProSwitch";
    public static String startProBeforeSaveKey = "startProBeforeSvae";
    public static String saveAfterStartProKey = "saveAfterStartPro";

    public static String saveBeforeStartProKey = "saveBeforeStartPro";

    public static String interstitialProUrlKey = "interstitialProUrl";

    public static String adClickCountKey = "adClickCount";

    public static String firstTimeOnDayKey = "firsttimeonday";
    public static String dayKey = "day";

    public static String firstOpenDayKey = "firstOpenDay";
    public static String versionCodeKey = "versioncode";
    public static String highQualityKey = "highQuality";
    public static String saveAfterShowH5Key = "saveAfterShowH5";

    public static String welcomeAfterShowProKey = "welcomeAfterShowPro";
    public static String welcomeAfterShowProOffKey = "welcomeAfterShowProOff";

    public static String settingSwitchHdKey = "settingSwitchHd";
    public static String settingSwitchWaterMarkKey = "settingSwitchWaterMark";
    public static String settingSwitchStickerSaveKey = "settingSwitchStickerSave";

    public static String lastValidStickerKey = "lastValidSticker";

    public static String cameraCountCaptureKey = "cameraCountCapture";
    public static String cameraTouchCaptureKey = "cameraTouchCapture";

    public static String cameraAutoSaveKey = "cameraAutoSave";
}
