/*
 * Models the app configuration read from JSON with Gson. It holds urls, a latest version string,
 * an app check flag and a server timestamp. It also holds groups for ad switches, new sticker and
 * template ids, an interstitial switch, a gift entry, and a list of per-device full screen sizes.
 * Each field has a plain getter and setter and stays null, or false, until set. Every nested type
 * except GiftBean is an inner class, so building one directly needs a ConfigInfo instance;
 * GiftBean is static and can be built alone.
 */
package com.belribex.moe.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConfigInfo {

    private String helpUrl;
    private String shareUrl;
    private String latestAppVer;
    /**
     * A primitive, so it reads false when never set.
     */
    private boolean appCheck;
    private String marketingUrl;
    private String nowTs;

    /**
     * Groups of related settings; each may be null when absent from the data.
     */
    private AdSwitch adSwitch;
    private StickerNew stickerNew;
    private TemplateNew templateNew;
    private ProSwitch interstitialProSwitch;
    private GiftBean gift;

    /**
     * One entry per device brand and model with its width and height; null until set.
     */
    private List<FullScreenBean> fullScreen;

    public String getHelpUrl() {
        return helpUrl;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getLatestAppVer() {
        return latestAppVer;
    }

    public void setLatestAppVer(String latestAppVer) {
        this.latestAppVer = latestAppVer;
    }

    public boolean isAppCheck() {
        return appCheck;
    }

    public void setAppCheck(boolean appCheck) {
        this.appCheck = appCheck;
    }

    public String getMarketingUrl() {
        return marketingUrl;
    }

    public void setMarketingUrl(String marketingUrl) {
        this.marketingUrl = marketingUrl;
    }

    public String getNowTs() {
        return nowTs;
    }

    public void setNowTs(String nowTs) {
        this.nowTs = nowTs;
    }

    public AdSwitch getAdSwitch() {
        return adSwitch;
    }

    public void setAdSwitch(AdSwitch adSwitch) {
        this.adSwitch = adSwitch;
    }

    public StickerNew getStickerNew() {
        return stickerNew;
    }

    public void setStickerNew(StickerNew stickerNew) {
        this.stickerNew = stickerNew;
    }

    public TemplateNew getTemplateNew() {
        return templateNew;
    }

    public void setTemplateNew(TemplateNew templateNew) {
        this.templateNew = templateNew;
    }

    public ProSwitch getInterstitialProSwitch() {
        return interstitialProSwitch;
    }

    public void setInterstitialProSwitch(ProSwitch interstitialProSwitch) {
        this.interstitialProSwitch = interstitialProSwitch;
    }

    public GiftBean getGift() {
        return gift;
    }

    public void setGift(GiftBean gift) {
        this.gift = gift;
    }

    public List<FullScreenBean> getFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(List<FullScreenBean> fullScreen) {
        this.fullScreen = fullScreen;
    }

    /**
     * Pairs a device's brand and model strings with a width and height in ints.
     */
    public class FullScreenBean {

        private String brand;
        private String model;
        private int width;
        private int height;

        public String getBrand() {
            return brand;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

    /**
     * One flag per ad placement, with the same nine names as AdConfigResult.AdConfig; all are
     * false until set. The getters use get rather than is.
     */
    public class AdSwitch {

        private boolean gifBox;
        private boolean homeBanner;
        private boolean homeGallery;
        private boolean launch;
        private boolean quitApp;
        private boolean quitPicEdit;
        private boolean setting;
        private boolean banner;
        private boolean interstitial;

        public boolean getGifBox() {
            return gifBox;
        }

        public void setGifBox(boolean gifBox) {
            this.gifBox = gifBox;
        }

        public boolean getHomeBanner() {
            return homeBanner;
        }

        public void setHomeBanner(boolean homeBanner) {
            this.homeBanner = homeBanner;
        }

        public boolean getHomeGallery() {
            return homeGallery;
        }

        public void setHomeGallery(boolean homeGallery) {
            this.homeGallery = homeGallery;
        }

        public boolean getLaunch() {
            return launch;
        }

        public void setLaunch(boolean launch) {
            this.launch = launch;
        }

        public boolean getQuitApp() {
            return quitApp;
        }

        public void setQuitApp(boolean quitApp) {
            this.quitApp = quitApp;
        }

        public boolean getQuitPicEdit() {
            return quitPicEdit;
        }

        public void setQuitPicEdit(boolean quitPicEdit) {
            this.quitPicEdit = quitPicEdit;
        }

        public boolean getBanner() {
            return banner;
        }

        public void setBanner(boolean banner) {
            this.banner = banner;
        }

        public boolean getInterstitial() {
            return interstitial;
        }

        public void setInterstitial(boolean interstitial) {
            this.interstitial = interstitial;
        }

        public boolean getSetting() {
            return setting;
        }

        public void setSetting(boolean setting) {
            this.setting = setting;
        }
    }

    /**
     * Holds only an id string, as TemplateNew does.
     */
    public class StickerNew {
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    public class TemplateNew {

        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    public class ProSwitch {
        /**
         * The JSON key is switch, a Java keyword, so the field takes another name and this
         * annotation maps the key to it.
         */
        @SerializedName(value = "switch")
        private boolean proSwitch = false;
        /**
         * Both flags start false when an instance is built with new.
         */
        private boolean beforeSave = false;
        private String url;

        public boolean isProSwitch() {
            return proSwitch;
        }

        public void setProSwitch(boolean proSwitch) {
            this.proSwitch = proSwitch;
        }

        public boolean isBeforeSave() {
            return beforeSave;
        }

        public void setBeforeSave(boolean beforeSave) {
            this.beforeSave = beforeSave;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Static nested, unlike the other nested types, so new ConfigInfo.GiftBean() works without an
     * outer instance.
     */
    public static class GiftBean {
        private String icon;
        private String url;

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
