/*
 * Compiles the aberration shader program once and looks up its attribute and uniform handles.
 * Drawing code reads these package-private handles and the aberrationValue and resolutionValue
 * fields directly. isDefaultAberration tells whether the amount is still at its starting 0.
 */
package com.belribex.moe;

import android.opengl.GLES20;

/**
 * Chromatic aberration pass. GpuFilterProcessor draws it inline with the amount and the surface
 * resolution as uniforms.
 */
public final class AberrationFilter {
    boolean released;
    private float defaultAberration = 0.0f;
    float aberrationValue = this.defaultAberration;
    float[] resolutionValue = new float[2];
    final int textureTarget;
    final int programId;
    final int positionHandle;
    final int texCoordHandle;
    final int inputTextureHandle;
    final int aberrationHandle;
    final int resolutionHandle;

    public AberrationFilter(String vertexShader, String fragmentShader) {
        this.textureTarget = GLES20.GL_TEXTURE_2D;
        // This needs a current GL context on the calling thread, since every location lookup below
        // queries this program.
        this.programId = GlUtil.createProgram(vertexShader, fragmentShader);
        this.positionHandle = GLES20.glGetAttribLocation(this.programId, "a_Position");
        GlUtil.checkLocation("a_Position", this.positionHandle);
        this.texCoordHandle = GLES20.glGetAttribLocation(this.programId, "a_TextureCoordinates");
        GlUtil.checkLocation("a_TextureCoordinates", this.texCoordHandle);
        this.inputTextureHandle = GLES20.glGetUniformLocation(this.programId, "inputImageTexture");
        GlUtil.checkLocation("inputImageTexture", this.inputTextureHandle);
        // Unlike the three lookups above, these two are not checked, so a shader without either
        // uniform leaves its handle at -1.
        this.aberrationHandle = GLES20.glGetUniformLocation(this.programId, "aberration");
        this.resolutionHandle = GLES20.glGetUniformLocation(this.programId, "resolution");
    }

    public final boolean isDefaultAberration() {
        return this.aberrationValue == this.defaultAberration;
    }
}
