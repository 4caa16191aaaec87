/*
 * Taps every share entry point in the app and checks the resulting toast. These are the photo
 * editor's buttons, the saved-picture grid and the settings screen's app-link buttons. Each tap is
 * expected to end in the platform's name followed by the screen's failure message. Buttons and
 * platforms are held in parallel arrays, so index i of one matches index i of the other. Native
 * graphics mode lets the composed photo really be encoded and decoded.
 */
package com.belribex.moe;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;

import com.belribex.moe.activity.SettingActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Sharing through the app's screens. The share SDK stand-in answers as the SDK does on a device
 * without the platform's app, so each share ends in the app's failure message for that platform.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    @Before
    public void freshPreferences() throws Exception {
        BaseActivityTest.freshPreferences();
    }

    /**
     * The expected toast: the platform's toString followed by the message string, so a QQ failure
     * reads "QQ" followed by that message's text.
     */
    private static String failed(Activity activity, SHARE_MEDIA platform, int message) {
        return platform + activity.getString(message);
    }

    @Test
    public void editorShareButtonsComposeThePhotoAndShareIt() throws Exception {
        // The fragment is hosted first so its views, including photoView, exist before the fields
        // are filled in.
        ShareEditorFragment editor = new ShareEditorFragment();
        FragmentActivity host = BaseActivityTest.host(editor);
        // As MainActivity hands over a photo just taken.
        editor.sourceBitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        // The ratio matches the 300 by 400 bitmap, so the composed photo keeps those exact
        // dimensions.
        editor.ratioConstraint = "300:400";
        editor.photoView.setImageBitmap(editor.sourceBitmap);
        // Button i shares to platform i; the editor's order differs from the grid's and the
        // settings screen's.
        int[] buttons = {R.id.b3, R.id.b4, R.id.b5, R.id.b7, R.id.b6};
        SHARE_MEDIA[] platforms = {SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE,
                SHARE_MEDIA.WEIXIN, SHARE_MEDIA.SINA};

        for (int i = 0; i < buttons.length; i++) {
            // Cleared each round so a non-null path afterwards proves this click wrote it; if the
            // click writes nothing, new File(null) fails the test.
            editor.sharePath = null;
            editor.getView().findViewById(buttons[i]).performClick();

            // Every platform's share writes to the same file, share_temp.jpg.
            File shared = new File(editor.sharePath);
            assertEquals("share_temp.jpg", shared.getName());
            // The file is decoded back to check that composing kept the 300 by 400 size.
            Bitmap composed = BitmapFactory.decodeStream(new FileInputStream(shared));
            assertEquals(300, composed.getWidth());
            assertEquals(400, composed.getHeight());
            assertEquals(failed(host, platforms[i], R.string.cy), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void savedPictureShareGridSharesIt() throws Exception {
        SharePreviewFragment preview = new SharePreviewFragment();
        FragmentActivity host = BaseActivityTest.host(preview);
        File saved = new File(host.getCacheDir(), "saved.jpg");
        // An empty file is enough, since only the path is handed over.
        new FileOutputStream(saved).close();
        // As CutpasteActivity.showPreview hands over the saved picture.
        preview.imagePath = saved.getPath();
        GridView grid = (GridView) preview.getView().findViewById(R.id.h1);
        SHARE_MEDIA[] platforms = {SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA,
                SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE};

        // The grid holds one cell per platform, in the order of the array above.
        assertEquals(platforms.length, grid.getAdapter().getCount());
        for (int i = 0; i < platforms.length; i++) {
            // getView with a null convertView builds a fresh cell, and the click goes to its child
            // view.
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.a_).performClick();
            assertEquals(failed(host, platforms[i], R.string.cy), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void settingsShareButtonsShareTheAppLink() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // These buttons share the app link rather than a picture, and their failure toast uses a
        // different string resource.
        int[] buttons = {R.id.h5, R.id.h6, R.id.h_, R.id.ha, R.id.hb};
        SHARE_MEDIA[] platforms = {SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.SINA, SHARE_MEDIA.QZONE};

        for (int i = 0; i < buttons.length; i++) {
            settings.findViewById(buttons[i]).performClick();
            assertEquals(failed(settings, platforms[i], R.string.cg), ShadowToast.getTextOfLatestToast());
        }
    }
}
