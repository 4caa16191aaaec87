/*
 * Plain holder for a text tip and six float beauty settings (whiten, redden, smooth, and eye, face
 * and jaw ratios), read and written only through its getters and setters.
 */
package com.belribex.moe.entity;

public class StBeautyInfo {
    private String action_tip;
    /**
     * The floats start at 0, and the setters store any value exactly as given, so any clamping to
     * a valid range has to happen before they are called.
     */
    private float whiten;
    private float redden;
    private float smooth;
    private float eyeRatio;
    private float faceRatio;
    private float jawRatio;

    public String getAction_tip() {
        return action_tip;
    }

    public void setAction_tip(String action_tip) {
        this.action_tip = action_tip;
    }

    public float getRedden() {
        return redden;
    }

    public void setRedden(float redden) {
        this.redden = redden;
    }

    public float getSmooth() {
        return smooth;
    }

    public void setSmooth(float smooth) {
        this.smooth = smooth;
    }

    public float getWhiten() {
        return whiten;
    }

    public void setWhiten(float whiten) {
        this.whiten = whiten;
    }

    public float getEyeRatio() {
        return eyeRatio;
    }

    public void setEyeRatio(float eyeRatio) {
        this.eyeRatio = eyeRatio;
    }

    public float getFaceRatio() {
        return faceRatio;
    }

    public void setFaceRatio(float faceRatio) {
        this.faceRatio = faceRatio;
    }

    public float getJawRatio() {
        return jawRatio;
    }

    public void setJawRatio(float jawRatio) {
        this.jawRatio = jawRatio;
    }
}
