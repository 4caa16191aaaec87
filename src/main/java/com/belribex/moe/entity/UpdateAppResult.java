/*
 * A read-only response holder: nothing here sets code or data, so both stay null unless filled
 * from outside, and only code "1" marks an offered update.
 */
package com.belribex.moe.entity;

/**
 * The update check response: code "1" means a newer version is offered in data.
 */
public class UpdateAppResult {

    private String code;
    private UpdateAppData data;

    public String getCode() {
        return code;
    }

    public UpdateAppData getData() {
        return data;
    }

    /**
     * Every field is a String, even forceUpdate and size, so a caller must parse them itself
     * before comparing or doing arithmetic.
     */
    public static class UpdateAppData {

        private String forceUpdate;
        private String version;
        private String size;
        private String md5;
        private String url;
        private String description;

        public String getForceUpdate() {
            return forceUpdate;
        }

        public String getVersion() {
            return version;
        }

        /** The APK size in bytes. */
        public String getSize() {
            return size;
        }

        public String getMd5() {
            return md5;
        }

        public String getUrl() {
            return url;
        }

        public String getDescription() {
            return description;
        }
    }
}
