/*
 * Models a sticker list response: an int code, a message and a list of Sticker entries. Each
 * Sticker carries an id, image, url and json url strings, their md5 strings, a validity string and
 * a modify time. It also has two download flags for local state. Sticker orders itself by
 * modifyTime, so sorting a list puts the most recently modified entry first.
 */
package com.belribex.moe.entity;

import java.util.List;

public class DynamicStickerInfo {

    private int code;
    private String msg;
    private List<Sticker> data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<Sticker> getData() {
        return data;
    }

    public void setData(List<Sticker> data) {
        this.data = data;
    }

    /**
     * Static nested, so a Sticker can be created without a DynamicStickerInfo.
     */
    public static class Sticker implements Comparable<Sticker> {

        private String stickerId;
        private String image;
        private String url;
        private String jsonUrl;
        private String md5;
        private String jsonMd5;
        private String imageMd5;
        /**
         * Validity is kept as a string, not a boolean.
         */
        private String isValid;
        private long modifyTime;

        public String getStickerId() {
            return stickerId;
        }

        public void setStickerId(String stickerId) {
            this.stickerId = stickerId;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getJsonUrl() {
            return jsonUrl;
        }

        public void setJsonUrl(String jsonUrl) {
            this.jsonUrl = jsonUrl;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public String getJsonMd5() {
            return jsonMd5;
        }

        public void setJsonMd5(String jsonMd5) {
            this.jsonMd5 = jsonMd5;
        }

        public String getImageMd5() {
            return imageMd5;
        }

        public void setImageMd5(String imageMd5) {
            this.imageMd5 = imageMd5;
        }

        public String getIsValid() {
            return isValid;
        }

        public void setIsValid(String isValid) {
            this.isValid = isValid;
        }

        public long getModifyTime() {
            return modifyTime;
        }

        public void setModifyTime(long modifyTime) {
            this.modifyTime = modifyTime;
        }

        /**
         * Local flags for whether the zip or json download is in progress; false until set.
         */
        private boolean isZipDownloading;
        private boolean isJsonDownloading;

        public boolean isZipDownloading() {
            return isZipDownloading;
        }

        public void setZipDownloading(boolean zipDownloading) {
            isZipDownloading = zipDownloading;
        }

        public boolean isJsonDownloading() {
            return isJsonDownloading;
        }

        public void setJsonDownloading(boolean jsonDownloading) {
            isJsonDownloading = jsonDownloading;
        }

        // Newest first
        @Override
        public int compareTo(Sticker sticker) {
            // Compares with < and > rather than subtracting, so a large gap between long times
            // cannot overflow an int result. Example: modify times 9 and 5 give -1 for the entry
            // with 9, so it sorts before the one with 5; equal times give 0.
            return modifyTime > sticker.modifyTime ? -1 : modifyTime < sticker.modifyTime ? 1 : 0;
        }
    }
}
