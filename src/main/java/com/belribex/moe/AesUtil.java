package com.belribex.moe;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * The file MD5 the downloads are checked with, the bytes-to-text helper of the .wf readers, and
 * the ciphers that guard the app's bundled shader sources and filter packs. The keys of those
 * ciphers are hidden by the code (a placeholder text, or keys derived from empty strings), so no
 * cipher here decrypts anything: each fails the way its callers handle a failed decryption.
 */
public final class AesUtil {

    /** The MD5 of a file's bytes as lower-case hex text. */
    public static String getFileMd5(File file) {
        MessageDigest digest = Md5Util.newDigest();
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        } catch (IOException e) {
            return "";
        }
        return Md5Util.toHex(digest.digest());
    }

    /** The bytes as text in the platform charset, e.g. a magic or a checksum field. */
    public static String bytesToString(byte[] bytes) {
        return new String(bytes);
    }

    /**
     * Would decrypt {@code data} with the named cipher. Its callers pass a placeholder in place of
     * the key the code hides, so this does not decrypt: it always throws, and the callers go on
     * as they do when decryption fails (they catch it and use null).
     */
    public static byte[] decrypt(String algorithm, String mode, String padding, byte[] key, byte[] iv,
                                 byte[] data) throws GeneralSecurityException {
        throw new GeneralSecurityException("The " + algorithm + " key is hidden by the code; not decrypted");
    }

    /**
     * Would decrypt a type-2 .wf chunk in place with the 16 bytes before it. The code does not say
     * which cipher that is, and the packs it guards are the app's hidden data, so the bytes are
     * left as they are: not decrypted.
     */
    public static void decryptInPlace(byte[] key, byte[] data) {
    }

    /**
     * Would derive a cipher key of the given bit length from a password and a salt. The code hides
     * both (it passes empty strings), so no key is made: returns null.
     */
    public static byte[] deriveKey(String password, byte[] salt, int bits) {
        return null;
    }

    /** Would derive the salt for deriveKey from a text the code hides: returns null. */
    public static byte[] deriveSalt(String text) {
        return null;
    }

    /**
     * Would decrypt a .wf chunk with the named cipher ("DES", "DESede" or "AES") and a key from
     * deriveKey. The key is hidden, so this does not decrypt: it returns null, which the filter
     * loader treats as a chunk with no payload.
     */
    public static byte[] decryptWith(String algorithm, byte[] key, byte[] iv, byte[] data) {
        return null;
    }
}
