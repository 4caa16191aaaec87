/*
 * Drives MainActivity's camera screen on Robolectric's shadow camera. Before each test a back
 * camera (id 0) and a front camera (id 1) are registered and the preferences are reset. openScreen
 * then waits, idling the main looper, until CameraFragment and the shadow camera both report a
 * running preview. Tests act through clicks, touches and key events on the screen's views and
 * check camera parameters, shown fragments, written files and callbacks. Where a photo or a face
 * result needs a rendered frame, the test calls drawFrame with a buffer of width*height*3/2 bytes,
 * 72 for 8x6. Some tests build FaceEffectEngine, MuxerWrapper, StCameraPreview or WatermarkOverlay
 * directly, with no screen.
 */
package com.belribex.moe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belribex.entity.FilterData;
import com.belribex.moe.activity.MainActivity;
import com.belribex.moe.activity.SettingActivity;
import com.belribex.st.StCameraPreview;
import com.sensetime.stmobile.STMobileHumanActionNative;
import com.sensetime.stmobile.STMobileStickerNative;
import com.sensetime.stmobile.model.STHumanAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import javax.microedition.khronos.opengles.GL10;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The camera screen on Robolectric's shadow camera. GL calls are no-ops there and the shader
 * sources are hidden resources, so no frame gets drawn by itself: where a job needs one, the test
 * hands the preview one processed frame (StCameraPreview.drawFrame), as its GL thread would.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * Set only by openScreen; panel() reads through it, so panel() is valid only after openScreen
     * has run in the same test.
     */
    private MainActivity activity;

    /**
     * Runs before every test, so the camera list exists before any screen is built and no
     * preference from an earlier test carries over.
     */
    @Before
    public void twoCameras() throws Exception {
        addPhoneCameras();
        // The panel's options start off.
        BaseActivityTest.freshPreferences();
    }

    /** What a phone has, on the shadow camera: a back camera and a front one. */
    static void addPhoneCameras() {
        // Ids match the facing constants (back 0, front 1), which is why a later test can compare
        // cameraPreview.cameraId with CAMERA_FACING_BACK.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Sensor orientations of 90 for the back camera and 270 for the front, so the two cameras
        // differ in rotation as well as facing.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    private CameraFragment openScreen() throws Exception {
        // setup() runs create, start and resume, so the fragments are attached; the camera itself
        // comes up later, which is why the wait below is needed.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragment is found by its class name, which is the tag it is added under.
        final CameraFragment camera = (CameraFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CameraFragment.class.getName());
        // waitFor idles the main looper every 50 ms for up to 15 s; both the fragment flag and the
        // shadow camera must agree that the preview is running.
        BaseActivityTest.waitFor(() -> camera.isPreviewing && shadowOf(camera.cameraPreview.camera).isPreviewing());
        return camera;
    }

    /**
     * Looked up on each call, so a test always gets the panel of the activity it opened; without a
     * matching fragment the result is null.
     */
    private CameraSettingsPanel panel() {
        return (CameraSettingsPanel) activity.getSupportFragmentManager()
                .findFragmentByTag(CameraSettingsPanel.class.getName());
    }

    /**
     * The GL thread's calls for one frame. The renderer's setup stops where the hidden shader
     * sources can't be read; the processed frame is then handed to StCameraPreview as the GL
     * thread hands it on.
     */
    private static void drawOneFrame(StCameraPreview preview) throws Exception {
        // A GL10 whose handler answers null for each call; for void GL calls this means nothing is
        // drawn and nothing fails.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> null);
        try {
            // Any RuntimeException from setup is swallowed so that the size and draw steps below
            // still run.
            preview.onSurfaceCreated(gl, null);
        } catch (RuntimeException hiddenShaders) {
            // as when a shader source can't be decrypted
        }
        // A 720x1280 surface, the same portrait ratio as the preview box; the test then waits
        // until CameraManager reports a preview size before drawing.
        preview.onSurfaceChanged(gl, 720, 1280);
        BaseActivityTest.waitFor(CameraManager::isPreviewSizeReady);
        try {
            preview.onDrawFrame(gl);
        } catch (RuntimeException hiddenShaders) {
            // as when a shader source can't be decrypted
        }
        // 8*6*3/2 = 72 bytes: 48 for the full-size plane and 24 for the quarter-size data. Idling
        // afterwards runs the main-thread work the frame posts, such as opening the editor.
        preview.drawFrame(1, new byte[8 * 6 * 3 / 2], 8, 6);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both "now", and meta state is 0, so two of these at the
        // same point read as a tap.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test(timeout = 60000)
    public void screenOpensTheCameraAndStartsItsPreview() throws Exception {
        CameraFragment camera = openScreen();

        // The code opens facing 1 (the front camera) when none was chosen yet.
        assertTrue(camera.frontCamera);
        // CameraManager reports the same front camera that the fragment's flag claims.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, CameraManager.getCameraInfo().facing);
        assertTrue(CameraManager.isPreviewSizeReady());
        // The focus mode the screen put on the opened camera.
        assertEquals("auto", camera.cameraPreview.camera.getParameters().getFocusMode());
        // The front camera has no flash: its controls are hidden.
        assertEquals(View.GONE, panel().flashButton.getVisibility());
    }

    @Test(timeout = 60000)
    public void switchButtonTurnsToTheOtherCameraAndBack() throws Exception {
        final CameraFragment camera = openScreen();
        final Camera first = camera.cameraPreview.camera;

        // Each click of b9 asks for the other camera; the new camera opens asynchronously.
        activity.findViewById(R.id.b9).performClick();
        // Compares identity with the first Camera so the wait cannot end on the old,
        // still-previewing instance.
        BaseActivityTest.waitFor(() -> camera.cameraPreview.camera != first && shadowOf(camera.cameraPreview.camera).isPreviewing());
        assertFalse(camera.frontCamera);
        assertFalse(CameraManager.isFrontCamera());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, camera.cameraPreview.cameraId);
        // The shadow keeps the old Camera object, so the test can see that it was released after
        // the switch.
        assertTrue(shadowOf(first).isReleased());
        // The back camera keeps the flash controls visible, unlike the front camera in the first
        // test.
        assertEquals(View.VISIBLE, panel().flashButton.getVisibility());

        final Camera second = camera.cameraPreview.camera;
        activity.findViewById(R.id.b9).performClick();
        // The second switch is checked the same way, against the camera opened by the first
        // switch.
        BaseActivityTest.waitFor(() -> camera.cameraPreview.camera != second && shadowOf(camera.cameraPreview.camera).isPreviewing());
        assertTrue(camera.frontCamera);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, camera.cameraPreview.cameraId);
    }

    /** A release asked for while the open is still queued closes the camera that open brings. */
    @Test(timeout = 60000)
    public void releaseBeforeTheQueuedOpenRunsLeavesTheCameraClosed() throws Exception {
        CameraPreview preview = new CameraPreview(RuntimeEnvironment.getApplication());
        final CountDownLatch busy = new CountDownLatch(1);
        // Blocks the preview's handler thread on a latch, so openCamera's job queues behind it and
        // releaseCamera is asked for while the open is still pending.
        preview.handler.post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // let the queue go on
            }
        });
        preview.openCamera(1, null);
        preview.releaseCamera(false);
        // Unblocks the queue. The handler must run on its own thread, because done.await below
        // blocks the test thread.
        busy.countDown();
        final CountDownLatch done = new CountDownLatch(1);
        // The handler runs posts in order, so once this marker has run, both the queued open and
        // the release have run too.
        preview.handler.post(done::countDown);
        done.await();
        assertNull(preview.camera);
    }

    @Test(timeout = 60000)
    public void flashButtonLightsTheTorchAndPutsItOut() throws Exception {
        final CameraFragment camera = openScreen();
        final Camera front = camera.cameraPreview.camera;
        activity.findViewById(R.id.b9).performClick();
        BaseActivityTest.waitFor(() -> camera.cameraPreview.camera != front && shadowOf(camera.cameraPreview.camera).isPreviewing());
        // The back camera has a flash.
        ShadowCamera.ShadowParameters flash = Shadow.extract(camera.cameraPreview.camera.getParameters());
        // The shadow's supported modes are set to off and torch, so the panel has a torch mode to
        // switch to.
        flash.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);

        // Each click toggles the mode: the first lights the torch, the second turns it off.
        panel().flashButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.cameraPreview.camera.getParameters().getFlashMode());
        panel().flashButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.cameraPreview.camera.getParameters().getFlashMode());
    }

    @Test(timeout = 60000)
    public void panelExpandsCollapsesAndOpensTheSettings() throws Exception {
        openScreen();
        // aw toggles expandHelper.shown; the second click returns it to collapsed.
        activity.findViewById(R.id.aw).performClick();
        assertTrue(panel().expandHelper.shown);
        activity.findViewById(R.id.aw).performClick();
        assertFalse(panel().expandHelper.shown);

        activity.findViewById(R.id.b2).performClick();
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // checked once.
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test(timeout = 60000)
    public void tapOnThePreviewFocusesAndShowsTheMark() throws Exception {
        CameraFragment camera = openScreen();
        View controls = activity.findViewById(R.id.k5);

        // A down and an up at the same point, (300, 400), on the controls layer make one tap.
        controls.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 400));
        controls.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300, 400));

        // The tap reaches the camera as an autofocus request, and the focus mark e_ becomes
        // visible.
        assertTrue(shadowOf(camera.cameraPreview.camera).hasRequestedAutoFocus());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.e_).getVisibility());
    }

    @Test(timeout = 60000)
    public void shutterPhotoOpensTheEditorOnIt() throws Exception {
        CameraFragment camera = openScreen();
        // Records every detection result and still passes it to the screen's own listener, so the
        // screen behaves as without the wrapper.
        final List<Boolean> faces = new ArrayList<>();
        final CameraFragment.FaceDetectListener screenListener = camera.faceDetectListener;
        camera.faceDetectListener = detected -> {
            faces.add(detected);
            screenListener.onFaceDetected(detected);
        };

        // The click only asks for a capture; the photo is made from the frame that drawOneFrame
        // hands over.
        activity.findViewById(R.id.ak).performClick();
        drawOneFrame(camera.cameraPreview);

        // The stand-in face SDK finds no face in the frame.
        assertEquals(false, faces.get(0));
        ShareEditorFragment editor = (ShareEditorFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ShareEditorFragment.class.getName());
        assertTrue(BaseActivity.isFragmentShown(editor));
        // The editor's sharePath is the file written from the captured frame.
        Bitmap photo = BitmapFactory.decodeFile(editor.sharePath);
        // HD capture (on by default) is scaled to 1080x1920.
        assertEquals(1080, photo.getWidth());
        assertEquals(1920, photo.getHeight());
        // Capture is allowed again once the photo has reached the editor.
        assertTrue(camera.canCapture);

        // A tap on the photo leaves the tool panel's opener; it opens save and share, and a share
        // hands the composed photo's file to the share SDK stand-in.
        activity.findViewById(R.id.bq).performClick();
        // Each idleFor(1 s) lets delayed posts and transitions finish before visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.findViewById(R.id.e6).isShown());
        activity.findViewById(R.id.e6).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.findViewById(R.id.e8).isShown());
        assertTrue(activity.findViewById(R.id.b7).isShown());
        activity.findViewById(R.id.b7).performClick();
        // Sharing writes the composed photo to share_temp.jpg and points sharePath at it, still
        // 1080 px wide.
        assertEquals("share_temp.jpg", new File(editor.sharePath).getName());
        assertEquals(1080, BitmapFactory.decodeFile(editor.sharePath).getWidth());
        // The toast text is the platform's name followed by the string cy.
        assertEquals(SHARE_MEDIA.WEIXIN + activity.getString(R.string.cy), ShadowToast.getTextOfLatestToast());
    }

    @Test(timeout = 60000)
    public void autoSavedPhotoLandsInPicturesAndIsScanned() throws Exception {
        CameraFragment camera = openScreen();
        // The panel's auto-save option.
        activity.findViewById(R.id.an).performClick();

        // With auto-save on, the same shutter and frame path also writes the photo to the pictures
        // folder.
        activity.findViewById(R.id.ak).performClick();
        drawOneFrame(camera.cameraPreview);

        File[] pictures = StorageUtils.getPicturesDir(activity).listFiles();
        // Exactly one file, so the capture wrote a single JPEG.
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].getName().endsWith(".jpg"));
        // The media scanner was given that same path.
        assertEquals(pictures[0].getPath(), ShadowMediaScannerConnection.getSavedPaths().iterator().next());
    }

    @Test(timeout = 60000)
    public void tapToCaptureAndTheVolumeKeyTakeAPhoto() throws Exception {
        CameraFragment camera = openScreen();
        // The panel's touch-capture switch.
        activity.findViewById(R.id.ai).performClick();
        View controls = activity.findViewById(R.id.k5);

        controls.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 400));
        controls.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300, 400));
        // A non-null frameCallback means a capture is waiting for the next frame.
        assertNotNull(camera.cameraPreview.frameCallback);
        assertFalse(shadowOf(camera.cameraPreview.camera).hasRequestedAutoFocus());

        // Cleared, so the assert after the key press shows that the key itself asked for a
        // capture.
        camera.cameraPreview.frameCallback = null;
        // Captures less than 2 s apart are dropped.
        Thread.sleep(2001);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNotNull(camera.cameraPreview.frameCallback);
    }

    @Test(timeout = 60000)
    public void cameraKeyTakesAPhoto() throws Exception {
        CameraFragment camera = openScreen();

        // KEYCODE_CAMERA on the activity reaches the fragment and asks for a capture just as the
        // shutter does.
        activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        assertNotNull(camera.cameraPreview.frameCallback);
    }

    @Test(timeout = 60000)
    public void holdingCompareDropsTheBeautyEffectsUntilLetGo() throws Exception {
        CameraFragment camera = openScreen();
        final List<Boolean> faces = new ArrayList<>();
        camera.faceDetectListener = faces::add;
        // Beauty mode (the mode picker's first entry) runs the advanced beauty on each frame.
        panel().callback.onModeSelected(0);
        View compare = activity.findViewById(R.id.am);

        // Three frames: one before the press, one while the button is held, and one after release.
        // They give false, true and false in turn, one result per frame.
        camera.cameraPreview.drawFrame(1, new byte[8 * 6 * 3 / 2], 8, 6);
        compare.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        camera.cameraPreview.drawFrame(1, new byte[8 * 6 * 3 / 2], 8, 6);
        compare.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        camera.cameraPreview.drawFrame(1, new byte[8 * 6 * 3 / 2], 8, 6);

        // With effects on, the frame goes through face detection (no face found); held, it does
        // not, and no missing face is reported.
        assertEquals(Arrays.asList(false, true, false), faces);
    }

    @Test(timeout = 60000)
    public void timerCountsThreeTwoOneAndThenTakesThePhoto() throws Exception {
        CameraFragment camera = openScreen();
        // The panel's timer option.
        activity.findViewById(R.id.bc).performClick();
        // The countdown hint is found by its view tag in the fragment's view.
        TextView hint = (TextView) camera.getView().findViewWithTag("tv_delay_capture_hint");

        activity.findViewById(R.id.ak).performClick();
        // The first idle starts the countdown: "3" is shown and capture is blocked until it ends.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(camera.canCapture);
        assertEquals("3", hint.getText().toString());
        // Each second of looper time lowers the count by one, from 3 to 2 to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2", hint.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1", hint.getText().toString());
        // At "1" no capture has been asked for yet.
        assertNull(camera.cameraPreview.frameCallback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the third second the hint is hidden and the capture is requested, 3 s after the
        // click in all.
        assertEquals(View.INVISIBLE, hint.getVisibility());
        assertNotNull(camera.cameraPreview.frameCallback);
    }

    @Test(timeout = 60000)
    public void leavingTheCountdownCancelsItAndReportsNoPhoto() throws Exception {
        // Sets the timer preference directly, so the screen opens with the countdown already on.
        PrefsHelper.setCameraCountCapture(true);
        CameraFragment camera = openScreen();
        final List<String> saved = new ArrayList<>();
        // Records every path the screen reports for a photo.
        camera.pictureListener = saved::add;

        camera.startCountdown();
        shadowOf(Looper.getMainLooper()).idle();
        // Message 200 is sent to delayHandler while the countdown runs; the 5 s idle that follows
        // is longer than the 3 s count.
        camera.delayHandler.sendEmptyMessage(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertTrue(camera.canCapture);
        assertNull(camera.cameraPreview.frameCallback);
        assertEquals(1, saved.size());
        // The countdown ends without a capture request; exactly one report is made, with an empty
        // path, and capture is allowed again.
        assertEquals("", saved.get(0));
    }

    @Test(timeout = 60000)
    public void previewBoxIsA720By1280PortraitOfTheScreenWidth() throws Exception {
        CameraFragment camera = openScreen();
        View box = camera.getView().findViewById(R.id.be);
        int width = activity.getResources().getDisplayMetrics().widthPixels;

        assertEquals(width, box.getLayoutParams().width);
        // Multiplying first keeps precision: a 1080 px wide screen gives 1080 * 1280 / 720 = 1920.
        // Dividing first would give 1280 / 720 = 1 and so a square box.
        assertEquals(width * 1280 / 720, box.getLayoutParams().height);
    }

    /**
     * NATIVE graphics mode makes the bitmaps hold real pixels, so getPixel reads what was drawn.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void watermarkSitsInTheLowerLeftCornerAtAFifteenthOfTheWidth() {
        Bitmap photo = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Bitmap mark = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.RED);

        // 400 wide: the mark is 15% = 60 px wide and keeps its 2:1 ratio, so 30 px high. The
        // margin is 2.5% = 10 px, so the mark covers columns 10 to 69 and rows 800 - 10 - 30 = 760
        // to 789.
        Bitmap marked = WatermarkOverlay.overlayWatermark(photo, mark, true);

        // 15% of the width (60 px, so 30 px high), 2.5% of the width (10 px) in from the left and
        // bottom edges.
        assertEquals(Color.RED, marked.getPixel(10, 789));
        assertEquals(Color.RED, marked.getPixel(69, 760));
        // Column 9, just inside the left margin, stays white.
        assertEquals(Color.WHITE, marked.getPixel(9, 789));
        assertEquals(Color.WHITE, marked.getPixel(71, 789));
        // Row 758 lies above the mark's top row (760) and stays white.
        assertEquals(Color.WHITE, marked.getPixel(10, 758));
        assertEquals(Color.WHITE, marked.getPixel(390, 10));
        // With the flag false the photo comes back equal to the input, with no mark added.
        assertEquals(photo, WatermarkOverlay.overlayWatermark(photo, mark, false));
    }

    @Test
    public void faceEngineWithoutLicenceStaysInactiveFindsNoFaceAndKeepsTheSticker() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Built with its second argument true; no licence is present in the test app.
        FaceEffectEngine engine = new FaceEffectEngine(context, true);
        // No activation code is made or stored.
        assertNull(context.getSharedPreferences("activate_code_file", 0).getString("activate_code", null));

        final List<Boolean> faces = new ArrayList<>();
        engine.detectListener = faces::add;
        // The detection result goes through notifyFaceDetected, and the listener receives false
        // for the blank frame.
        engine.notifyFaceDetected(engine.detectHumanAction(6, 8, new byte[8 * 6 * 3 / 2], true, 1, 270));
        assertEquals(false, faces.get(0));

        // A sticker that is not on disk clears the choice.
        engine.stickerPath = "old";
        // A path that names no file also clears a sticker chosen earlier.
        engine.loadSticker(new File(context.getFilesDir(), "missing").getPath());
        assertNull(engine.stickerPath);
        // A sticker on disk is chosen, but the SDK refuses to make its instance without a licence.
        File sticker = new File(context.getFilesDir(), "sticker.zip");
        assertTrue(sticker.createNewFile());
        engine.loadSticker(sticker.getPath());
        // shutdown still lets the queued sticker job run, and awaitTermination waits up to 5 s for
        // it before the asserts.
        engine.stickerExecutor.shutdown();
        engine.stickerExecutor.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(sticker.getPath(), engine.stickerPath);
        // The path is kept, but stickerReady stays false because no sticker instance was made.
        assertFalse(engine.stickerReady);
    }

    /** Recording: the muxer starts once its expected tracks are added, and stops when they are released. */
    @Test
    public void muxerStartsWhenItsTracksAreAddedAndStopsWhenTheyAreReleased() throws Exception {
        // The muxer expects one track; the output file goes in the cache folder.
        MuxerWrapper muxer = new MuxerWrapper(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4").getPath(), 1);
        // The first track added gets index 0.
        assertEquals(0, muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 8, 6)));
        // Adding the one expected track reports the muxer as started.
        assertTrue(muxer.onTrackAdded());
        // Releasing that track stops it.
        muxer.onTrackReleased();
        assertFalse(muxer.isStarted());
    }

    @Test(timeout = 60000)
    public void beautifierRefusedWithoutLicenceLeavesTheCameraFrameAsItIs() throws Exception {
        CameraFragment camera = openScreen();
        StCameraPreview preview = camera.cameraPreview;
        try {
            // The no-argument onSurfaceCreated sets up the beautifier; that setup must have run
            // before beautifyReady is read.
            preview.onSurfaceCreated();
        } catch (RuntimeException hiddenShaders) {
            // The renderer's shader sources are hidden resources; the beautifier was tried first.
        }
        assertFalse(preview.beautifyEngine.beautifyReady);
        // With the beautifier not ready, drawFrame returns its first argument, 1, unchanged.
        assertEquals(1, preview.drawFrame(1, new byte[8 * 6 * 3 / 2], 8, 6));
    }

    /** With beauty off and a filter on, the sticker follows the faces found in the frame. */
    @Test
    public void stickerUnderAFilterGetsTheFramesFaces() {
        StCameraPreview preview = new StCameraPreview(RuntimeEnvironment.getApplication());
        final STHumanAction detected = new STHumanAction();
        // The detector override returns one fixed STHumanAction, so the asserted result can be
        // checked by identity.
        preview.beautifyEngine.humanActionNative = new STMobileHumanActionNative() {
            @Override
            public STHumanAction humanActionDetect(byte[] image, int format, long config, int rotate, int width, int height) {
                return detected;
            }
        };
        final List<STHumanAction> stickerFaces = new ArrayList<>();
        // The sticker override records the action it is given and returns -2 instead of a texture.
        preview.beautifyEngine.stickerNative = new STMobileStickerNative() {
            @Override
            public int processTexture(int in, STHumanAction action, int rotate, int width, int height, int frontRotate, boolean mirror, int out) {
                stickerFaces.add(action);
                return -2;
            }
        };
        // The sticker is marked ready with a path, and filterData is set, so the frame takes the
        // sticker path under a filter.
        preview.beautifyEngine.stickerReady = true;
        preview.beautifyEngine.stickerPath = "sticker";
        preview.filterData = new FilterData();
        preview.filterRenderer.lutFilter = new LutBlendProgram("vertex", "fragment");
        preview.filterRenderer.lutFilter.lutIntensity = 0.5f;
        // Texture and framebuffer ids are filled in by hand, since the GL setup that would create
        // them never runs here.
        preview.filterRenderer.frameTextures = new int[]{11, 12};
        preview.filterRenderer.frameBuffers = new int[]{21, 22};

        preview.drawFrame(1, new byte[8 * 6 * 3 / 2], 8, 6);
        // assertSame proves the sticker got the very object the detector returned, not a copy.
        assertSame(detected, stickerFaces.get(0));
    }

    /** A capture after the preview has grown holds the whole larger frame. */
    @Test(timeout = 60000)
    public void captureAfterThePreviewGrewHoldsTheWholeFrame() throws Exception {
        StCameraPreview preview = openScreen().cameraPreview;
        // The first frame, drawn at 8x6, sets the preview up at the smaller size.
        drawOneFrame(preview);
        final List<Bitmap> frames = new ArrayList<>();
        // Set again before each draw so that each of the two frames has a request to answer.
        preview.frameCallback = frames::add;
        preview.drawFrame(1, new byte[8 * 6 * 3 / 2], 8, 6);
        preview.frameCallback = frames::add;
        preview.drawFrame(1, new byte[16 * 12 * 3 / 2], 16, 12);

        // A 16x12 frame comes back 12 wide and 16 high: the capture is portrait and covers the
        // whole larger frame.
        assertEquals(12, frames.get(1).getWidth());
        assertEquals(16, frames.get(1).getHeight());
    }

    /** A frame whose folder can't be written is not reported under a path. */
    @Test
    public void frameThatCannotBeWrittenHasNoPath() throws Exception {
        File notAFolder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "capture");
        // A plain file sits where the folder would be, so nothing can be written under it.
        assertTrue(notAFolder.createNewFile());
        // saveFrame reports the failed write as an empty string.
        assertEquals("", StCameraPreview.saveFrame(notAFolder.getPath(), Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
    }
}
