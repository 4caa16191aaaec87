package com.belribex.entity;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * A sticker blended over the picture by a filter: the image path, its area on a canvas of the
 * given dimension, its opacity and blend mode.
 */
public class RainbowData {

    private String sticker;
    private RectF area;
    private PointF canvasDimension;
    private float intensity;
    private String blendMode;

    public String getSticker() {
        return sticker;
    }

    public RectF getArea() {
        return area;
    }

    public PointF getCanvasDimension() {
        return canvasDimension;
    }

    public float getIntensity() {
        return intensity;
    }

    public String getBlendMode() {
        return blendMode;
    }
}
