package com.belribex.moe.entity;

import java.util.List;

/**
 * The sticker category list: one ListBean a tab.
 */
public class DynamicStickerConfig {

    private List<ListBean> data;

    public List<ListBean> getData() {
        return data;
    }

    public static class ListBean {

        private String categoryId;
        private String newtip;
        private String iconUnselected;
        private String iconSelected;

        public String getCategoryId() {
            return categoryId;
        }

        /** Changes when the category has new stickers. */
        public String getNewtip() {
            return newtip;
        }

        public String getIconUnselected() {
            return iconUnselected;
        }

        public String getIconSelected() {
            return iconSelected;
        }
    }
}
