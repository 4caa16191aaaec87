package com.belribex.moe;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Sharpen pass with its own vertex shader, which samples the neighbouring texels one pixel apart.
 * An intensity of 0 leaves the image as it is, so callers skip the pass then.
 */
public final class SharpenFilter {
    private float defaultIntensity = 0.0f;
    public float intensity = this.defaultIntensity;
    private float widthFactor;
    private float heightFactor;
    private final int textureTarget;
    private final int program;
    private final int positionLocation;
    private final int textureCoordinatesLocation;
    private final int inputImageTextureLocation;
    private final int sharpnessLocation;
    private final int imageWidthFactorLocation;
    private final int imageHeightFactorLocation;

    public SharpenFilter(String vertexShader, String fragmentShader) {
        this.textureTarget = GLES20.GL_TEXTURE_2D;
        this.program = GlUtil.createProgram(vertexShader, fragmentShader);
        this.positionLocation = GLES20.glGetAttribLocation(this.program, "a_Position");
        GlUtil.checkLocation("a_Position", this.positionLocation);
        this.textureCoordinatesLocation = GLES20.glGetAttribLocation(this.program, "a_TextureCoordinates");
        GlUtil.checkLocation("a_TextureCoordinates", this.textureCoordinatesLocation);
        this.inputImageTextureLocation = GLES20.glGetUniformLocation(this.program, "inputImageTexture");
        GlUtil.checkLocation("inputImageTexture", this.inputImageTextureLocation);
        this.sharpnessLocation = GLES20.glGetUniformLocation(this.program, "sharpness");
        this.imageWidthFactorLocation = GLES20.glGetUniformLocation(this.program, "imageWidthFactor");
        this.imageHeightFactorLocation = GLES20.glGetUniformLocation(this.program, "imageHeightFactor");
    }

    /**
     * The size of the image being sharpened, in pixels; one texel is 1 / width by 1 / height.
     */
    public final void setResolution(int width, int height) {
        this.widthFactor = 1.0f / width;
        this.heightFactor = 1.0f / height;
    }

    public final boolean isDefaultValue() {
        return this.intensity == this.defaultIntensity;
    }

    /**
     * Draws the input texture; renders into the given framebuffer when both the output texture
     * and framebuffer are set (not -1) and returns the texture holding the result.
     */
    public final int drawFrame(int inputTextureId, FloatBuffer positionBuffer, FloatBuffer textureBuffer, int width, int height, int outputTextureId, int framebufferId, ByteBuffer pixelBuffer) {
        return GlUtil.drawQuad(this.program, this.textureTarget, this.positionLocation, this.textureCoordinatesLocation, this.inputImageTextureLocation, () -> {
            GLES20.glUniform1f(this.sharpnessLocation, this.intensity);
            GLES20.glUniform1f(this.imageWidthFactorLocation, this.widthFactor);
            GLES20.glUniform1f(this.imageHeightFactorLocation, this.heightFactor);
        }, inputTextureId, positionBuffer, textureBuffer, width, height, outputTextureId, framebufferId, pixelBuffer);
    }
}
