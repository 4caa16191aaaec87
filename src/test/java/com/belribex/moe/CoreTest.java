/*
 * Checks SignatureVerifier against the signatures that Robolectric's shadow package manager
 * reports, and checks that AppPreferences' static fields hold what was saved. The signature test
 * first reads the unsigned test package, then installs package info that carries one known
 * certificate and compares the verifier's MD5 with one computed here.
 */
package com.belribex.moe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * A fixed hex digest; the tests show that neither the unsigned build nor the five-byte test
     * certificate matches it.
     */
    private static final String EXPECTED_MD5 = "fa09d653dfe25d6e7abc397795bb1fa5";

    @Test
    public void signatureCheckRefusesMissingOrWrongSignature() throws Exception {
        MoeApplication app = MoeApplication.instance;
        String pkg = app.getPackageName();
        // The test build carries no signature.
        assertFalse(SignatureVerifier.verify(app, pkg, EXPECTED_MD5));

        byte[] cert = {1, 2, 3, 4, 5};
        PackageInfo info = app.getPackageManager().getPackageInfo(pkg, 0);
        info.signatures = new Signature[]{new Signature(cert)};
        // installPackage replaces the installed package info, so later lookups see this signature.
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(cert)) {
            // Masking gives a value from 0 to 255, so each byte prints as two lowercase hex
            // digits, 32 digits for MD5's 16 bytes.
            md5.append(String.format("%02x", b & 0xff));
        }
        assertEquals(md5.toString(), SignatureVerifier.getAppSignature(app, pkg));
        assertTrue(SignatureVerifier.verify(app, pkg, md5.toString()));
        // A copy signed with another certificate is refused.
        assertFalse(SignatureVerifier.verify(app, pkg, EXPECTED_MD5));
        // A package the manager doesn't know is refused, even with the right digest.
        assertFalse(SignatureVerifier.verify(app, "no.such.package", md5.toString()));
    }

    @Test
    public void appPreferencesReadBackUnderTheSavedKey() {
        // As MainActivity saves an update answer and UpdateDialog reads it.
        AppPreferences.saveString(RuntimeEnvironment.getApplication(), AppPreferences.updateConfigKey, "{\"code\":\"1\"}");
        // saveString also updates the static field, with no reload needed.
        assertEquals("{\"code\":\"1\"}", AppPreferences.updateConfigValue);
        // ConfigFetcher saves the ad switches as booleans; loading reads them back as such.
        AppPreferences.saveBoolean(RuntimeEnvironment.getApplication(), AppPreferences.adSettingKey, true);
        AppPreferences.saveBoolean(RuntimeEnvironment.getApplication(), AppPreferences.adLaunchKey, true);
        AppPreferences.loadPreferences(RuntimeEnvironment.getApplication());
        assertTrue(AppPreferences.adSettingValue);
        assertTrue(AppPreferences.adLaunchValue);
        // adQuitAppValue was never saved, so it loads as false.
        assertFalse(AppPreferences.adQuitAppValue);
    }
}
