/*
 * Plain holder for nine float beauty strengths. Each field starts at 0, and each setter stores its
 * argument unchanged, with no range check. StCameraPreview passes an instance to
 * CameraFilter.applyBeauty when its renderType is not 0, advanced beauty is enabled and effectless
 * is off.
 */
package com.belribex.st;

/**
 * 高级美颜参数，包括美肤力度，大眼，瘦脸等。
 */
public class AdvancedBeautyParams {
    /**
     * No unit or range is enforced here, so whatever CameraFilter.applyBeauty makes of a value
     * such as 0.5 or -1 is decided there, not by this class.
     */
    private float smooth;

    private float skin;

    private float slimFace;

    private float reshapeFace;

    private float eye;

    private float jaw;

    private float brow;

    private float mouth;

    private float nose;

    public float getSmooth() {
        return smooth;
    }

    public void setSmooth(float smooth) {
        this.smooth = smooth;
    }

    public float getSkin() {
        return skin;
    }

    public void setSkin(float skin) {
        this.skin = skin;
    }

    public float getSlimFace() {
        return slimFace;
    }

    public void setSlimFace(float slimFace) {
        this.slimFace = slimFace;
    }

    public float getReshapeFace() {
        return reshapeFace;
    }

    public void setReshapeFace(float reshapeFace) {
        this.reshapeFace = reshapeFace;
    }

    public float getEye() {
        return eye;
    }

    public void setEye(float eye) {
        this.eye = eye;
    }

    public float getJaw() {
        return jaw;
    }

    public void setJaw(float jaw) {
        this.jaw = jaw;
    }

    public float getBrow() {
        return brow;
    }

    public void setBrow(float brow) {
        this.brow = brow;
    }

    public float getMouth() {
        return mouth;
    }

    public void setMouth(float mouth) {
        this.mouth = mouth;
    }

    public float getNose() {
        return nose;
    }

    public void setNose(float nose) {
        this.nose = nose;
    }
}
