/*
 * Carries ten adjustment intensities that are read only through getters. The class never assigns
 * them itself, so a freshly created instance reports 0 for every adjustment.
 */
package com.belribex.entity;

/**
 * Adjustment intensities of a filter, each in -100..100 (0 = unchanged); the renderers map them
 * onto their program values.
 */
public class AdjustmentData {

    /**
     * Every field starts at the float default 0, so any intensity that is never filled in
     * describes no change for that adjustment.
     */
    private float brightnessIntensity;
    private float contrastIntensity;
    private float saturationIntensity;
    private float sharpenIntensity;
    private float shadowIntensity;
    private float aberrationIntensity;
    private float vignetteIntensity;
    /**
     * The getter getBeatifyIntensity reads this field under the same spelling.
     */
    private float beatifyIntensity;
    private float temperatureIntensity;
    private float blurIntensity;

    public float getBrightnessIntensity() {
        return brightnessIntensity;
    }

    public float getContrastIntensity() {
        return contrastIntensity;
    }

    public float getSaturationIntensity() {
        return saturationIntensity;
    }

    public float getSharpenIntensity() {
        return sharpenIntensity;
    }

    public float getShadowIntensity() {
        return shadowIntensity;
    }

    public float getAberrationIntensity() {
        return aberrationIntensity;
    }

    public float getVignetteIntensity() {
        return vignetteIntensity;
    }

    public float getBeatifyIntensity() {
        return beatifyIntensity;
    }

    public float getTemperatureIntensity() {
        return temperatureIntensity;
    }

    public float getBlurIntensity() {
        return blurIntensity;
    }
}
