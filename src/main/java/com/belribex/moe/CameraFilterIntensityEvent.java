package com.belribex.moe;

/**
 * Camera filter runnable
 */
public final class CameraFilterIntensityEvent implements Runnable {
    final CameraFilter val$filter;
    final float val$lutIntensity;
    final float val$blendIntensity;

    /**
     * Carries both intensities so they can be set together in one posted task.
     */
    public CameraFilterIntensityEvent(CameraFilter filter, float lutIntensity, float blendIntensity) {
        val$filter = filter;
        val$lutIntensity = lutIntensity;
        val$blendIntensity = blendIntensity;
    }

    @Override
    public final void run() {
        // Either setter does nothing until the filter's LUT program exists.
        val$filter.setLutIntensity(val$lutIntensity);
        val$filter.setBlendIntensity(val$blendIntensity);
    }
}
