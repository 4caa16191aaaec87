package com.belribex.moe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks the certificate a package is signed with against an expected MD5.
 */
public final class SignatureVerifier {

    /**
     * True only when the package's signing certificate has the given MD5 (lower-case hex).
     */
    public static boolean verify(Context context, String packageName, String md5) {
        String signature = getAppSignature(context, packageName);
        return !signature.isEmpty() && signature.equals(md5);
    }

    /**
     * The MD5 of the package's first signing certificate as lower-case hex, or "" when the
     * package is not found or carries no signature.
     */
    @SuppressLint("PackageManagerGetSignatures")
    public static String getAppSignature(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
