package com.belribex.moe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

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
            return Md5Util.toHex(Md5Util.newDigest().digest(signatures[0].toByteArray()));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
