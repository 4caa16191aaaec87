/*
 * Holds the state for a shader that composites up to five stickers, slots 0 to 4, over an input
 * image. Each slot has a texture id, an enabled flag stored as int 0 or 1, an opacity, a blend
 * mode code and two-float size and center arrays. The constructor caches the location of each
 * slot's uniforms plus the base image and five per-slot texture uniforms, passing every one to
 * checkLocation. setStickerEnabled flips a slot's flag by index, parseBlendMode turns a mode name
 * into an integer code, and hasEnabledSticker tells whether any slot is active.
 */
package com.belribex.moe;

import android.opengl.GLES20;

public final class StickerBlendProgram {
    /**
     * Per-slot fields are declared out of slot order; the enabled, opacity, blend mode, texture,
     * size and center fields sharing a digit belong to one slot.
     */
    int stickerBlendMode1;
    int stickerEnabled2;
    float stickerOpacity2;
    int stickerBlendMode2;
    int stickerEnabled3;
    float stickerOpacity3;
    int stickerBlendMode3;
    int stickerEnabled4;
    float stickerOpacity4;
    int stickerBlendMode4;
    int stickerTexture0;
    boolean released;
    int stickerTexture1;
    int stickerTexture2;
    int stickerTexture3;
    int stickerTexture4;
    /**
     * Enabled flags are ints rather than booleans, matching the 0/1 writes in setStickerEnabled
     * and the == 1 checks in hasEnabledSticker; all start at 0, so no slot is active until
     * enabled.
     */
    int stickerEnabled0;
    float stickerOpacity0;
    int stickerBlendMode0;
    int stickerEnabled1;
    float stickerOpacity1;
    /**
     * Each size and center array holds two floats, zero-filled when the object is created, and can
     * be written in place.
     */
    float[] stickerSize1 = new float[2];
    float[] stickerSize0 = new float[2];
    float[] stickerCenter1 = new float[2];
    float[] stickerCenter0 = new float[2];
    float[] stickerSize2 = new float[2];
    float[] stickerCenter2 = new float[2];
    float[] stickerSize3 = new float[2];
    float[] stickerCenter3 = new float[2];
    float[] stickerSize4 = new float[2];
    float[] stickerCenter4 = new float[2];
    /**
     * Locations are fixed at construction; a value of -1 means the linked program has no active
     * attribute or uniform by that name.
     */
    final int textureTarget;
    final int program;
    final int positionLocation;
    final int textureCoordinatesLocation;
    final int inputImageTextureLocation;
    final int inputTexture0Location;
    final int inputTexture1Location;
    final int inputTexture2Location;
    final int inputTexture3Location;
    final int inputTexture4Location;
    /**
     * Five uniform locations per slot, looked up in the order enabled, size, center, opacity,
     * blend mode.
     */
    final int stickerEnabled0Location;
    final int stickerSize0Location;
    final int stickerCenter0Location;
    final int stickerOpacity0Location;
    final int stickerBlendMode0Location;
    final int stickerEnabled1Location;
    final int stickerSize1Location;
    final int stickerCenter1Location;
    final int stickerOpacity1Location;
    final int stickerBlendMode1Location;
    final int stickerEnabled2Location;
    final int stickerSize2Location;
    final int stickerCenter2Location;
    final int stickerOpacity2Location;
    final int stickerBlendMode2Location;
    final int stickerEnabled3Location;
    final int stickerSize3Location;
    final int stickerCenter3Location;
    final int stickerOpacity3Location;
    final int stickerBlendMode3Location;
    final int stickerEnabled4Location;
    final int stickerSize4Location;
    final int stickerCenter4Location;
    final int stickerOpacity4Location;
    final int stickerBlendMode4Location;

    /**
     * Needs a current GL context on the calling thread, since it builds the program through
     * GlUtil.createProgram and queries its locations.
     */
    public StickerBlendProgram(String vertexShader, String fragmentShader) {
        this.textureTarget = GLES20.GL_TEXTURE_2D;
        // All 33 attribute and uniform lookups below depend on this linked program id.
        this.program = GlUtil.createProgram(vertexShader, fragmentShader);
        this.positionLocation = GLES20.glGetAttribLocation(this.program, "a_Position");
        GlUtil.checkLocation("a_Position", this.positionLocation);
        this.textureCoordinatesLocation = GLES20.glGetAttribLocation(this.program, "a_TextureCoordinates");
        GlUtil.checkLocation("a_TextureCoordinates", this.textureCoordinatesLocation);
        this.inputImageTextureLocation = GLES20.glGetUniformLocation(this.program, "inputImageTexture");
        GlUtil.checkLocation("inputImageTexture", this.inputImageTextureLocation);
        // Each lookup is passed to checkLocation, including those of slots that may never be used,
        // so every slot's uniforms are checked the same way.
        this.inputTexture0Location = GLES20.glGetUniformLocation(this.program, "inputTexture0");
        GlUtil.checkLocation("inputTexture0", this.inputTexture0Location);
        this.inputTexture1Location = GLES20.glGetUniformLocation(this.program, "inputTexture1");
        GlUtil.checkLocation("inputTexture1", this.inputTexture1Location);
        this.inputTexture2Location = GLES20.glGetUniformLocation(this.program, "inputTexture2");
        GlUtil.checkLocation("inputTexture2", this.inputTexture2Location);
        this.inputTexture3Location = GLES20.glGetUniformLocation(this.program, "inputTexture3");
        GlUtil.checkLocation("inputTexture3", this.inputTexture3Location);
        this.inputTexture4Location = GLES20.glGetUniformLocation(this.program, "inputTexture4");
        GlUtil.checkLocation("inputTexture4", this.inputTexture4Location);
        // Slot lookups start here and repeat the same five names with digits 0 to 4, 25 in all.
        this.stickerEnabled0Location = GLES20.glGetUniformLocation(this.program, "stickerEnabled0");
        GlUtil.checkLocation("stickerEnabled0", this.stickerEnabled0Location);
        this.stickerSize0Location = GLES20.glGetUniformLocation(this.program, "stickerSize0");
        GlUtil.checkLocation("stickerSize0", this.stickerSize0Location);
        this.stickerCenter0Location = GLES20.glGetUniformLocation(this.program, "stickerCenter0");
        GlUtil.checkLocation("stickerCenter0", this.stickerCenter0Location);
        this.stickerOpacity0Location = GLES20.glGetUniformLocation(this.program, "stickerOpacity0");
        GlUtil.checkLocation("stickerOpacity0", this.stickerOpacity0Location);
        this.stickerBlendMode0Location = GLES20.glGetUniformLocation(this.program, "stickerBlendMode0");
        GlUtil.checkLocation("stickerBlendMode0", this.stickerBlendMode0Location);
        this.stickerEnabled1Location = GLES20.glGetUniformLocation(this.program, "stickerEnabled1");
        GlUtil.checkLocation("stickerEnabled1", this.stickerEnabled1Location);
        this.stickerSize1Location = GLES20.glGetUniformLocation(this.program, "stickerSize1");
        GlUtil.checkLocation("stickerSize1", this.stickerSize1Location);
        this.stickerCenter1Location = GLES20.glGetUniformLocation(this.program, "stickerCenter1");
        GlUtil.checkLocation("stickerCenter1", this.stickerCenter1Location);
        this.stickerOpacity1Location = GLES20.glGetUniformLocation(this.program, "stickerOpacity1");
        GlUtil.checkLocation("stickerOpacity1", this.stickerOpacity1Location);
        this.stickerBlendMode1Location = GLES20.glGetUniformLocation(this.program, "stickerBlendMode1");
        GlUtil.checkLocation("stickerBlendMode1", this.stickerBlendMode1Location);
        this.stickerEnabled2Location = GLES20.glGetUniformLocation(this.program, "stickerEnabled2");
        GlUtil.checkLocation("stickerEnabled2", this.stickerEnabled2Location);
        this.stickerSize2Location = GLES20.glGetUniformLocation(this.program, "stickerSize2");
        GlUtil.checkLocation("stickerSize2", this.stickerSize2Location);
        this.stickerCenter2Location = GLES20.glGetUniformLocation(this.program, "stickerCenter2");
        GlUtil.checkLocation("stickerCenter2", this.stickerCenter2Location);
        this.stickerOpacity2Location = GLES20.glGetUniformLocation(this.program, "stickerOpacity2");
        GlUtil.checkLocation("stickerOpacity2", this.stickerOpacity2Location);
        this.stickerBlendMode2Location = GLES20.glGetUniformLocation(this.program, "stickerBlendMode2");
        GlUtil.checkLocation("stickerBlendMode2", this.stickerBlendMode2Location);
        this.stickerEnabled3Location = GLES20.glGetUniformLocation(this.program, "stickerEnabled3");
        GlUtil.checkLocation("stickerEnabled3", this.stickerEnabled3Location);
        this.stickerSize3Location = GLES20.glGetUniformLocation(this.program, "stickerSize3");
        GlUtil.checkLocation("stickerSize3", this.stickerSize3Location);
        this.stickerCenter3Location = GLES20.glGetUniformLocation(this.program, "stickerCenter3");
        GlUtil.checkLocation("stickerCenter3", this.stickerCenter3Location);
        this.stickerOpacity3Location = GLES20.glGetUniformLocation(this.program, "stickerOpacity3");
        GlUtil.checkLocation("stickerOpacity3", this.stickerOpacity3Location);
        this.stickerBlendMode3Location = GLES20.glGetUniformLocation(this.program, "stickerBlendMode3");
        GlUtil.checkLocation("stickerBlendMode3", this.stickerBlendMode3Location);
        this.stickerEnabled4Location = GLES20.glGetUniformLocation(this.program, "stickerEnabled4");
        GlUtil.checkLocation("stickerEnabled4", this.stickerEnabled4Location);
        this.stickerSize4Location = GLES20.glGetUniformLocation(this.program, "stickerSize4");
        GlUtil.checkLocation("stickerSize4", this.stickerSize4Location);
        this.stickerCenter4Location = GLES20.glGetUniformLocation(this.program, "stickerCenter4");
        GlUtil.checkLocation("stickerCenter4", this.stickerCenter4Location);
        this.stickerOpacity4Location = GLES20.glGetUniformLocation(this.program, "stickerOpacity4");
        GlUtil.checkLocation("stickerOpacity4", this.stickerOpacity4Location);
        this.stickerBlendMode4Location = GLES20.glGetUniformLocation(this.program, "stickerBlendMode4");
        GlUtil.checkLocation("stickerBlendMode4", this.stickerBlendMode4Location);
    }

    /**
     * Stores 1 for true and 0 for false in the slot picked by stickerIndex; an index outside 0 to
     * 4 is ignored, so setStickerEnabled(true, 5) changes nothing.
     */
    public final void setStickerEnabled(boolean enabled, int stickerIndex) {
        // Each case returns at once, so exactly one field changes for a valid index.
        switch (stickerIndex) {
            case 0:
                this.stickerEnabled0 = !enabled ? 0 : 1;
                return;
            case 1:
                this.stickerEnabled1 = !enabled ? 0 : 1;
                return;
            case 2:
                this.stickerEnabled2 = !enabled ? 0 : 1;
                return;
            case 3:
                this.stickerEnabled3 = !enabled ? 0 : 1;
                return;
            case 4:
                this.stickerEnabled4 = !enabled ? 0 : 1;
                return;
            default:
                return;
        }
    }

    // Maps a blend mode name to the shader's mode index; 0 for unknown names.
    static int parseBlendMode(String name) {
        // Starts at 0, so any name not matched below, including null, maps to 0.
        int i = 0;
        // Comparison is case-sensitive and called on the literal, so "Multiply" maps to 0, a null
        // name does not throw, and "colordodge" gives 7.
        if ("darken".equals(name)) {
            i = 1;
        } else if ("multiply".equals(name)) {
            i = 2;
        } else if ("colorburn".equals(name)) {
            i = 3;
        } else if ("linearburn".equals(name)) {
            i = 4;
        } else if ("lighten".equals(name)) {
            i = 5;
        } else if ("screen".equals(name)) {
            i = 6;
        } else if ("colordodge".equals(name)) {
            i = 7;
        } else if ("lineardodge".equals(name)) {
            i = 8;
        } else if ("overlay".equals(name)) {
            i = 9;
        }
        return i;
    }

    /**
     * Checks each of the five slots for exactly 1, so a flag set directly to another nonzero value
     * would not count; a new object returns false since every flag starts at 0.
     */
    public final boolean hasEnabledSticker() {
        return this.stickerEnabled0 == 1 || this.stickerEnabled1 == 1 || this.stickerEnabled2 == 1 || this.stickerEnabled3 == 1 || this.stickerEnabled4 == 1;
    }
}
