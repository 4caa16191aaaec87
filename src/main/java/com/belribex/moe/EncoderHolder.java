/*
 * Holds one SurfaceEncoder reference in a public, mutable field.
 */
package com.belribex.moe;

public final class EncoderHolder {
    public SurfaceEncoder encoder;
}
