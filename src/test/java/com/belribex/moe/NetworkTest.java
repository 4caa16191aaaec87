/*
 * Exercises the app's network paths on Robolectric against the server instance from
 * AppServer.shared(), whose data directory the tests edit to force particular answers. Each test
 * first runs the shared preference helper. It then drives an activity, ConfigFetcher or
 * DownLoadService and waits on the main looper for the outcome, through BaseActivityTest.waitFor
 * or the fixed settle loop. Error cases rename or replace files in the server's data directory and
 * put them back in a finally block, so later tests see the original data. Download tests start the
 * service through startDownload, take the queued intent from the shadow application, run it
 * directly, and read the local broadcasts it sends.
 */
package com.belribex.moe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belribex.moe.activity.FeedbackActivity;
import com.belribex.moe.activity.MainActivity;
import com.belribex.moe.activity.NotificationActivity;
import com.belribex.moe.activity.SettingActivity;
import com.belribex.moe.entity.CommConfig;
import com.belribex.moe.service.DownLoadService;
import com.belribex.server.AppServer;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's calls against the server replacement: update check, feedback, config fetch and the
 * update download, with the error paths the code handles.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * Taken from AppServer.shared() before each test; tests that alter its data directory restore
     * it in finally blocks.
     */
    private AppServer server;
    /**
     * The application singleton from MoeApplication.instance, used as the context for preferences,
     * notifications and checks on started services.
     */
    private MoeApplication app;

    @Before
    public void setUp() throws Exception {
        server = AppServer.shared();
        app = MoeApplication.instance;
        // Runs the shared preference helper before each test; several tests then set the update
        // flag explicitly rather than rely on its earlier value.
        BaseActivityTest.freshPreferences();
    }

    /** Lets pending answers arrive, for checks that nothing happened. */
    private static void settle() throws Exception {
        // Fifty rounds of idling the main looper with a 20 ms pause give about one second for
        // background answers to post and run; checks that something did not happen rely on this
        // fixed wait because there is no condition to wait for.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The flag is saved before setup so the activity already sees it when it is created.
     */
    private SettingActivity settingsWithUpdateFlag() {
        AppPreferences.saveBoolean(app, AppPreferences.isNeedUpdateKey, true);
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void updateCheckShowsTheDialogWithTheNewestVersion() throws Exception {
        SettingActivity settings = settingsWithUpdateFlag();
        settings.findViewById(R.id.ex).performClick();
        // Polls until the newest dialog is an UpdateDialog, since the server's answer arrives
        // asynchronously.
        BaseActivityTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String title = ((TextView) dialog.findViewById(R.id.jw)).getText().toString();
        assertTrue(title, title.contains("1.1.0"));
        String content = ((TextView) dialog.findViewById(R.id.umeng_update_content)).getText().toString();
        assertTrue(content, content.contains("Faster camera start"));
        // The answer is kept for the dialog and the download.
        assertTrue(AppPreferences.updateConfigValue.contains("MoeCamera-1.1.0.apk"));

        // "update" starts the download of the offered file.
        dialog.findViewById(R.id.umeng_update_id_ok).performClick();
        // The click does not run the service under Robolectric; the start is only recorded, so the
        // intent is read back from the shadow application.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownLoadService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getStringExtra("downloadUrl").endsWith("MoeCamera-1.1.0.apk"));
    }

    @Test
    public void updateCheckRunsAtMainStart() throws Exception {
        // Only the flag is set here: building MainActivity through setup is enough to start the
        // check, with no click.
        AppPreferences.saveBoolean(app, AppPreferences.isNeedUpdateKey, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Any shown dialog counts, not only the latest one.
        BaseActivityTest.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof UpdateDialog));
        assertTrue(AppPreferences.updateConfigValue.contains("MoeCamera-1.1.0.apk"));
    }

    @Test
    public void updateCheckWithoutNewerVersionOrWithFailedRequestShowsNoDialog() throws Exception {
        // The update folder is renamed rather than deleted so the finally block can restore it.
        File update = new File(server.dataDir(), "update");
        File held = new File(server.dataDir(), "update-held");
        assertTrue(update.renameTo(held));
        try {
            // Code "0": nothing newer, so no dialog, and the check stays used up.
            SettingActivity settings = settingsWithUpdateFlag();
            settings.findViewById(R.id.ex).performClick();
            // Nothing should appear, so a fixed wait stands in for a condition.
            settle();
            assertNull(ShadowDialog.getLatestDialog());
            assertFalse(settings.canCheckUpdate);

            // A version folder without a readable info.json makes the server fail (HTTP 500):
            // the failure hook lets the user try again.
            File broken = new File(update, "9.0.0");
            // The broken version folder sits under the moved-away update path, so mkdirs also
            // recreates the update folder itself.
            assertTrue(broken.mkdirs());
            Files.write(new File(broken, "a.apk").toPath(), new byte[]{1});
            Files.write(new File(broken, "info.json").toPath(), "{oops".getBytes(StandardCharsets.UTF_8));
            SettingActivity retry = settingsWithUpdateFlag();
            retry.findViewById(R.id.ex).performClick();
            // The flag drops at the click, before any answer arrives.
            assertFalse(retry.canCheckUpdate);
            // Waits for the failure hook to set the flag back; no dialog may have appeared by
            // then.
            BaseActivityTest.waitFor(() -> retry.canCheckUpdate);
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            // Deleting the generated update folder first frees the path so the held folder can be
            // renamed back onto it.
            FileDeleter.deleteFile(update.getPath());
            held.renameTo(update);
        }
    }

    @Test
    public void feedbackIsSentWithDeviceInfoAndTheScreenCloses() throws Exception {
        // A model name containing a double quote checks that the device info is escaped as JSON
        // before it is nested in the request.
        ShadowBuild.setModel("Tab 10\" Pro");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.cl)).setText("The flash is too bright");
        feedback.findViewById(R.id.ck).performClick();
        BaseActivityTest.waitFor(feedback::isFinishing);
        assertEquals("Thanks for your feedback", ShadowToast.getTextOfLatestToast());

        // Each stored feedback request is a file in the server's feedback folder; the one holding
        // this message is found by its content.
        File[] stored = new File(server.dataDir(), "feedback").listFiles();
        assertNotNull(stored);
        String text = null;
        for (File f : stored) {
            String t = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            // The message is stored encrypted, so the search looks for CryptoUtils.encrypt of the
            // same text; the match needs encrypt to map the same text to the same output.
            if (t.contains(CryptoUtils.encrypt("The flash is too bright"))) {
                text = t;
            }
        }
        assertNotNull(text);
        assertTrue(text.contains("userDeviceId"));
        // A quote in a device field stays inside its value.
        String deviceInfo = new JsonParser().parse(text).getAsJsonObject().get("deviceInfo").getAsString();
        // deviceInfo is a JSON string carried inside the JSON body, so it is parsed a second time
        // to reach the model field.
        assertEquals("Tab 10\" Pro", new JsonParser().parse(deviceInfo).getAsJsonObject().get("model").getAsString());
    }

    @Test
    public void feedbackFailureShowsTheErrorAndStays() throws Exception {
        // With a plain file where its feedback folder goes, the server cannot store it (HTTP 500).
        File folder = new File(server.dataDir(), "feedback");
        File held = new File(server.dataDir(), "feedback-held");
        folder.renameTo(held);
        Files.write(folder.toPath(), new byte[0]);
        try {
            FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
            ((EditText) feedback.findViewById(R.id.cl)).setText("Crashes on start");
            feedback.findViewById(R.id.ck).performClick();
            // The toast is compared with a string resource, so the check follows that resource's
            // current wording.
            BaseActivityTest.waitFor(() -> app.getString(R.string.b1).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(feedback.isFinishing());
            // The user can send it again.
            assertTrue(feedback.findViewById(R.id.ck).isEnabled());
        } finally {
            // The placeholder file is deleted before the held folder takes its name back.
            folder.delete();
            held.renameTo(folder);
        }
    }

    @Test
    public void configFetchReachesPreferencesAndCommConfig() throws Exception {
        // The flag starts false, so the wait below can only pass if the fetch turned it on.
        AppPreferences.saveBoolean(app, AppPreferences.isNeedUpdateKey, false);
        new ConfigFetcher().fetch();
        // The server holds 1.1.0, newer than the app's 1.0.0: the update checks turn on.
        BaseActivityTest.waitFor(() -> AppPreferences.isNeedUpdateValue);
        // Expected values are formed from server.baseUrl(), so the test holds whatever address the
        // server runs on.
        assertEquals(server.baseUrl() + "files/pages/share.html", CommConfig.APP_SHARE_URL);
        assertEquals(server.baseUrl() + "files/pages/help.html", CommConfig.sAppHelpUrl);
        assertEquals(server.baseUrl() + "files/pages/share.html", CommConfig.sAppMarketingUrl);
        assertEquals("true", AppPreferences.spareValueB);
    }

    @Test
    public void configWithErrorCodeOrBadJsonChangesNothing() throws Exception {
        AppPreferences.saveBoolean(app, AppPreferences.isNeedUpdateKey, false);
        // The share URL is captured before the fetch, to check afterwards that the failed fetch
        // did not overwrite it.
        String shareUrl = CommConfig.APP_SHARE_URL;
        File config = new File(server.dataDir(), "config.json");
        File held = new File(server.dataDir(), "config.held");
        assertTrue(config.renameTo(held));
        try {
            // Without its config file the server answers code "-1".
            ConfigFetcher fetcher = new ConfigFetcher();
            fetcher.fetch();
            // No callback marks the no-op outcome, so settle waits a fixed time before the flag is
            // checked.
            settle();
            assertFalse(AppPreferences.isNeedUpdateValue);
            // Calling the stored callback directly with malformed JSON reaches the parse-failure
            // path without the server; the flag and the share URL must both stay unchanged.
            fetcher.responseCallback.onSuccess("{not json");
            assertFalse(AppPreferences.isNeedUpdateValue);
            assertEquals(shareUrl, CommConfig.APP_SHARE_URL);
        } finally {
            held.renameTo(config);
        }
    }

    /**
     * Points at the 1.1.0 package under the server's update folder, the same file apkMd5 hashes.
     */
    private String apkUrl() {
        return server.baseUrl() + "files/update/1.1.0/MoeCamera-1.1.0.apk";
    }

    /**
     * Hashes the server's copy on disk, so the expected MD5 is that of the exact bytes the
     * download should produce.
     */
    private String apkMd5() {
        return AesUtil.getFileMd5(new File(server.dataDir(), "update/1.1.0/MoeCamera-1.1.0.apk"));
    }

    /** Starts DownLoadService as startDownload asks and runs its intent. */
    private void download(String url, String md5) {
        // startDownload only queues a service start here; the intent is taken back and
        // handleIntent runs it on the test thread.
        DownLoadService.startDownload(app, url, md5);
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        Robolectric.buildIntentService(DownLoadService.class, intent).create().handleIntent();
    }

    /**
     * Registers a local receiver for download_action broadcasts and records each download_state
     * extra in arrival order; the returned list fills while the service reports.
     */
    private List<String> collectStates() {
        final List<String> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("download_state"));
            }
        }, new IntentFilter("download_action"));
        return states;
    }

    @Test
    public void downloadChecksTheMd5AndOffersTheInstall() throws Exception {
        String md5 = apkMd5();
        // The downloaded file is named after its MD5 in CommConfig's directory; any earlier copy
        // is deleted so the first download has to fetch.
        File target = new File(CommConfig.getDir(), md5 + ".apk");
        target.delete();
        List<String> states = collectStates();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        download(apkUrl(), md5);
        // The install notification appearing marks the end of the download.
        BaseActivityTest.waitFor(() -> shadowOf(manager).getNotification(UpdateNotifier.downloadNotificationId) != null);

        assertEquals(md5, AesUtil.getFileMd5(target));
        assertEquals("开始下载...", states.get(0));
        assertEquals("下载完成...", states.get(states.size() - 1));
        // The progress notification is gone; the install one stays, and the installer screen opens.
        assertNull(shadowOf(manager).getNotification(apkUrl().hashCode()));
        assertFalse(app.downloading);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());

        // Tapping the install notification reaches the install intent for the file.
        Notification install = shadowOf(manager).getNotification(UpdateNotifier.downloadNotificationId);
        // The notification's pending intent is unwrapped to the intent it would send, and
        // NotificationActivity is started with it as a tap would start it.
        Intent tapped = shadowOf(install.contentIntent).getSavedIntent();
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, tapped).setup().get();
        Intent installer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // On Android 7 and later the installer gets the file through the app's FileProvider.
        Uri apkUri = FileProvider.getUriForFile(app, "com.belribex.moe.fileprovider", target);
        assertEquals(apkUri, installer.getData());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Once the installer has been opened from the notification screen, the install
        // notification is no longer posted.
        assertNull(shadowOf(manager).getNotification(UpdateNotifier.downloadNotificationId));

        // A file with the same MD5 is not fetched again: the installer opens at once.
        states.clear();
        // The MD5-named target now exists, so no state broadcasts may arrive, and the installer
        // intent must point at the existing file.
        download(apkUrl(), md5);
        settle();
        assertTrue(states.isEmpty());
        assertEquals(apkUri, shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void downloadWithMd5MismatchDeletesTheFile() throws Exception {
        // An MD5 other than the served file's; the download still runs to completion and the file
        // is then expected to be gone.
        String wrong = "0123456789abcdef0123456789abcdef";
        File target = new File(CommConfig.getDir(), wrong + ".apk");
        List<String> states = collectStates();
        download(apkUrl(), wrong);
        // The completion state is sent even for a file that fails the check; settle then leaves
        // time for the service to finish before the checks.
        BaseActivityTest.waitFor(() -> states.contains("下载完成..."));
        settle();
        assertFalse(target.exists());
        // No activity is started for a file that failed the check.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failedDownloadLeavesNoFileAndCanBeRetried() throws Exception {
        // A path the server does not hold, so the request fails; the checked target is missing.apk
        // in CommConfig's directory.
        String url = server.baseUrl() + "files/update/missing.apk";
        File target = new File(CommConfig.getDir(), "missing.apk");
        download(url, null);
        settle();
        assertFalse(target.exists());
        // The url is no longer marked as downloading, so it can be asked for again.
        DownLoadService.startDownload(app, url, null);
        // A new service start being queued shows the second request was accepted.
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
