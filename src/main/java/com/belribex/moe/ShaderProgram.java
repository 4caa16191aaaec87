package com.belribex.moe;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * A textured-quad program. With b true it samples a 2D texture; with b false it samples an
 * external (OES) texture, and the target bound in draw matches that sampler.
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

    public ShaderProgram(final boolean b) {
        String s;
        String s2;
        int glTarget;
        if (b) {
            s = "attribute vec4 a_Position;\nattribute vec4 a_TextureCoordinates;\nvarying vec2 v_TextureCoordinates;\nvoid main() {\n    v_TextureCoordinates = a_TextureCoordinates.xy;\n    gl_Position = a_Position;\n}";
            s2 = "precision mediump float;\nvarying vec2 v_TextureCoordinates;\nuniform sampler2D uTexture;\nvoid main() {\n    gl_FragColor = texture2D(uTexture, v_TextureCoordinates);\n}";
            glTarget = 3553;
        }
        else {
            s = "attribute vec4 a_Position;\nattribute vec4 a_TextureCoordinates;\nvarying vec2 v_TextureCoordinates;\nvoid main() {\n    v_TextureCoordinates = a_TextureCoordinates.xy;\n    gl_Position = a_Position;\n}";
            s2 = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 v_TextureCoordinates;\nuniform samplerExternalOES uTexture;\nvoid main() {\n    gl_FragColor = texture2D(uTexture, v_TextureCoordinates);\n}";
            glTarget = 36197;
        }
        this.glTarget = glTarget;
        this.program = GlUtil.createProgram(s, s2);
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
     * If n3 and n4 are both not -1, draws texture n into frame buffer n4 and returns its texture
     * n3. Otherwise it draws to the current target and returns n.
     */
    public final int draw(final int n, final FloatBuffer floatBuffer, final FloatBuffer floatBuffer2, final int viewport, final int n2, final int n3, final int n4, final ByteBuffer byteBuffer, final float[] array, final float[] array2) {
        if (this.released) {
            throw new IllegalStateException("GL program has been released.");
        }
        if (floatBuffer == null) {
            throw new IllegalArgumentException("GL program position vertex buffer can not be null.");
        }
        if (floatBuffer2 == null) {
            throw new IllegalArgumentException("GL program texture vertex buffer can not be null.");
        }
        final boolean b = n3 != -1 && n4 != -1;
        GlUtil.checkGlError("draw(" + n + ")");
        GLES20.glUseProgram(this.program);
        GlUtil.checkGlError("glUseProgram(" + this.program + ")");
        if (this.mvpLocation != -1 && array != null) {
            GLES20.glUniformMatrix4fv(this.mvpLocation, 1, false, array, 0);
        }
        if (this.transformLocation != -1 && array2 != null) {
            GLES20.glUniformMatrix4fv(this.transformLocation, 1, false, array2, 0);
        }
        ((Buffer)floatBuffer).position(0);
        GLES20.glVertexAttribPointer(this.positionLocation, 2, 5126, false, 0, (Buffer)floatBuffer);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        ((Buffer)floatBuffer2).position(0);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, 5126, false, 0, (Buffer)floatBuffer2);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        GLES20.glActiveTexture(33984);
        GLES20.glBindTexture(this.glTarget, n);
        GLES20.glUniform1i(this.textureLocation, 0);
        if (b) {
            GLES20.glBindFramebuffer(36160, n4);
            GlUtil.checkGlError("glBindFramebuffer");
        }
        // Viewport is changed only when both sizes are positive. Otherwise the caller's viewport
        // stays.
        if (viewport > 0 && n2 > 0) {
            GLES20.glViewport(0, 0, viewport, n2);
        }
        GLES20.glDrawArrays(5, 0, 4);
        GlUtil.checkGlError("glDrawArrays");
        GlUtil.readPixels(viewport, n2, byteBuffer);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        // Unit 0, the texture, the frame buffer and the program are all unbound, so later GL code
        // starts from the defaults.
        GLES20.glActiveTexture(33984);
        GLES20.glBindTexture(this.glTarget, 0);
        if (b) {
            GLES20.glBindFramebuffer(36160, 0);
        }
        GLES20.glUseProgram(0);
        return b ? n3 : n;
    }

    /**
     * After this any draw throws. The program id is not reused.
     */
    public final void release() {
        this.released = true;
        GlUtil.deleteProgram(this.program);
    }
}
