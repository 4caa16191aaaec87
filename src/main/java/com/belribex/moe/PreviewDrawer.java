/*
 * Holds the quad geometry, the two shader programs and the two offscreen frame buffers that
 * CameraPreview draws with; CameraPreview sets the size, the programs and the initialized flag
 * directly.
 */
package com.belribex.moe;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class PreviewDrawer
{
    FloatBuffer vertexBuffer;

    /**
     * Refitted to the view by CameraPreview and used by every on-screen draw.
     */
    FloatBuffer fboVertexBuffer;

    /**
     * Oriented per camera and used only for the offscreen OES pass.
     */
    FloatBuffer fboTextureBuffer;

    private FloatBuffer textureBuffer;

    private FloatBuffer flippedTextureBuffer;

    int width;

    int height;

    /**
     * Index 0 receives the oriented camera frame and index 1 is the target of readFrame; both
     * arrays are null after release.
     */
    int[] frameTextures;

    int[] frameBuffers;

    boolean initialized;

    ShaderProgram oesProgram;

    ShaderProgram textureProgram;

    public PreviewDrawer() {
        this.vertexBuffer = GlUtil.createFloatBuffer(PreviewGeometry.VERTEX_COORDS);
        this.textureBuffer = GlUtil.createFloatBuffer(PreviewGeometry.TEXTURE_COORDS);
        this.flippedTextureBuffer = GlUtil.createFloatBuffer(PreviewGeometry.FLIPPED_TEXTURE_COORDS);
        this.fboVertexBuffer = GlUtil.createFloatBuffer(PreviewGeometry.VERTEX_COORDS);
        this.fboTextureBuffer = GlUtil.createFloatBuffer(PreviewGeometry.FLIPPED_TEXTURE_COORDS);
    }

    /**
     * Draws to the current target; externalTexture selects the OES program for the camera texture,
     * otherwise the 2D program is used.
     */
    public final int drawTexture(final int textureId, final int width, final int height, final boolean externalTexture, final float[] mvpMatrix, final float[] transformMatrix) {
        if (externalTexture) {
            if (this.oesProgram == null) {
                throw new IllegalStateException("#1 Plz call init(w, h) before draw.");
            }
            return this.oesProgram.draw(textureId, this.fboVertexBuffer, this.textureBuffer, width, height, -1, -1, null, mvpMatrix, transformMatrix);
        }
        else {
            if (this.textureProgram == null) {
                throw new IllegalStateException("#2 Plz call init(w, h) before draw.");
            }
            return this.textureProgram.draw(textureId, this.fboVertexBuffer, this.textureBuffer, width, height, -1, -1, null, mvpMatrix, transformMatrix);
        }
    }

    /**
     * Renders the texture with the full quad and flipped coordinates into frame buffer 1 at the
     * drawer size, then reads the pixels into byteBuffer. The frame buffers must exist.
     */
    public final int readFrame(final int textureId, final ByteBuffer byteBuffer) {
        if (this.textureProgram == null) {
            throw new IllegalStateException("#3 Plz call init(w, h) before draw.");
        }
        return this.textureProgram.draw(textureId, this.vertexBuffer, this.flippedTextureBuffer, this.width, this.height, this.frameTextures[1], this.frameBuffers[1], byteBuffer, null, null);
    }

    /**
     * Nulling the arrays makes the next setup allocate fresh frame buffers.
     */
    final void release() {
        GlUtil.deleteFramebuffers(this.frameTextures, this.frameBuffers);
        this.frameTextures = null;
        this.frameBuffers = null;
    }
}
