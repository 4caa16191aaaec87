package com.belribex.moe;

import android.opengl.GLES20;

public final class IntensityFilterProgram {
    boolean enabled;
    private float defaultIntensity = 0.0f;
    float intensity = this.defaultIntensity;
    float[] resolution = new float[2];
    final int textureTarget;
    final int program;
    final int positionLocation;
    final int textureCoordinatesLocation;
    final int inputImageTextureLocation;
    final int intensityLocation;
    final int resolutionLocation;

    public IntensityFilterProgram(String vertexShader, String fragmentShader) {
        textureTarget = 3553;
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

    public final boolean isDefault() {
        return this.intensity == this.defaultIntensity;
    }
}
