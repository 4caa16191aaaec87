package com.belribex.moe;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * The full-screen quad drawn as a triangle strip, and the texture coordinates laid over it.
 */
public final class PreviewGeometry {
    /**
     * Bottom-left, bottom-right, top-left, top-right.
     */
    public static final float[] VERTEX_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Maps texture row 0 onto the bottom of the quad, so passes between framebuffers and the final
     * readPixels keep the image the way it was uploaded.
     */
    public static final float[] TEXTURE_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * TEXTURE_COORDS turned upside down: an uploaded bitmap shows upright on screen.
     */
    public static final float[] FLIPPED_TEXTURE_COORDS = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    private static final float[] ROTATED_90 = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };

    private static final float[] ROTATED_180 = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    private static final float[] ROTATED_270 = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    private PreviewGeometry() {
    }

    /**
     * Scales the quad so an image of imageWidth x imageHeight keeps its aspect ratio in the view:
     * with centerCrop it covers the view and the overflow is cut off, otherwise it fits inside.
     */
    public static void fitVertices(FloatBuffer vertices, int imageWidth, int imageHeight, int viewWidth, int viewHeight, boolean centerCrop) {
        float widthRatio = (float) viewWidth / imageWidth;
        float heightRatio = (float) viewHeight / imageHeight;
        float scale = centerCrop ? Math.max(widthRatio, heightRatio) : Math.min(widthRatio, heightRatio);
        float x = imageWidth * scale / viewWidth;
        float y = imageHeight * scale / viewHeight;
        put(vertices, new float[]{-x, -y, x, -y, -x, y, x, y});
    }

    /**
     * Turns the camera image upright by the sensor orientation (0, 90, 180 or 270 degrees);
     * the front camera is mirrored as well.
     */
    public static void setTextureOrientation(FloatBuffer textureCoords, int orientation, boolean frontCamera) {
        float[] coords;
        switch (orientation) {
            case 90:
                coords = ROTATED_90.clone();
                break;
            case 180:
                coords = ROTATED_180.clone();
                break;
            case 270:
                coords = ROTATED_270.clone();
                break;
            default:
                coords = FLIPPED_TEXTURE_COORDS.clone();
                break;
        }
        if (frontCamera) {
            for (int i = 0; i < coords.length; i += 2) {
                coords[i] = 1.0f - coords[i];
            }
        }
        put(textureCoords, coords);
    }

    private static void put(FloatBuffer buffer, float[] values) {
        ((Buffer) buffer).clear();
        buffer.put(values);
        ((Buffer) buffer).position(0);
    }
}
