package com.belribex.moe;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.belribex.moe.widget.CameraControlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The build frame: R and the packaged resources are found, and the app's own view runs in an activity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrameTest {
    @Test
    public void resourcesAndAppViewWork() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("Moe Camera", activity.getString(R.string.app_name));
        activity.setContentView(new CameraControlView(activity));
    }
}
