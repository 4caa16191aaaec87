/*
 * Runs the app end to end on Robolectric. It gets the shared server, adds the cameras, builds the
 * launcher activity, advances the main looper so posted work runs, and follows at most one
 * activity it starts. The last screen's decor view is drawn onto a bitmap, with each showing
 * dialog painted centred over it. The picture is written as PNG and the server is stopped.
 */
package com.belribex.moe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.belribex.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README), not a test: starts the server replacement on loopback and points the app at
 * it, launches the manifest's launcher activity, lets the splash pass, prints the screen that shows and
 * saves a picture of it to target/start-screen.png. Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppServer server = AppServer.shared();
        System.out.println("Server replacement at " + server.baseUrl());
        // Done before any activity is built, so it is in place when setup runs.
        CameraTest.addPhoneCameras();
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through create, start, resume and visible, so its decor view
        // is laid out and ready to draw.
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Showing: " + screen.getClass().getSimpleName());
        // Robolectric's main looper holds delayed messages until its clock is advanced; two
        // seconds lets splash delays up to that length run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Only one hop is followed; an activity started by the second screen is not.
        if (next != null) {
            screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println("Showing: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this needs the decor view laid out.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        root.draw(canvas);
        // Dialogs draw in their own windows, outside the decor view, so each is painted onto the
        // picture separately.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View box = dialog.getWindow().getDecorView();
                System.out.println("Dialog over it: " + dialog.getClass().getSimpleName());
                int saved = canvas.save();
                // For example, a 720x1280 screen (360x640 dp at xhdpi) with a 600x400 dialog
                // translates by (60, 440).
                canvas.translate((root.getWidth() - box.getWidth()) / 2f, (root.getHeight() - box.getHeight()) / 2f);
                box.draw(canvas);
                canvas.restoreToCount(saved);
            }
        }
        // Relative to the working directory; under Maven that is the project root, where target
        // exists.
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file.getAbsolutePath());
        server.stop();
    }
}
