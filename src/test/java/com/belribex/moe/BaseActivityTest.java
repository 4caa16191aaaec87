package com.belribex.moe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A screen on BaseActivity with one fragment container. */
    public static class HostScreen extends BaseActivity {
        static final int CONTAINER = 0x7f0f0001;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
        }

        @Override
        protected void initViews() {
        }

        @Override
        protected void loadData() {
        }
    }

    @Test
    public void fragmentHelpersAddShowHideAndSwitch() {
        HostScreen screen = Robolectric.buildActivity(HostScreen.class).setup().get();
        Fragment shown = new Fragment();
        Fragment hidden = new Fragment();

        screen.addFragment(shown, HostScreen.CONTAINER, 0, 0, "shown", true);
        screen.addFragment(hidden, HostScreen.CONTAINER, 0, 0, "hidden", false);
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
