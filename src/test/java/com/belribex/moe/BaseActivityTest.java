package com.belribex.moe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.belribex.moe.activity.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** Shows the fragment in a plain support activity, as its screen would (shared by the tests). */
    static FragmentActivity host(Fragment fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    /** Runs the main looper until the condition holds: answers come from the app's own threads (shared). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * PrefsHelper and FilterLoader keep the first preferences they see in statics, which outlive a test's app:
     * binds them to this test's app, so no test reads what another left (shared).
     */
    static void freshPreferences() throws Exception {
        for (Field field : new Field[]{PrefsHelper.class.getDeclaredField("instance"),
                FilterLoader.class.getDeclaredField("prefs")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        PrefsHelper.getInstance(MoeApplication.instance);
    }

    @Test
    public void fragmentHelpersAddShowHideAndSwitch() {
        // One of the app's screens on BaseActivity, its content view as the container.
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        Fragment shown = new Fragment();
        Fragment hidden = new Fragment();

        screen.addFragment(shown, android.R.id.content, 0, 0, "shown", true);
        screen.addFragment(hidden, android.R.id.content, 0, 0, "hidden", false);
        assertTrue(BaseActivity.isFragmentShown(shown));
        assertTrue(hidden.isAdded());
        assertFalse(BaseActivity.isFragmentShown(hidden));
        assertEquals(hidden, screen.findFragmentByTag("hidden"));

        // showFragment toggles: a hidden fragment is shown, a shown one hidden.
        screen.showFragment(hidden);
        assertTrue(BaseActivity.isFragmentShown(hidden));
        screen.showFragment(hidden);
        assertFalse(BaseActivity.isFragmentShown(hidden));

        // switchFragment shows with noCheck true and hides with noCheck false.
        screen.switchFragment(hidden, 0, 0, true);
        assertTrue(BaseActivity.isFragmentShown(hidden));
        screen.switchFragment(shown, 0, 0, false);
        assertFalse(BaseActivity.isFragmentShown(shown));
        screen.switchFragment(shown, 0, 0, true);
        assertTrue(BaseActivity.isFragmentShown(shown));

        assertFalse(BaseActivity.isFragmentShown(null));
        assertNull(screen.findFragmentByTag("none"));
    }
}
