/*
 * Runnable that, when run, copies a LUT intensity and a blend intensity onto the filter's
 * renderer; the renderer drops both values if its LUT program does not exist yet.
 */
package com.belribex.moe;

public final class IntensityTask implements Runnable {
    final float blendIntensity;
    final StImageFilter filter;
    final float lutIntensity;

    public IntensityTask(StImageFilter filter, float lutIntensity, float blendIntensity) {
        this.filter = filter;
        this.lutIntensity = lutIntensity;
        this.blendIntensity = blendIntensity;
    }

    @Override
    public final void run() {
        this.filter.renderer.setLutIntensity(this.lutIntensity);
        this.filter.renderer.setBlendIntensity(this.blendIntensity);
    }
}
