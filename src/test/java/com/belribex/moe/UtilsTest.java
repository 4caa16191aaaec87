package com.belribex.moe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void versionsCompareByNumericParts() {
        assertTrue(new VersionInfo("2.9").compareTo(new VersionInfo("2.10")) < 0);
        assertTrue(new VersionInfo("1.10.0").compareTo(new VersionInfo("1.9.9")) > 0);
        assertEquals(0, new VersionInfo("1.2").compareTo(new VersionInfo("1.2.0")));
        assertTrue(new VersionInfo("1.2").compareTo(new VersionInfo("1.2.1")) < 0);
    }

    /** Animation frames: the sequence has the size of its first frame, here one kept at its pixels (nodpi). */
    @Test
    public void sequenceHasItsFirstFramesSize() {
        SequenceImage guide = new SequenceImage(RuntimeEnvironment.getApplication(), R.drawable.ae);
        assertEquals(200, guide.getWidth());
        assertEquals(200, guide.getHeight());
    }

    @Test
    public void fileMd5IsTheHexDigestOfTheBytes() throws Exception {
        File file = temp.newFile("update.apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes(StandardCharsets.UTF_8));
        }

        assertEquals("900150983cd24fb0d6963f7d28e17f72", AesUtil.getFileMd5(file));
        assertEquals(AesUtil.getFileMd5(file), Md5Util.md5("abc"));
    }
}
