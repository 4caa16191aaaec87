package com.belribex.moe;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the feedback text for the request: its UTF-8 bytes as Base64 on one line.
 */
public final class CryptoUtils {

    public static String encrypt(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
