/*
 * Sets both the LUT and blend intensity on a CameraFilter when run, so it can be posted to the GL
 * thread. Zero for both makes applyLut skip its pass.
 */
package com.belribex.moe;

/**
 * Camera filter runnable
 */
public final class CameraFilterIntensityEvent implements Runnable {
    final CameraFilter filter;
    final float lutIntensity;
    final float blendIntensity;

    public CameraFilterIntensityEvent(CameraFilter filter, float lutIntensity, float blendIntensity) {
        this.filter = filter;
        this.lutIntensity = lutIntensity;
        this.blendIntensity = blendIntensity;
    }

    @Override
    public final void run() {
        filter.setLutIntensity(lutIntensity);
        filter.setBlendIntensity(blendIntensity);
    }
}
