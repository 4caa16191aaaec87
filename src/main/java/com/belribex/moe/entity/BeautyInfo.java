/*
 * Holds one beauty option for display: an image for the unselected state, one for the selected
 * state, a label, a type number and a two-way flag. The constructor sets all five, and each has a
 * setter, so an instance can be changed after creation.
 */
package com.belribex.moe.entity;

public class BeautyInfo {

    private int img;//选中状态前的图标
    private int img_select;//选中后的图标
    private String txt;//美颜的文字
    private int beauty_type;//美颜类型
    private boolean isBothway;//是否是双向

    public BeautyInfo(int img, int img_select, String txt, int beauty_type, boolean isBothway) {
        this.img = img;
        this.img_select = img_select;
        this.txt = txt;
        this.beauty_type = beauty_type;
        this.isBothway = isBothway;
    }

    public int getImg() {
        return img;
    }

    public void setImg(int img) {
        this.img = img;
    }

    public int getImg_select() {
        return img_select;
    }

    public void setImg_select(int img_select) {
        this.img_select = img_select;
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }


    public int getBeauty_type() {
        return beauty_type;
    }

    public void setBeauty_type(int beauty_type) {
        this.beauty_type = beauty_type;
    }

    /**
     * The boolean accessors are isBothway and setBothway, not get and set with the field name.
     */
    public boolean isBothway() {
        return isBothway;
    }

    public void setBothway(boolean bothway) {
        isBothway = bothway;
    }
}
