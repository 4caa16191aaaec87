/*
 * Compiles a shader pair that reads one input texture and a resolution uniform, and keeps the
 * attribute and uniform locations, each passed to GlUtil.checkLocation. resolutionValue holds two
 * floats, zero at construction, alongside a released flag.
 */
package com.belribex.moe;

import android.opengl.GLES20;

public final class ResolutionFilterProgram {
    boolean released;
    float[] resolutionValue = new float[2];
    final int textureTarget;
    final int program;
    final int positionLocation;
    final int textureCoordinatesLocation;
    final int inputImageTextureLocation;
    final int resolutionLocation;

    public ResolutionFilterProgram(String vertexShader, String fragmentShader) {
        textureTarget = GLES20.GL_TEXTURE_2D;
        // The location lookups need the linked program id, so createProgram must run first.
        program = GlUtil.createProgram(vertexShader, fragmentShader);
        positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        GlUtil.checkLocation("a_Position", positionLocation);
        textureCoordinatesLocation = GLES20.glGetAttribLocation(program, "a_TextureCoordinates");
        GlUtil.checkLocation("a_TextureCoordinates", textureCoordinatesLocation);
        inputImageTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
        GlUtil.checkLocation("inputImageTexture", inputImageTextureLocation);
        resolutionLocation = GLES20.glGetUniformLocation(program, "resolution");
        GlUtil.checkLocation("resolution", resolutionLocation);
    }
}
