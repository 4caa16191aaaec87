/*
 * Follows the launch path under Robolectric. It resolves the launcher from the manifest and checks
 * the welcome layout. It then advances time until the welcome screen starts MainActivity and
 * finishes, and builds MainActivity from that very intent. From there it opens the sticker panel
 * and the settings screen through their buttons, checking the panel's fragment state and the
 * version text.
 */
package com.belribex.moe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.widget.TextView;

import com.belribex.moe.activity.MainActivity;
import com.belribex.moe.activity.SettingActivity;
import com.belribex.moe.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The start: the manifest's launcher shows its layout, then hands over to the camera screen, whose panels open. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherHandsOverToTheCameraScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest, so this proves WelcomeActivity is the
        // declared launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        assertTrue(welcome.findViewById(R.id.g9) instanceof ConstraintLayout);

        // The hand-over is delayed, so two seconds of main-looper time are run before looking for
        // the started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // MainActivity is built from the intent the welcome screen started, so it receives exactly
        // what the launch path passes on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The camera fragment is added with its class name as its tag.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(CameraFragment.class.getName()));
        assertNotNull(main.findViewById(R.id.ak));
        assertNotNull(main.findViewById(R.id.ek));

        // The camera panel's sticker button opens the sticker panel through the screen's own handler.
        main.findViewById(R.id.b8).performClick();
        // The fragment change is committed through the main looper, so it is idled before the
        // panel's visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BaseActivity.isFragmentShown(main.findFragmentByTag(StickerPagerFragment.class.getName())));

        // The settings button opens the next screen, which the installed package still starts and which
        // shows the manifest's version.
        main.findViewById(R.id.b2).performClick();
        // The started intent is captured before building the screen from it.
        Intent settings = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("VER.1.0.0", ((TextView) screen.findViewById(R.id.jy)).getText().toString());
    }
}
