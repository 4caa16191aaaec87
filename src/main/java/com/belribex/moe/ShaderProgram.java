/*
 * Compiles a textured-quad GL program and draws with it on the thread whose GL context is current.
 * The constructor links the shaders and caches the attribute and uniform locations. draw binds
 * those attributes to the caller's buffers, binds the texture on unit 0, optionally redirects
 * output into a frame buffer, draws four vertices as a triangle strip and reads pixels. It then
 * unbinds everything it bound, so later GL calls start from default state. After release, draw
 * throws IllegalStateException.
 */
package com.belribex.moe;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * A textured-quad program. With texture2d true it samples a 2D texture; with texture2d false it
 * samples an external (OES) texture, and the target bound in draw matches that sampler.
 */
public final class ShaderProgram
{
    private final int program;

    private final int textureLocation;

    private final int texCoordLocation;

    private final int positionLocation;

    private final int mvpLocation;

    private final int transformLocation;

    private boolean released;

    private final int glTarget;

    /**
     * Both branches share the vertex shader; the external one needs the OES image-external
     * extension and a samplerExternalOES uniform.
     */
    public ShaderProgram(final boolean texture2d) {
        String vertexShader;
        String fragmentShader;
        int glTarget;
        if (texture2d) {
            vertexShader = "attribute vec4 a_Position;\nattribute vec4 a_TextureCoordinates;\nvarying vec2 v_TextureCoordinates;\nvoid main() {\n    v_TextureCoordinates = a_TextureCoordinates.xy;\n    gl_Position = a_Position;\n}";
            fragmentShader = "precision mediump float;\nvarying vec2 v_TextureCoordinates;\nuniform sampler2D uTexture;\nvoid main() {\n    gl_FragColor = texture2D(uTexture, v_TextureCoordinates);\n}";
            glTarget = GLES20.GL_TEXTURE_2D;
        }
        else {
            vertexShader = "attribute vec4 a_Position;\nattribute vec4 a_TextureCoordinates;\nvarying vec2 v_TextureCoordinates;\nvoid main() {\n    v_TextureCoordinates = a_TextureCoordinates.xy;\n    gl_Position = a_Position;\n}";
            fragmentShader = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 v_TextureCoordinates;\nuniform samplerExternalOES uTexture;\nvoid main() {\n    gl_FragColor = texture2D(uTexture, v_TextureCoordinates);\n}";
            glTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        }
        this.glTarget = glTarget;
        this.program = GlUtil.createProgram(vertexShader, fragmentShader);
        // Locations are looked up once here and reused by every draw.
        this.positionLocation = GLES20.glGetAttribLocation(this.program, "a_Position");
        GlUtil.checkLocation("a_Position", this.positionLocation);
        this.texCoordLocation = GLES20.glGetAttribLocation(this.program, "a_TextureCoordinates");
        GlUtil.checkLocation("a_TextureCoordinates", this.texCoordLocation);
        this.textureLocation = GLES20.glGetUniformLocation(this.program, "uTexture");
        GlUtil.checkLocation("uTexture", this.textureLocation);
        // Both are fixed at -1, so draw never uploads the mvp or transform matrices it is given.
        this.mvpLocation = -1;
        this.transformLocation = -1;
    }

    /**
     * If outputTextureId and framebufferId are both not -1, draws textureId into that frame buffer
     * and returns outputTextureId. Otherwise it draws to the current target and returns textureId.
     */
    public final int draw(final int textureId, final FloatBuffer positionBuffer, final FloatBuffer textureBuffer, final int width, final int height, final int outputTextureId, final int framebufferId, final ByteBuffer pixelBuffer, final float[] mvpMatrix, final float[] transformMatrix) {
        if (this.released) {
            throw new IllegalStateException("GL program has been released.");
        }
        if (positionBuffer == null) {
            throw new IllegalArgumentException("GL program position vertex buffer can not be null.");
        }
        if (textureBuffer == null) {
            throw new IllegalArgumentException("GL program texture vertex buffer can not be null.");
        }
        // Both ids must be set to render offscreen; a single -1 is enough to draw to whatever
        // frame buffer is bound.
        final boolean toFramebuffer = outputTextureId != -1 && framebufferId != -1;
        GlUtil.checkGlError("draw(" + textureId + ")");
        GLES20.glUseProgram(this.program);
        GlUtil.checkGlError("glUseProgram(" + this.program + ")");
        if (this.mvpLocation != -1 && mvpMatrix != null) {
            GLES20.glUniformMatrix4fv(this.mvpLocation, 1, false, mvpMatrix, 0);
        }
        if (this.transformLocation != -1 && transformMatrix != null) {
            GLES20.glUniformMatrix4fv(this.transformLocation, 1, false, transformMatrix, 0);
        }
        ((Buffer)positionBuffer).position(0);
        GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 0, positionBuffer);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        ((Buffer)textureBuffer).position(0);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        // Unit 0 is activated and the sampler uniform is pointed at it.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(this.glTarget, textureId);
        GLES20.glUniform1i(this.textureLocation, 0);
        if (toFramebuffer) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
            GlUtil.checkGlError("glBindFramebuffer");
        }
        // A zero or negative size keeps the current viewport.
        if (width > 0 && height > 0) {
            GLES20.glViewport(0, 0, width, height);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("glDrawArrays");
        // Pixels are read at width x height while the target frame buffer is still bound;
        // on-screen draws pass null here.
        GlUtil.readPixels(width, height, pixelBuffer);
        // Restores default state: attributes disabled, texture and frame buffer unbound, no
        // program in use.
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(this.glTarget, 0);
        if (toFramebuffer) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        GLES20.glUseProgram(0);
        // For example, draw(camTex, ..., 7, 3, ...) returns 7, while the same call with
        // framebufferId -1 returns camTex.
        return toFramebuffer ? outputTextureId : textureId;
    }

    /**
     * After this any draw throws. The program id is not reused.
     */
    public final void release() {
        this.released = true;
        GlUtil.deleteProgram(this.program);
    }
}
