/*
 * Compiles a blur shader pair into a GL program and caches the locations of its two attributes and
 * four uniforms, each passed to GlUtil.checkLocation. It also holds the values those uniforms are
 * meant to receive: a blur amount, a two-float resolution and an origin texture id, plus a
 * released flag. isDefaultBlurRadius tells whether blur still equals its default of 0.
 */
package com.belribex.moe;

import android.opengl.GLES20;

public final class BlurProgram {
    boolean released;
    int originTextureId;
    private float defaultBlur = 0.0f;
    /**
     * Field initialisers run in textual order, so defaultBlur is already 0 when blur copies it.
     */
    float blur = this.defaultBlur;
    float[] resolution = new float[2];
    final int textureTarget;
    final int program;
    final int positionLocation;
    final int textureCoordinatesLocation;
    final int inputImageTextureLocation;
    final int originInputImageTextureLocation;
    final int blurLocation;
    final int resolutionLocation;

    public BlurProgram(String vertexShader, String fragmentShader) {
        this.textureTarget = GLES20.GL_TEXTURE_2D;
        this.program = GlUtil.createProgram(vertexShader, fragmentShader);
        this.positionLocation = GLES20.glGetAttribLocation(this.program, "a_Position");
        GlUtil.checkLocation("a_Position", this.positionLocation);
        this.textureCoordinatesLocation = GLES20.glGetAttribLocation(this.program, "a_TextureCoordinates");
        GlUtil.checkLocation("a_TextureCoordinates", this.textureCoordinatesLocation);
        this.inputImageTextureLocation = GLES20.glGetUniformLocation(this.program, "inputImageTexture");
        GlUtil.checkLocation("inputImageTexture", this.inputImageTextureLocation);
        this.originInputImageTextureLocation = GLES20.glGetUniformLocation(this.program, "originInputImageTexture");
        GlUtil.checkLocation("originInputImageTexture", this.originInputImageTextureLocation);
        this.blurLocation = GLES20.glGetUniformLocation(this.program, "blur");
        GlUtil.checkLocation("blur", this.blurLocation);
        this.resolutionLocation = GLES20.glGetUniformLocation(this.program, "resolution");
        GlUtil.checkLocation("resolution", this.resolutionLocation);
    }

    public final boolean isDefaultBlurRadius() {
        // Exact float comparison, so any nonzero blur, however small, counts as changed.
        return this.blur == this.defaultBlur;
    }
}
