/*
 * Drives the settings, feedback and web screens under Robolectric through clicks on their views.
 * It checks what those clicks leave behind: stored preferences, toasts, dialogs, started
 * activities and services, and the WebView's state. Every test starts from fresh preferences. The
 * update test rewrites one of the AppServer's data files and puts back the original bytes in a
 * finally block, so the other tests see the original file.
 */
package com.belribex.moe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.belribex.moe.activity.FeedbackActivity;
import com.belribex.moe.activity.SettingActivity;
import com.belribex.moe.activity.WebActivity;
import com.belribex.moe.service.DownLoadService;
import com.belribex.server.AppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The settings screen, feedback and web pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The application singleton, used for preferences, string resources, the package manager,
     * system services and the shadow that records started services.
     */
    private final MoeApplication app = MoeApplication.instance;

    @Before
    public void freshPreferences() throws Exception {
        // Clears stored preferences so a toggle or update flag saved by one test cannot change
        // what the next one reads.
        BaseActivityTest.freshPreferences();
    }

    @Test
    public void switchesToggleAndPersist() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View hd = settings.findViewById(R.id.b_);
        View watermark = settings.findViewById(R.id.bb);
        View stickerSave = settings.findViewById(R.id.ba);
        // The starting states are captured rather than assumed, so each assertion below expects
        // the opposite of whatever was stored, whether it was true or false.
        boolean hdWas = hd.isSelected();
        boolean watermarkWas = watermark.isSelected();
        boolean stickerSaveWas = stickerSave.isSelected();
        // The view's selected state mirrors the stored flag at setup, which is what makes
        // comparing against the captured state meaningful.
        assertEquals(PrefsHelper.isHdEnabled(), hdWas);

        // Each click flips both the view's selection and the stored flag, checked just after.
        hd.performClick();
        watermark.performClick();
        stickerSave.performClick();
        assertEquals(!hdWas, PrefsHelper.isHdEnabled());
        assertEquals(!watermarkWas, PrefsHelper.isWaterMarkEnabled());
        assertEquals(!stickerSaveWas, PrefsHelper.isStickerSaveEnabled());

        // A second, freshly built screen must show the flipped states, which proves they were
        // persisted and not just kept in the first activity.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(!hdWas, again.findViewById(R.id.b_).isSelected());
        assertEquals(!watermarkWas, again.findViewById(R.id.bb).isSelected());
        assertEquals(!stickerSaveWas, again.findViewById(R.id.ba).isSelected());
    }

    @Test
    public void versionTextAndUpdateBadge() {
        // The flag is saved before setup because the badge checked below is decided while the
        // screen is built.
        AppPreferences.saveBoolean(app, AppPreferences.isNeedUpdateKey, true);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The text is "VER." followed by the manifest's version name, here 1.0.0.
        assertEquals("VER.1.0.0", ((TextView) settings.findViewById(R.id.jy)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ab).getVisibility());
    }

    @Test
    public void checkUpdateWithoutFlagOnlyTellsTheVersionIsCurrent() {
        // With the flag off, a check-update click only shows a toast and leaves canCheckUpdate
        // true, so a later check is still allowed.
        AppPreferences.saveBoolean(app, AppPreferences.isNeedUpdateKey, false);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.ex).performClick();
        assertEquals(app.getString(R.string.cw), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.canCheckUpdate);
    }

    @Test
    public void forcedUpdateCancelClosesTheScreens() throws Exception {
        // The held bytes are restored in finally even if an assertion fails, because later tests
        // read the same info.json.
        File info = new File(AppServer.shared().dataDir(), "update/1.1.0/info.json");
        byte[] held = Files.readAllBytes(info.toPath());
        // A forceUpdate of "1" in the 1.1.0 answer makes the update mandatory, so cancelling it is
        // expected to leave the screen.
        Files.write(info.toPath(), "{\"description\":\"Must update\",\"forceUpdate\":\"1\"}".getBytes(StandardCharsets.UTF_8));
        try {
            AppPreferences.saveBoolean(app, AppPreferences.isNeedUpdateKey, true);
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            settings.findViewById(R.id.ex).performClick();
            // The dialog only appears once the answer arrives off the main thread, so the test
            // polls for it.
            BaseActivityTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
            UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
            // In a forced update, cancel both dismisses the dialog and finishes the settings
            // screen.
            dialog.findViewById(R.id.umeng_update_id_cancel).performClick();
            assertTrue(settings.isFinishing());
            assertFalse(dialog.isShowing());
        } finally {
            Files.write(info.toPath(), held);
        }
    }

    @Test
    public void feedbackAndFollowUsOpenTheirScreens() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.eo).performClick();
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Without the Weibo app the profile opens in the browser.
        settings.findViewById(R.id.ez).performClick();
        // With no matching package installed, the click falls back to ACTION_VIEW on the profile's
        // web address.
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://weibo.com/u/1234567890", browser.getDataString());

        // An enabled package with the name the screen looks for is registered, so the second click
        // targets that package with the uid as an extra.
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        weibo.applicationInfo = new ApplicationInfo();
        weibo.applicationInfo.packageName = "com.sina.weibo";
        weibo.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(weibo);
        settings.findViewById(R.id.ez).performClick();
        Intent profile = shadowOf(settings).getNextStartedActivity();
        assertEquals("com.sina.weibo", profile.getComponent().getPackageName());
        assertEquals("1234567890", profile.getStringExtra("uid"));
    }

    @Test
    public void downloadStateIsShownWhileSettingsIsInFront() {
        // The activity is set up but not destroyed, so its receiver is still registered when the
        // broadcast is sent.
        Robolectric.buildActivity(SettingActivity.class).setup();
        // The text in the download_state extra is shown verbatim as a toast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("download_action").putExtra("download_state", "开始下载..."));
        // Local broadcasts are delivered through the main looper, so it is idled before the toast
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("开始下载...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackRefusesEmptyBlankAndOfflineText() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // An empty field and a blank one (spaces only) each give their own message, and neither
        // disables the button or closes the screen.
        feedback.findViewById(R.id.ck).performClick();
        assertEquals(app.getString(R.string.ax), ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.cl)).setText("   ");
        feedback.findViewById(R.id.ck).performClick();
        assertEquals(app.getString(R.string.ay), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.findViewById(R.id.ck).isEnabled());
        assertFalse(feedback.isFinishing());

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline, so non-blank text then gets the offline message
        // and the button stays usable for a retry.
        shadowOf(manager).setActiveNetworkInfo(null);
        ((EditText) feedback.findViewById(R.id.cl)).setText("hello");
        feedback.findViewById(R.id.ck).performClick();
        assertEquals(app.getString(R.string.bm), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.findViewById(R.id.ck).isEnabled());
    }

    @Test
    public void webPageOpensAndHandsOnApkLinks() throws Exception {
        // A page the AppServer serves from its files folder.
        String url = AppServer.shared().baseUrl() + "files/pages/help.html";
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("url", url)).setup().get();
        // Exactly one fragment is hosted, and it is found under the tag "BrowserFragment".
        assertEquals(1, web.getSupportFragmentManager().getFragments().size());
        WebFragment fragment = (WebFragment) web.getSupportFragmentManager().findFragmentByTag("BrowserFragment");
        WebView webView = fragment.webView;
        // The fragment loads the url extra as given, with no rewriting.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // A secure page loads no insecure scripts or resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        // The listener's title callback reaches the activity's title view.
        fragment.webViewListener.onTitle("Help");
        assertEquals("Help", ((TextView) web.findViewById(R.id.io)).getText().toString());

        // An .apk link goes to the download service; an app scheme nothing handles stays in the page.
        assertTrue(web.shouldOverrideUrl(AppServer.shared().baseUrl() + "files/update/1.1.0/MoeCamera-1.1.0.apk"));
        // Returning true for the .apk link means the page does not load it; instead
        // DownLoadService is started with it.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownLoadService.class.getName(), service.getComponent().getClassName());
        // A scheme with no installed handler returns false, so the WebView keeps handling the link
        // itself.
        assertFalse(web.shouldOverrideUrl("taobao://item/1"));
    }

    @Test
    public void webPageWithAWebViewClassThatCannotBeLoadedGetsAStockOne() {
        // newInstance takes a WebView class name; when that class cannot be loaded, the fragment
        // builds a plain WebView and uses it as its whole view.
        WebFragment fragment = WebFragment.newInstance("com.belribex.moe.NoSuchWebView");
        BaseActivityTest.host(fragment);
        assertEquals(WebView.class, fragment.webView.getClass());
        assertEquals(fragment.webView, fragment.getView());
    }
}
