/*
 * Models an ad configuration response: a code string and a data wrapper holding one AdConfig.
 * AdConfig keeps one AdConfigInfo per ad placement plus a tjUrl string, each reached through a
 * plain getter and setter. All fields are null until set. AdConfigData and AdConfig are inner
 * classes, not static ones, so code that builds them directly needs an enclosing instance, as in
 * result.new AdConfigData().
 */
package com.belribex.moe.entity;

public class AdConfigResult {

    private String code;
    private AdConfigData data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public AdConfigData getData() {
        return data;
    }

    public void setData(AdConfigData data) {
        this.data = data;
    }

    /**
     * Inner class of AdConfigResult, so it can only be created through an existing result
     * instance.
     */
    public class AdConfigData {
        private AdConfig adConfig;

        public AdConfig getAdConfig() {
            return adConfig;
        }

        public void setAdConfig(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        /**
         * Nested inside AdConfigData, so an AdConfig is created as data.new AdConfig(). Its nine
         * placement names match the flags of ConfigInfo.AdSwitch.
         */
        public class AdConfig {

            /**
             * Each placement has its own AdConfigInfo; a placement absent from the data reads as
             * null.
             */
            private AdConfigInfo gifBox;
            private AdConfigInfo homeBanner;
            private AdConfigInfo homeGallery;
            private AdConfigInfo launch;
            private AdConfigInfo quitApp;
            private AdConfigInfo quitPicEdit;
            private AdConfigInfo setting;
            private AdConfigInfo interstitial;
            private AdConfigInfo banner;
            /**
             * The one plain string among the placement objects.
             */
            private String tjUrl;

            public AdConfigInfo getGifBox() {
                return gifBox;
            }

            public void setGifBox(AdConfigInfo gifBox) {
                this.gifBox = gifBox;
            }

            public AdConfigInfo getHomeBanner() {
                return homeBanner;
            }

            public void setHomeBanner(AdConfigInfo homeBanner) {
                this.homeBanner = homeBanner;
            }

            public AdConfigInfo getHomeGallery() {
                return homeGallery;
            }

            public void setHomeGallery(AdConfigInfo homeGallery) {
                this.homeGallery = homeGallery;
            }

            public AdConfigInfo getLaunch() {
                return launch;
            }

            public void setLaunch(AdConfigInfo launch) {
                this.launch = launch;
            }

            public AdConfigInfo getQuitApp() {
                return quitApp;
            }

            public void setQuitApp(AdConfigInfo quitApp) {
                this.quitApp = quitApp;
            }

            public AdConfigInfo getQuitPicEdit() {
                return quitPicEdit;
            }

            public void setQuitPicEdit(AdConfigInfo quitPicEdit) {
                this.quitPicEdit = quitPicEdit;
            }

            public String getTjUrl() {
                return tjUrl;
            }

            public void setTjUrl(String tjUrl) {
                this.tjUrl = tjUrl;
            }

            public AdConfigInfo getSetting() {
                return setting;
            }

            public void setSetting(AdConfigInfo setting) {
                this.setting = setting;
            }

            public AdConfigInfo getInterstitial() {
                return interstitial;
            }

            public void setInterstitial(AdConfigInfo interstitial) {
                this.interstitial = interstitial;
            }

            public AdConfigInfo getBanner() {
                return banner;
            }

            public void setBanner(AdConfigInfo banner) {
                this.banner = banner;
            }
        }
    }
}
