/*
 * Reads a whole stream and decrypts it with AES in ECB mode with PKCS5 padding, using the bytes of
 * a fixed string as the key, returning null if reading or decrypting fails.
 */
package com.belribex.moe;

import java.io.InputStream;

public final class StreamDecryptor {
    public static byte[] decryptStream(InputStream inputStream) {
        try {
            return decryptBytes(GlUtil.readBytes(inputStream));
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] decryptBytes(byte[] inputBytes) {
        try {
            return AesUtil.decrypt("AES", "ECB", "PKCS5Padding", "AES_KEY_16_BYTES".getBytes(), null, inputBytes);
        } catch (Exception exception) {
            System.out.println("decrypt failed: " + exception);
            return null;
        }
    }
}
