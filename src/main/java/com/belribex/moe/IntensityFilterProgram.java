package com.belribex.moe;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * A pass driven by one value (brightness, contrast, saturation, vignette, ...), sent as the
 * "intensity" uniform. The pass is skipped while the value equals its default.
 */
public final class IntensityFilterProgram {
    private boolean released;
    private float defaultIntensity = 0.0f;
    float value = this.defaultIntensity;
    float[] resolution = new float[2];
    final int textureTarget;
    final int program;
    final int positionLocation;
    final int textureCoordinatesLocation;
    final int inputImageTextureLocation;
    final int intensityLocation;
    final int resolutionLocation;

    public IntensityFilterProgram(String vertexShader, String fragmentShader) {
        textureTarget = GLES20.GL_TEXTURE_2D;
        this.program = GlUtil.createProgram(vertexShader, fragmentShader);
        this.positionLocation = GLES20.glGetAttribLocation(this.program, "a_Position");
        GlUtil.checkLocation("a_Position", this.positionLocation);
        this.textureCoordinatesLocation = GLES20.glGetAttribLocation(this.program, "a_TextureCoordinates");
        GlUtil.checkLocation("a_TextureCoordinates", this.textureCoordinatesLocation);
        this.inputImageTextureLocation = GLES20.glGetUniformLocation(this.program, "inputImageTexture");
        GlUtil.checkLocation("inputImageTexture", this.inputImageTextureLocation);
        this.intensityLocation = GLES20.glGetUniformLocation(this.program, "intensity");
        GlUtil.checkLocation("intensity", this.intensityLocation);
        this.resolutionLocation = GLES20.glGetUniformLocation(this.program, "resolution");
        GlUtil.checkLocation("resolution", this.resolutionLocation);
    }

    public final boolean isDefaultValue() {
        return this.value == this.defaultIntensity;
    }

    /**
     * For values that scale the image (contrast, saturation), where 1 leaves it unchanged: makes 1
     * the default and the current value.
     */
    public final void resetToDefault() {
        this.defaultIntensity = 1.0f;
        this.value = this.defaultIntensity;
    }

    /**
     * Draws the input texture; renders into the given framebuffer when both the output texture
     * and framebuffer are set (not -1) and returns the texture holding the result.
     */
    public final int drawFrame(int inputTextureId, FloatBuffer positionBuffer, FloatBuffer textureBuffer, int width, int height, int outputTextureId, int framebufferId, ByteBuffer pixelBuffer) {
        if (this.released) {
            throw new IllegalStateException("GL program has been released.");
        }
        return GlUtil.drawQuad(this.program, this.textureTarget, this.positionLocation, this.textureCoordinatesLocation, this.inputImageTextureLocation, () -> {
            GLES20.glUniform1f(this.intensityLocation, this.value);
            GLES20.glUniform2fv(this.resolutionLocation, 1, this.resolution, 0);
        }, inputTextureId, positionBuffer, textureBuffer, width, height, outputTextureId, framebufferId, pixelBuffer);
    }
}
