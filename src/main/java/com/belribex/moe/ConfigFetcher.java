/*
 * Fetches the app configuration from the server and stores what comes back. fetch posts a
 * timestamp, appId, channel, a sign over the timestamp and the common device fields to
 * cameraSeries/config.php. The reply goes to responseCallback. ConfigCallback.onSuccess parses it
 * as a ConfigResult and, only when code is "0" and data is present, writes flags and URLs into
 * AppPreferences, PrefsHelper, CommConfig and AdConfigHolder. The other callback methods take no
 * lasting action.
 */
package com.belribex.moe;

import com.belribex.moe.entity.AdConfigResult;
import com.belribex.moe.entity.CommConfig;
import com.belribex.moe.entity.ConfigInfo;
import com.belribex.moe.entity.ConfigResult;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// 处理服务器返回的配置信息
public final class ConfigFetcher {

    /**
     * Created once per fetcher and reused by every fetch call.
     */
    public ConfigCallback responseCallback = new ConfigCallback();

    /**
     * Asks the server for the app config; responseCallback applies the answer.
     */
    public final void fetch() {
        String url = ApiHelper.BASE_URL + "cameraSeries/config.php";
        // The same ts is sent as a parameter and fed to addSign, so the sign matches the value the
        // server receives.
        String ts = IdGenerator.generate();
        Map<String, String> params = new HashMap<>();
        params.put("ts", ts);
        params.put("appId", ApiHelper.signPrefix);
        params.put("chn", MoeApplication.getChannel());
        ApiHelper.addSign(params, ts);
        // Added after the sign, so the common fields are not part of the hashed value.
        ApiHelper.addCommonParams(params);
        ApiHelper.post(url, params, responseCallback);
    }

    public final class ConfigCallback extends ResultCallback {
        @Override
        public final void onBefore(HttpRequest request, int id) {
        }

        @Override
        public final void onStart(int taskId) {
        }

        @Override
        public final void onFailure(Exception e) {
            e.printStackTrace();
            new StringBuilder("onFailure:").append(e.getMessage());
        }

        @Override
        public final void onProgress(float percent, long total, int id) {
            int progress = (int) (percent * 100);
            new StringBuilder("inProgress:").append(progress);
        }

        @Override
        public final void onSuccess(Object o) {
            // The response body is expected as a String. If it is not valid JSON, the parse error
            // is swallowed and result stays null, so nothing is applied.
            String response = (String) o;
            ConfigResult result = null;
            try {
                result = new Gson().fromJson(response, ConfigResult.class);
            } catch (Exception ignored) {
            }
            if (result != null && result.getCode() != null && result.getCode().equals("0")) {
                ConfigInfo configInfo = result.getData();
                if (configInfo != null) {
                    // Stored as the text "true" or "false".
                    AppPreferences.spareValueB = "" + configInfo.isAppCheck();
                    if (configInfo.getFullScreen() != null && configInfo.getFullScreen().size() > 0) {
                        String limitJson = "";
                        try {
                            limitJson = new Gson().toJson(configInfo.getFullScreen());
                        } catch (Exception ignored) {
                        }
                        // If serialising fullScreen fails, limitJson stays empty and the whole
                        // method returns here. Every setting below is then skipped for this
                        // response.
                        if (limitJson.equals("")) {
                            return;
                        }
                        AppPreferences.saveString(MoeApplication.instance, AppPreferences.fullScreenKey, limitJson);
                    }
                    if (configInfo.getStickerNew() != null && configInfo.getStickerNew().getId() != null) {
                        String id = configInfo.getStickerNew().getId();
                        // A new-sticker badge is flagged only when the id is not "0", differs from
                        // the stored id, and firstInstallValue is non-empty. For example, a stored
                        // "12" against a server "13" flags it, while "12" again does not. The id
                        // is saved whatever the outcome.
                        if (!id.equals("0")
                                && !id.equals(AppPreferences.stickerNewIdValue)
                                && !AppPreferences.firstInstallValue.equals("")) {
                            AppPreferences.markLongFlag(MoeApplication.instance, AppPreferences.stickerNewShowKey);
                        }
                        AppPreferences.saveString(MoeApplication.instance, AppPreferences.stickerNewIdKey, id);
                    }
                    if (configInfo.getTemplateNew() != null && configInfo.getTemplateNew().getId() != null) {
                        String id = configInfo.getTemplateNew().getId();
                        // Same rule as the sticker id above, using the template keys.
                        if (!id.equals("0")
                                && !id.equals(AppPreferences.templateNewIdValue)
                                && !AppPreferences.firstInstallValue.equals("")) {
                            AppPreferences.markLongFlag(MoeApplication.instance, AppPreferences.templateNewShowKey);
                        }
                        AppPreferences.saveString(MoeApplication.instance, AppPreferences.templateNewIdKey, id);
                    }

                    // The raw response is parsed a second time as AdConfigResult, but only when
                    // its text contains both "code" and "tjUrl".
                    if (response != null && response.contains("code") && response.contains("tjUrl")) {
                        AdConfigHolder.adConfig = new Gson().fromJson(response, AdConfigResult.class);
                        AdConfigHolder.tjUrl = AdConfigHolder.adConfig.getData().getAdConfig().getTjUrl();
                    }

                    // If adSwitch or any of its values is missing, the exception is swallowed.
                    // Switches saved before the failing one stay written and later ones are left
                    // as they were.
                    try {
                        AppPreferences.saveBoolean(MoeApplication.instance, AppPreferences.adSettingKey, configInfo.getAdSwitch().getSetting());
                        AppPreferences.saveBoolean(MoeApplication.instance, AppPreferences.adInterstitialKey, configInfo.getAdSwitch().getInterstitial());
                        AppPreferences.saveBoolean(MoeApplication.instance, AppPreferences.adPhotoBannerKey, configInfo.getAdSwitch().getBanner());
                        AppPreferences.saveBoolean(MoeApplication.instance, AppPreferences.adQuitAppKey, configInfo.getAdSwitch().getQuitApp());
                        AppPreferences.saveBoolean(MoeApplication.instance, AppPreferences.adQuitPicEditKey, configInfo.getAdSwitch().getQuitPicEdit());
                        AppPreferences.saveBoolean(MoeApplication.instance, AppPreferences.adLaunchKey, configInfo.getAdSwitch().getLaunch());
                        AppPreferences.saveBoolean(MoeApplication.instance, AppPreferences.adGifBoxKey, configInfo.getAdSwitch().getGifBox());
                        AppPreferences.saveBoolean(MoeApplication.instance, AppPreferences.navigationBannerKey, configInfo.getAdSwitch().getHomeBanner());
                        AppPreferences.saveBoolean(MoeApplication.instance, AppPreferences.navigationGalleryKey, configInfo.getAdSwitch().getHomeGallery());
                    } catch (Exception ignored) {
                    }
                    // Each URL replaces its CommConfig default only when the server sends a
                    // non-empty value.
                    if (configInfo.getShareUrl() != null && !configInfo.getShareUrl().equals(""))
                        CommConfig.APP_SHARE_URL = configInfo.getShareUrl();
                    if (configInfo.getHelpUrl() != null && !configInfo.getHelpUrl().equals(""))
                        CommConfig.sAppHelpUrl = configInfo.getHelpUrl();
                    if (configInfo.getMarketingUrl() != null && !configInfo.getMarketingUrl().equals(""))
                        CommConfig.sAppMarketingUrl = configInfo.getMarketingUrl();
                    if (configInfo.getNowTs() != null && !configInfo.getNowTs().equals("")) {
                        CommConfig.NOW_TS = configInfo.getNowTs();
                    }

                    if (configInfo.getInterstitialProSwitch() != null) {
                        PrefsHelper.getInstance(MoeApplication.instance).putValue(PreferenceKeys.startProSwitchKey,
                                configInfo.getInterstitialProSwitch().isProSwitch());

                        PrefsHelper.getInstance(MoeApplication.instance).putValue(PreferenceKeys.startProBeforeSaveKey,
                                configInfo.getInterstitialProSwitch().isBeforeSave());

                        PrefsHelper.getInstance(MoeApplication.instance).putValue(PreferenceKeys.interstitialProUrlKey,
                                configInfo.getInterstitialProSwitch().getUrl());
                    }

                    if (configInfo.getGift() != null) {
                        AppPreferences.saveString(MoeApplication.instance, AppPreferences.giftIconKey, configInfo.getGift().getIcon());
                        AppPreferences.saveString(MoeApplication.instance, AppPreferences.giftUrlKey, configInfo.getGift().getUrl());
                    }

                    // A negative compareTo means the installed version is older than latestAppVer,
                    // so an update is flagged. Otherwise the file at the downloaded APK path is
                    // deleted and the flag is cleared.
                    if (configInfo.getLatestAppVer() != null) {
                        if (MoeApplication.instance != null) {
                            int compareResult = new VersionInfo(MoeApplication.getVersionName()).compareTo(new VersionInfo(configInfo.getLatestAppVer()));
                            if (compareResult < 0) {
                                AppPreferences.saveBoolean(MoeApplication.instance, AppPreferences.isNeedUpdateKey, true);
                            } else {
                                new File(CommConfig.getApkPath()).delete();
                                AppPreferences.saveBoolean(MoeApplication.instance, AppPreferences.isNeedUpdateKey, false);
                            }
                        }
                    }
                }
            }
        }
    }
}
