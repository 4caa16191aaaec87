/*
 * Compiles a highlights/shadows shader pair and keeps its attribute and uniform locations together
 * with the two adjustment values, shadows starting at 0 and highlights at 1. isNeutral reports
 * whether both still hold those starting values.
 */
package com.belribex.moe;

import android.opengl.GLES20;

public final class HighlightShadowProgram {
    boolean released;
    float shadows = 0.0f;
    float highlights = 1.0f;
    final int textureTarget;
    final int program;
    final int positionLocation;
    final int textureCoordinatesLocation;
    final int inputImageTextureLocation;
    int highlightsLocation;
    int shadowsLocation;

    public HighlightShadowProgram(String vertexShader, String fragmentShader) {
        textureTarget = GLES20.GL_TEXTURE_2D;
        program = GlUtil.createProgram(vertexShader, fragmentShader);
        this.positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        GlUtil.checkLocation("a_Position", positionLocation);
        textureCoordinatesLocation = GLES20.glGetAttribLocation(program, "a_TextureCoordinates");
        GlUtil.checkLocation("a_TextureCoordinates", textureCoordinatesLocation);
        this.inputImageTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
        GlUtil.checkLocation("inputImageTexture", this.inputImageTextureLocation);
        // Unlike the locations above, highlights and shadows skip checkLocation, so a shader
        // lacking them leaves -1 here, and GL silently ignores glUniform calls at location -1.
        highlightsLocation = GLES20.glGetUniformLocation(program, "highlights");
        shadowsLocation = GLES20.glGetUniformLocation(program, "shadows");
    }

    public final boolean isNeutral() {
        // Both values must match exactly: shadows 0 with highlights 0.99 is not neutral.
        return this.shadows == 0.0f && this.highlights == 1.0f;
    }
}
