/*
 * Describes one filter for rendering. Each image can come as raw bytes or as a path, next to its
 * intensity, a blend mode name, the adjustments and the rainbow stickers. Renderers read these
 * through getters, while the mutable fields have plain setters that store values without checks.
 */
package com.belribex.entity;

import java.util.List;

/**
 * One filter as the renderers use it: the LUT and blend images (bytes read from a .wf pack, or
 * paths to load them from), their intensities and blend mode, and the optional adjustment and
 * rainbow sticker settings.
 */
public class FilterData {

    private int id;
    private int index;
    private String name;
    private boolean free;
    /**
     * Nothing here keeps an image's bytes and its path in step: either may be null, and both may
     * be set at once.
     */
    private byte[] lutImage;
    private byte[] blendImage;
    private String lutImagePath;
    private String blendImagePath;
    private float lutIntensity;
    private float blendIntensity;
    private String blendMode;
    /**
     * This field and rainbow have no setter here, so on an instance built with new both stay null;
     * readers should expect null.
     */
    private AdjustmentData adjustment;
    private List<RainbowData> rainbow;

    public int getId() {
        return id;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that writes into it changes this
     * filter's data.
     */
    public byte[] getLutImage() {
        return lutImage;
    }

    public void setLutImage(byte[] lutImage) {
        this.lutImage = lutImage;
    }

    public byte[] getBlendImage() {
        return blendImage;
    }

    public void setBlendImage(byte[] blendImage) {
        this.blendImage = blendImage;
    }

    public String getLutImagePath() {
        return lutImagePath;
    }

    public String getBlendImagePath() {
        return blendImagePath;
    }

    public float getLutIntensity() {
        return lutIntensity;
    }

    public void setLutIntensity(float lutIntensity) {
        this.lutIntensity = lutIntensity;
    }

    public float getBlendIntensity() {
        return blendIntensity;
    }

    public void setBlendIntensity(float blendIntensity) {
        this.blendIntensity = blendIntensity;
    }

    public String getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(String blendMode) {
        this.blendMode = blendMode;
    }

    public AdjustmentData getAdjustment() {
        return adjustment;
    }

    public List<RainbowData> getRainbow() {
        return rainbow;
    }
}
