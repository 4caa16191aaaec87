package com.belribex.moe;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Sharing: the share SDK answers that the platform's app is missing, and the app says so. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareTest {

    @Test
    public void failedShareShowsPlatformAndFailureMessage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File image = new File(activity.getCacheDir(), "photo.jpg");
        new FileOutputStream(image).close();

        ShareHelper.shareImage(activity, SHARE_MEDIA.QQ, image.getPath(), null);

        assertEquals("QQ" + activity.getString(R.string.cy), ShadowToast.getTextOfLatestToast());
    }
}
