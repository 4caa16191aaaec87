/*
 * Runs one full-screen pass that can apply a lookup-table texture and a second blend texture over
 * an input image in a single shader. Callers set the public texture ids, enable flags and
 * intensities, pick a blend mode by name through setBlendMode, then call drawFrame. Every field is
 * uploaded again on each draw, so changes take effect at the next frame. release deletes the
 * program and makes later draws throw.
 */
package com.belribex.moe;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class LutBlendProgram {
    /**
     * Texture id bound to unit 1 on every draw, even while lutEnabled is false; whether it is
     * sampled is left to the shader's lutEnabled uniform.
     */
    public int lutTexture;
    public int blendTexture;
    public boolean lutEnabled;
    public boolean blendEnabled;
    private boolean released;
    /**
     * Integer code uploaded to the blendMode uniform on each draw; only setBlendMode changes it,
     * and it starts at 0.
     */
    private int blendMode;
    public float lutIntensity = 0.0f;
    public float blendIntensity = 0.0f;
    private final int textureTarget;
    private final int program;
    private final int positionLocation;
    private final int textureCoordinatesLocation;
    private final int inputImageTextureLocation;
    private final int lutTextureLocation;
    private final int lutIntensityLocation;
    private final int lutEnabledLocation;
    private final int blendTextureLocation;
    private final int blendModeLocation;
    private final int blendIntensityLocation;
    private final int blendEnabledLocation;

    public LutBlendProgram(String vertexShader, String fragmentShader) {
        this.textureTarget = GLES20.GL_TEXTURE_2D;
        this.program = GlUtil.createProgram(vertexShader, fragmentShader);
        this.positionLocation = GLES20.glGetAttribLocation(this.program, "a_Position");
        GlUtil.checkLocation("a_Position", this.positionLocation);
        this.textureCoordinatesLocation = GLES20.glGetAttribLocation(this.program, "a_TextureCoordinates");
        GlUtil.checkLocation("a_TextureCoordinates", this.textureCoordinatesLocation);
        this.inputImageTextureLocation = GLES20.glGetUniformLocation(this.program, "inputImageTexture");
        GlUtil.checkLocation("inputImageTexture", this.inputImageTextureLocation);
        // This location, like inputImageTexture3 and blendIntensity, skips checkLocation, so a
        // shader lacking it keeps -1, and GL silently ignores glUniform calls at -1.
        this.lutTextureLocation = GLES20.glGetUniformLocation(this.program, "inputImageTexture2");
        this.lutIntensityLocation = GLES20.glGetUniformLocation(this.program, "lutIntensity");
        GlUtil.checkLocation("lutIntensity", this.lutIntensityLocation);
        this.lutEnabledLocation = GLES20.glGetUniformLocation(this.program, "lutEnabled");
        GlUtil.checkLocation("lutEnabled", this.lutEnabledLocation);
        this.blendTextureLocation = GLES20.glGetUniformLocation(this.program, "inputImageTexture3");
        this.blendModeLocation = GLES20.glGetUniformLocation(this.program, "blendMode");
        GlUtil.checkLocation("blendMode", this.blendModeLocation);
        this.blendIntensityLocation = GLES20.glGetUniformLocation(this.program, "blendIntensity");
        this.blendEnabledLocation = GLES20.glGetUniformLocation(this.program, "blendEnabled");
        GlUtil.checkLocation("blendEnabled", this.blendEnabledLocation);
    }

    /**
     * Names are matched case-sensitively against literals, so null or an unknown name such as
     * "multiply" falls back to 0, while "overlay" gives 3.
     */
    public final void setBlendMode(String mode) {
        if ("screen".equals(mode)) {
            this.blendMode = 1;
        } else if ("normal".equals(mode)) {
            this.blendMode = 2;
        } else if ("overlay".equals(mode)) {
            this.blendMode = 3;
        } else {
            this.blendMode = 0;
        }
    }

    /**
     * Draws the input texture; renders into the given framebuffer when both the output
     * texture and framebuffer are set (not -1) and returns the texture holding the result.
     */
    public final int drawFrame(int inputTextureId, FloatBuffer positionBuffer, FloatBuffer textureBuffer, int width, int height, int outputTextureId, int framebufferId, ByteBuffer pixelBuffer) {
        // Stays true unless both target ids are set, in which case the pass draws into
        // framebufferId instead of the framebuffer already bound.
        boolean drawToScreen = true;
        if (this.released) {
            throw new IllegalStateException("GL program has been released.");
        } else if (positionBuffer == null) {
            throw new IllegalArgumentException("GL program position vertex buffer can not be null.");
        } else if (textureBuffer == null) {
            throw new IllegalArgumentException("GL program texture vertex buffer can not be null.");
        } else {
            // For example, outputTextureId 5 with framebufferId -1 still draws to the current
            // target and returns inputTextureId.
            if (!(outputTextureId == -1 || framebufferId == -1)) {
                drawToScreen = false;
            }
            // Called before this pass issues any GL call, so it reports errors already pending.
            GlUtil.checkGlError("draw(" + inputTextureId + ")");
            GLES20.glUseProgram(this.program);
            GlUtil.checkGlError("glUseProgram(" + this.program + ")");
            // Rewound because glVertexAttribPointer reads from the buffer's current position; each
            // vertex has 2 floats, and stride 0 means tightly packed.
            positionBuffer.position(0);
            GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 0, positionBuffer);
            GLES20.glEnableVertexAttribArray(this.positionLocation);
            textureBuffer.position(0);
            GLES20.glVertexAttribPointer(this.textureCoordinatesLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(this.textureCoordinatesLocation);
            // Units: 0 for the input, 1 for the LUT, 2 for the blend texture; the texture uniforms
            // receive the unit number, not the texture id.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(this.textureTarget, inputTextureId);
            GLES20.glUniform1i(this.inputImageTextureLocation, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(this.textureTarget, this.lutTexture);
            GLES20.glUniform1i(this.lutTextureLocation, 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(this.textureTarget, this.blendTexture);
            GLES20.glUniform1i(this.blendTextureLocation, 2);
            GLES20.glUniform1f(this.lutIntensityLocation, this.lutIntensity);
            GLES20.glUniform1f(this.blendIntensityLocation, this.blendIntensity);
            GLES20.glUniform1i(this.blendModeLocation, this.blendMode);
            GLES20.glUniform1i(this.lutEnabledLocation, this.lutEnabled ? 1 : 0);
            GLES20.glUniform1i(this.blendEnabledLocation, this.blendEnabled ? 1 : 0);
            // The framebuffer is bound just before the viewport and draw, so the draw and the
            // readback both target it.
            if (!drawToScreen) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
                GlUtil.checkGlError("glBindFramebuffer");
            }
            // A zero or negative size leaves the previous viewport in place.
            if (width > 0 && height > 0) {
                GLES20.glViewport(0, 0, width, height);
            }
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GlUtil.checkGlError("glDrawArrays");
            // Runs while the target is still bound, so it reads back this pass's output.
            GlUtil.readPixels(width, height, pixelBuffer);
            GLES20.glDisableVertexAttribArray(this.positionLocation);
            GLES20.glDisableVertexAttribArray(this.textureCoordinatesLocation);
            // Only unit 0 is unbound here; units 1 and 2 still hold the LUT and blend textures
            // after return.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(this.textureTarget, 0);
            if (!drawToScreen) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            }
            GLES20.glUseProgram(0);
            // Off-screen, the output texture now holds the result; otherwise the input id is
            // returned unchanged.
            return drawToScreen ? inputTextureId : outputTextureId;
        }
    }

    /**
     * Setting the flag first makes any later drawFrame throw IllegalStateException rather than use
     * a deleted program.
     */
    public final void release() {
        this.released = true;
        GlUtil.deleteProgram(this.program);
    }
}
