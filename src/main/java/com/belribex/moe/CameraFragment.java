/*
 * Runs a camera preview screen that shows beauty effects, stickers and filters through
 * StCameraPreview, drives CameraManager, and saves captured frames as pictures. onCreateView sizes
 * the preview and creates the beauty containers. onResume opens the camera with this fragment as
 * callback, onCameraOpened configures and starts the preview, onPause releases it, and onDestroy
 * tears down the effect engine. A capture goes through startCountdown, either directly or via
 * CountdownHandler ticks, into takePicture, whose frame callback saves the bitmap and reports the
 * path to pictureListener on the UI thread. The canCapture flag is shared by the countdown and the
 * save paths, and setRenderType chooses between basic beauty with sticker and advanced beauty.
 */
package com.belribex.moe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.belribex.entity.FilterData;
import com.belribex.entity.FilterInfo;
import com.belribex.moe.entity.StBeautyInfo;
import com.belribex.st.AdvancedBeautyParams;
import com.belribex.st.StCameraPreview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 拍照界面
 */
@SuppressWarnings("deprecation")
public class CameraFragment extends ScreenSizeFragment implements View.OnClickListener,
        CameraManager.CameraCallback {

    /**
     * Listener fields are public and assigned by the host screen; lifecycleListener and
     * previewReadyListener are null-checked before each call.
     */
    public FilterIntensityListener filterIntensityListener;
    public PictureSavedListener pictureListener;
    public FaceDetectListener faceDetectListener;
    public PreviewReadyListener previewReadyListener;
    public PreviewLifecycleListener lifecycleListener;
    public FilterInfo filterInfo;
    public AdvancedBeautyParams beautyParams;
    /**
     * Created empty in onCreateView; nothing in this class reads or fills it.
     */
    public Map<String, Integer> filterIntensities;
    /**
     * Analytics values keyed by event name, written by setBeautyValue and setSticker; a later put
     * for the same key replaces the earlier value.
     */
    public Map<String, String> eventParams = new HashMap<>();
    public String beautyStyleName;
    public StCameraPreview cameraPreview;
    /**
     * 摄像正在预览，已经开启
     */
    public boolean isPreviewing;
    /**
     * Copied from onCameraOpened and handed to previewReadyListener.
     */
    public boolean frontCamera;
    /**
     * 当前选中的滤镜
     */
    public FilterData filterData;
    /**
     * Gate for startCountdown: cleared when a countdown starts and set back by the frame
     * callback's outcomes and by the handler's reset message.
     */
    public boolean canCapture = true;
    /**
     * Set true by setBeautyValue when a slider changes a value; nothing in this class sets it back
     * to false.
     */
    public boolean advancedParamsChanged = false;
    /**
     * Created lazily by the first counted capture and reused afterwards.
     */
    public CountdownHandler delayHandler;
    private DisplayMetrics displayMetrics;
    /**
     * Last flash mode handed to CameraManager; only updated while previewing.
     */
    private int flashMode;
    private TextView delayHintView;
    /**
     * Holds the temporary capture file, or the gallery file when auto-save is on; onPause tells
     * releaseCamera whether it is still null, which it is until the first capture.
     */
    private String savedPicturePath;
    /**
     * Remembered so that switching back to render type 0 restores the sticker that advanced mode
     * removed from the preview.
     */
    private String stickerPath;
    /**
     * Wall-clock time of the last accepted takePicture, used for its two-second throttle.
     */
    private long lastCaptureTime;
    /**
     * When null, basic beauty falls back to defaultBeautyParams.
     */
    private StBeautyInfo beautyInfo;
    /**
     * Built lazily once and shared by setRenderType and setBeautyInfo.
     */
    private FaceEffectEngine.BeautyParams defaultBeautyParams;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.ar, viewGroup, false);
        this.displayMetrics = getResources().getDisplayMetrics();
        int width = this.displayMetrics.widthPixels;

        // Keeps a 720:1280 portrait box matched to screen width, multiplying before dividing so
        // integer truncation is applied once; for a 1080-pixel width, 1080 * 1280 / 720 = 1920.
        int suitableHeight = this.displayMetrics.widthPixels * 1280 / 720;
        this.cameraPreview = view.findViewById(R.id.bf);
        View cameraPreviewLayout = view.findViewById(R.id.be);
        cameraPreviewLayout.setOnClickListener(this);
        ViewGroup.LayoutParams prevLayoutParam = cameraPreviewLayout.getLayoutParams();
        prevLayoutParam.width = width;
        prevLayoutParam.height = suitableHeight;
        cameraPreviewLayout.setLayoutParams(prevLayoutParam);
        // Runs after cameraPreview is assigned, so the null check in setRenderType passes; on
        // first creation no sticker or beauty info is set yet, so the preview starts with the
        // default basic beauty.
        setRenderType(0);

        // Looked up by tag and may be null; the countdown handler checks it before each use.
        this.delayHintView = view.findViewWithTag("tv_delay_capture_hint");
        this.cameraPreview.setFilter(this.filterData);
        // A fresh object on each view creation, so advanced slider values start over when the view
        // is rebuilt.
        this.beautyParams = new AdvancedBeautyParams();
        this.filterIntensities = new HashMap<>();
        return view;
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * 切换渲染方式：0 为普通美颜加贴纸，其余为高级美颜
     */
    public final void setRenderType(int renderType) {
        // Does nothing before onCreateView has assigned the preview.
        if (this.cameraPreview != null) {
            this.cameraPreview.setRenderType(renderType);
            // Advanced beauty is switched off before basic beauty is switched on, and the stored
            // sticker is reapplied.
            if (renderType == 0) {
                this.cameraPreview.setAdvancedBeautyEnabled(false);
                this.cameraPreview.setBeautyEnabled(true);
                this.cameraPreview.setSticker(this.stickerPath);
                if (this.beautyInfo == null) {
                    if (this.defaultBeautyParams == null) {
                        this.defaultBeautyParams = new FaceEffectEngine.BeautyParams(0.3f, 0.5f, 0.15f, 0.05f, 0.05f, 0.05f);
                    }
                    this.cameraPreview.setBeautyParams(this.defaultBeautyParams);

                } else {
                    // Arguments go in the same order as the default constructor call: redden,
                    // smooth, whiten, then eye, face and jaw ratios.
                    this.cameraPreview.setBeautyParams(new FaceEffectEngine.BeautyParams(this.beautyInfo.getRedden(), this.beautyInfo.getSmooth(),
                            this.beautyInfo.getWhiten(), this.beautyInfo.getEyeRatio(), this.beautyInfo.getFaceRatio(), this.beautyInfo.getJawRatio()));
                }
            } else {
                // The sticker is removed from the preview with null, but stickerPath is kept so
                // mode 0 can restore it.
                this.cameraPreview.setBeautyEnabled(false);
                this.cameraPreview.setAdvancedBeautyEnabled(true);
                this.cameraPreview.setAdvancedBeautyParams(this.beautyParams);
                this.cameraPreview.setSticker(null);
            }
        }
    }

    @Override
    public final void onCameraOpened(boolean isFrontCamera) {
        // The lifecycle listener and the state flags are updated before the attach check, so they
        // change even when the fragment has no activity or view.
        if (this.lifecycleListener != null) {
            this.lifecycleListener.onPreviewStart();
        }
        this.isPreviewing = true;
        this.frontCamera = isFrontCamera;
        if (getActivity() == null || getView() == null) {
            return;
        }
        // Setup order: activity, open, preview size, focus, flash, then the preview's
        // SurfaceTexture as target before startPreview begins delivering frames.
        CameraManager.setActivity(getActivity());
        CameraManager.openCamera();
        CameraManager.setPreviewSize(CameraManager.getPreviewSize());
        CameraManager.setFocusMode("auto");
        // Runs after isPreviewing is set true, so it is not skipped, and each camera open resets
        // the flash to mode 0.
        applyFlashMode(0);
        CameraManager.setPreviewTexture(this.cameraPreview.surfaceTexture);
        CameraManager.startPreview();
        // Detection results are posted to the UI thread before reaching faceDetectListener.
        this.cameraPreview.setHumanActionListener(new FaceEffectEngine.FaceDetectCallback() {

            /**
             * Called when human action detection result is ready
             * 是否检测到人脸
             */
            @Override
            public void onFaceDetected(final boolean isHaveFaceDetected) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        faceDetectListener.onFaceDetected(isHaveFaceDetected);
                    }
                });
            }
        });
        // Told only after the preview has started and the face callback is installed.
        if (this.previewReadyListener != null) {
            this.previewReadyListener.onPreviewReady(this.frontCamera);
        }

    }

    @Override
    public final void onCameraOpenFailed() {
        // Mirrors onCameraOpened: the listener hears a stop and isPreviewing goes false, which
        // makes flash calls do nothing.
        if (this.lifecycleListener != null) {
            this.lifecycleListener.onPreviewStop();
        }
        this.isPreviewing = false;
    }

    public final void setEffectless(boolean effectless) {
        // Ignored before the view is created.
        if (this.cameraPreview != null) {
            this.cameraPreview.setEffectless(effectless);
        }
    }

    /**
     * 触发一次自动对焦
     */
    public final void autoFocus() {
        // The focus result is not used; the callback body is empty.
        CameraManager.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public final void onAutoFocus(boolean success, Camera camera) {
            }
        });
    }

    /**
     * 开关闪
     */
    private void applyFlashMode(int mode) {

        // When not previewing, the mode is neither applied nor stored in flashMode.
        if (!this.isPreviewing) {
            return;
        }
        this.flashMode = mode;
        CameraManager.setFlashMode(this.flashMode);
    }


    /**
     * Type 0 maps to flash mode 0 and type 1 to 3. Any other type reapplies the current mode.
     * Nothing changes unless previewing.
     */
    public final void setFlashMode(int type) {
        if (!this.isPreviewing) {
            return;
        }
        switch (type) {
            case 0:
                this.flashMode = 0;
                break;
            case 1:
                this.flashMode = 3;
                break;
            default:
                break;
        }
        applyFlashMode(this.flashMode);
    }

    /**
     * 拍照
     */
    private void takePicture() {

        // Captures closer than 2000 ms apart are ignored: after a capture at 10000 ms, a call at
        // 11500 ms returns, one at 12000 ms proceeds.
        if (System.currentTimeMillis() - this.lastCaptureTime < 2000L) {
            return;
        }
        this.lastCaptureTime = System.currentTimeMillis();

        // Failures of this analytics call are swallowed so the capture still proceeds.
        try {
            Analytics.reportEvent(getActivity(), "camera_take_pic");
        } catch (Exception e) {
        }
        if (this.filterData != null) {
            // The filter name is reported only when a filter is selected.
            EventReporter.reportEvent(getActivity(), "camera_take_pic_filter_used", this.filterData.getName());
        }
        EventReporter.reportEvent(getActivity(), "camera_take_pic_size", "\u5168\u5c4f");

        // The HD preference is read again on each capture.
        this.cameraPreview.setHdEnabled(PrefsHelper.getInstance(getContext()).isHdEnabled());
        this.cameraPreview.frameCallback = new StCameraPreview.FrameCallback() {
            @Override
            public final void onFrameReady(final Bitmap bitmap) {
                // A frame that arrives after the activity is gone or finishing is dropped, and
                // canCapture is set back so a later capture is not ignored.
                if (getActivity() == null || getActivity().isFinishing()) {
                    CameraFragment.this.canCapture = true;
                    return;
                }
                // Frames are first written to a capture folder under the app's root directory.
                String cacheDirPath = StorageUtils.getRootDir(getActivity()).getAbsolutePath() + "/capture";
                try {
                    // A failure here is ignored; mkdirs below still ensures the folder exists, and
                    // it simply returns false when it already does.
                    ApkInstaller.prepareDirectory(cacheDirPath);
                } catch (IOException e) {
                }
                new File(cacheDirPath).mkdirs();
                // Stored in the field so onPause sees that a picture was taken.
                CameraFragment.this.savedPicturePath = StCameraPreview.saveFrame(cacheDirPath, bitmap);
                File file = new File(savedPicturePath);
                // If the saved file is missing or empty, listeners get an empty path (no photo),
                // as when a countdown is cancelled, and canCapture is set back.
                if (file.exists() && file.length() != 0) {
                    // With auto-save on, the bitmap is written again into the pictures folder as a
                    // JPEG at quality 100, with the watermark overlay depending on the watermark
                    // preference, and the return below skips the non-auto-save path.
                    if (PrefsHelper.getInstance(getContext()).isCameraAutoSave()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    // The gallery file is named by the current time in
                                    // milliseconds. On a write error nothing is scanned and the
                                    // listener gets an empty path (no photo).
                                    CameraFragment.this.savedPicturePath = StorageUtils.getPicturesDir(getContext()) + "/" + System.currentTimeMillis() + ".jpg";
                                    FileOutputStream fileOutputStream = new FileOutputStream(CameraFragment.this.savedPicturePath);
                                    WatermarkOverlay.overlayWatermark(bitmap, BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ig), PrefsHelper.getInstance(getContext()).isWaterMarkEnabled()).compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                    fileOutputStream.close();
                                } catch (Exception e) {
                                    CameraFragment.this.pictureListener.onPictureSaved("");
                                    CameraFragment.this.canCapture = true;
                                    return;
                                }
                                // Scans the new file so other apps can see it, and only then
                                // reports the gallery path.
                                MediaScanner.scanFile(getActivity(), CameraFragment.this.savedPicturePath);
                                CameraFragment.this.pictureListener.onPictureSaved(CameraFragment.this.savedPicturePath);
                                CameraFragment.this.canCapture = true;
                            }
                        });
                        return;
                    }
                    // Without auto-save the listener receives the temporary capture path.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            CameraFragment.this.pictureListener.onPictureSaved(CameraFragment.this.savedPicturePath);
                            CameraFragment.this.canCapture = true;
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            CameraFragment.this.pictureListener.onPictureSaved("");
                            CameraFragment.this.canCapture = true;
                        }
                    });
                }
            }
        };
        // Set after frameCallback is assigned, so the callback is in place before the preview acts
        // on the flag.
        this.cameraPreview.useProcessedFrame = true;
    }

    /**
     * 倒计时拍照
     */
    public final void startCountdown() {
        // Ignored while a countdown is running or a capture is still being saved.
        if (!this.canCapture) {
            return;
        }
        // With the countdown preference on, capture happens after the handler's ticks; otherwise
        // takePicture runs at once and canCapture is left unchanged.
        if (PrefsHelper.getInstance(getContext()).isCameraCountCapture()) {
            if (this.delayHandler == null) {
                this.delayHandler = new CountdownHandler(this);
            }
            this.canCapture = false;
            this.delayHandler.sendEmptyMessage(CountdownHandler.MSG_WHAT_DELAY_COUNT);
            return;
        }
        takePicture();
    }

    /**
     * Maps tags 0 to 8 to advanced parameters scaled to 0-100 with truncation, so a smooth of
     * 0.456 gives 45; an unknown tag or missing beautyParams gives 0.
     */
    public final int getBeautyValue(int cameraEffectTag) {
        if (this.beautyParams == null) {
            return 0;
        }
        switch (cameraEffectTag) {
            case 0:
                return (int) (this.beautyParams.getSmooth() * 100.0f);
            case 1:
                return (int) (this.beautyParams.getSkin() * 100.0f);
            case 2:
                return (int) (this.beautyParams.getSlimFace() * 100.0f);
            case 3:
                return (int) (this.beautyParams.getReshapeFace() * 100.0f);
            case 4:
                return (int) (this.beautyParams.getEye() * 100.0f);
            case 5:
                return (int) (this.beautyParams.getJaw() * 100.0f);
            case 6:
                return (int) (this.beautyParams.getMouth() * 100.0f);
            case 7:
                return (int) (this.beautyParams.getNose() * 100.0f);
            case 8:
                return (int) (this.beautyParams.getBrow() * 100.0f);
            default:
                return 0;
        }
    }

    /**
     * Slider progress becomes a fraction, 50 giving 0.5f; when it differs from the stored value
     * the style's preset selection is cleared, the change is flagged and camera_beauty_saved_1 is
     * recorded. Equal values, as when a slider is set to its current value, flag nothing.
     */
    public final void setBeautyValue(BeautyStyleFragment style, int effectType, int progress) {
        if (this.cameraPreview == null) {
            return;
        }
        float f = progress / 100.0f;
        switch (effectType) {
            case 0:
                // beautyParams is created in onCreateView together with cameraPreview, so the
                // null check above covers it.
                if (f != this.beautyParams.getSmooth()) {
                    style.clearSelection();
                    this.advancedParamsChanged = true;
                    this.eventParams.put("camera_beauty_saved_1", "\u81ea\u5b9a\u4e49");
                }
                this.beautyParams.setSmooth(f);
                break;
            case 1:
                if (f != this.beautyParams.getSkin()) {
                    style.clearSelection();
                    this.advancedParamsChanged = true;
                    this.eventParams.put("camera_beauty_saved_1", "\u81ea\u5b9a\u4e49");
                }
                this.beautyParams.setSkin(f);
                break;
            case 2:
                if (f != this.beautyParams.getSlimFace()) {
                    style.clearSelection();
                    this.advancedParamsChanged = true;
                    this.eventParams.put("camera_beauty_saved_1", "\u81ea\u5b9a\u4e49");
                }
                this.beautyParams.setSlimFace(f);
                break;
            case 3:
                if (f != this.beautyParams.getReshapeFace()) {
                    style.clearSelection();
                    this.advancedParamsChanged = true;
                    this.eventParams.put("camera_beauty_saved_1", "\u81ea\u5b9a\u4e49");
                }
                this.beautyParams.setReshapeFace(f);
                break;
            case 4:
                if (f != this.beautyParams.getEye()) {
                    style.clearSelection();
                    this.advancedParamsChanged = true;
                    this.eventParams.put("camera_beauty_saved_1", "\u81ea\u5b9a\u4e49");
                }
                this.beautyParams.setEye(f);
                break;
            case 5:
                if (f != this.beautyParams.getJaw()) {
                    style.clearSelection();
                    this.advancedParamsChanged = true;
                    this.eventParams.put("camera_beauty_saved_1", "\u81ea\u5b9a\u4e49");
                }
                this.beautyParams.setJaw(f);
                break;
            case 6:
                if (f != this.beautyParams.getMouth()) {
                    style.clearSelection();
                    this.advancedParamsChanged = true;
                    this.eventParams.put("camera_beauty_saved_1", "\u81ea\u5b9a\u4e49");
                }
                this.beautyParams.setMouth(f);
                break;
            case 7:
                if (f != this.beautyParams.getNose()) {
                    style.clearSelection();
                    this.advancedParamsChanged = true;
                    this.eventParams.put("camera_beauty_saved_1", "\u81ea\u5b9a\u4e49");
                }
                this.beautyParams.setNose(f);
                break;
            case 8:
                if (f != this.beautyParams.getBrow()) {
                    style.clearSelection();
                    this.advancedParamsChanged = true;
                    this.eventParams.put("camera_beauty_saved_1", "\u81ea\u5b9a\u4e49");
                }
                this.beautyParams.setBrow(f);
                break;
        }
        // Runs for every effectType, including unknown ones, and switches advanced beauty on
        // without switching basic beauty off.
        this.cameraPreview.setAdvancedBeautyEnabled(true);
        this.cameraPreview.setAdvancedBeautyParams(this.beautyParams);

    }

    /**
     * With a preview present the path is stored and applied, null included, and one fixed event
     * value is recorded; before the view exists nothing is stored and the other value is recorded.
     */
    public final void setSticker(String sticker) {
        if (this.cameraPreview != null) {
            this.stickerPath = sticker;
            this.cameraPreview.setSticker(sticker);
            this.eventParams.put("camera_moe_saved_1", "\u6709");
            return;
        }
        this.eventParams.put("camera_moe_saved_1", "\u65e0");
    }

    /**
     * Stored only when the preview exists, so a call before onCreateView is lost; null reverts to
     * the shared default parameters.
     */
    public final void setBeautyInfo(StBeautyInfo stBeautyInfo) {
        if (this.cameraPreview != null) {
            this.beautyInfo = stBeautyInfo;
            this.cameraPreview.setBeautyEnabled(true);
            if (stBeautyInfo == null) {
                if (this.defaultBeautyParams == null) {
                    this.defaultBeautyParams = new FaceEffectEngine.BeautyParams(0.3f, 0.5f, 0.15f, 0.05f, 0.05f, 0.05f);
                }
                this.cameraPreview.setBeautyParams(this.defaultBeautyParams);
                return;
            }
            this.cameraPreview.setBeautyParams(new FaceEffectEngine.BeautyParams(stBeautyInfo.getRedden(), stBeautyInfo.getSmooth(), stBeautyInfo.getWhiten(), stBeautyInfo.getEyeRatio(), stBeautyInfo.getFaceRatio(), stBeautyInfo.getJawRatio()));
        }
    }

    /**
     * The screen is kept on between onResume and onPause.
     */
    private void setKeepScreenOn(boolean isKeepOn) {

        if (isKeepOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setKeepScreenOn(true);
        if (this.cameraPreview != null) {
            this.cameraPreview.onResume();
            this.cameraPreview.setFilter(this.filterData);
            // A cameraId of -1 means none is chosen yet, and camera 1 is opened; the filter is
            // reapplied because onPause cleared it.
            this.cameraPreview.openCamera(this.cameraPreview.cameraId != -1 ? this.cameraPreview.cameraId : 1, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        setKeepScreenOn(false);
        if (this.cameraPreview != null) {
            this.cameraPreview.onPause();
            // The filter is cleared while paused; onResume sets filterData again.
            this.cameraPreview.setFilter(null);
            // The flag is true until a picture has been saved during this fragment's life.
            this.cameraPreview.releaseCamera(this.savedPicturePath == null);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.cameraPreview != null) {
            // Native detector and beautifier instances are destroyed and the sticker executor is
            // shut down, so the engine is not reused after this.
            FaceEffectEngine beautifyEngine = this.cameraPreview.beautifyEngine;
            beautifyEngine.humanActionNative.destroyInstance();
            beautifyEngine.beautifyNative.destroyInstance();
            beautifyEngine.humanAction = null;
            beautifyEngine.stickerExecutor.shutdown();
        }
    }

    // ==================== 内部接口 ====================

    public interface FilterIntensityListener {
        void onIntensityChanged(int intensity);
    }

    public interface PictureSavedListener {
        /**
         * An empty path means no photo: a cancelled countdown, a missing or empty capture file, or
         * a failed gallery write.
         */
        void onPictureSaved(String path);
    }

    public interface FaceDetectListener {
        /**
         * Called on the UI thread.
         */
        void onFaceDetected(boolean detected);
    }

    public interface PreviewReadyListener {
        void onPreviewReady(boolean isFrontCamera);
    }

    public interface PreviewLifecycleListener {
        /**
         * onPreviewStart comes from onCameraOpened and onPreviewStop from onCameraOpenFailed.
         */
        void onPreviewStart();

        void onPreviewStop();
    }

    /**
     * Receives the fragment as the first argument of handleMessage; the delay-count branch checks
     * it for null before touching views.
     */
    public static final class CountdownHandler extends WeakHandler<CameraFragment> {
        static final int MSG_WHAT_DELAY_COUNT = 100;
        static final int MSG_WHAT_RESET = 200;
        /**
         * -1 means no countdown is running.
         */
        private int remainingSeconds = -1;
        private CountdownTask tickTask;

        public CountdownHandler(CameraFragment cameraFragment) {
            super(cameraFragment);
        }

        @Override
        public final void handleMessage(CameraFragment cameraFragment, Message message) {
            switch (message.what) {
                case MSG_WHAT_DELAY_COUNT:
                    // A new countdown starts at 4 and is decremented at once: messages show 3, 2
                    // and 1 a second apart, and the fourth reaches 0, hides the hint and captures.
                    if (this.remainingSeconds < 0) {
                        this.remainingSeconds = 4;
                    }
                    if (this.remainingSeconds > 0) {
                        this.remainingSeconds--;
                        // Reset to -1 before capturing so the next countdown starts from 4 again,
                        // which also makes the hint hidden.
                        if (this.remainingSeconds == 0) {
                            this.remainingSeconds = -1;
                            if (cameraFragment != null) {
                                if (cameraFragment.delayHintView != null) {
                                    if (this.remainingSeconds > 0) {
                                        cameraFragment.delayHintView.setVisibility(View.VISIBLE);
                                        cameraFragment.delayHintView.setText(String.valueOf(this.remainingSeconds));
                                    } else {
                                        cameraFragment.delayHintView.setVisibility(View.INVISIBLE);
                                    }
                                }
                                cameraFragment.takePicture();
                                return;
                            }
                            return;
                        } else if (cameraFragment != null) {
                            if (cameraFragment.delayHintView != null) {
                                if (this.remainingSeconds > 0) {
                                    cameraFragment.delayHintView.setVisibility(View.VISIBLE);
                                    cameraFragment.delayHintView.setText(String.valueOf(this.remainingSeconds));
                                } else {
                                    cameraFragment.delayHintView.setVisibility(View.INVISIBLE);
                                }
                            }
                            if (this.tickTask == null) {
                                this.tickTask = new CountdownTask();
                            }
                            postDelayed(this.tickTask, 1000);
                            return;
                        } else {
                            // Without a fragment the ticks go on without updating any view.
                            if (this.tickTask == null) {
                                this.tickTask = new CountdownTask();
                            }
                            postDelayed(this.tickTask, 1000);
                            return;
                        }
                    }
                    return;
                // Cancels both queued tick messages and the delayed task, restores canCapture and
                // reports an empty path, so listeners treat the countdown as ending with no photo.
                case MSG_WHAT_RESET:
                    this.remainingSeconds = -1;
                    if (cameraFragment.delayHintView != null) {
                        if (this.remainingSeconds > 0) {
                            cameraFragment.delayHintView.setVisibility(View.VISIBLE);
                            cameraFragment.delayHintView.setText(String.valueOf(this.remainingSeconds));
                        } else {
                            cameraFragment.delayHintView.setVisibility(View.INVISIBLE);
                        }
                    }
                    removeMessages(MSG_WHAT_DELAY_COUNT);
                    removeCallbacks(this.tickTask);
                    cameraFragment.canCapture = true;
                    cameraFragment.pictureListener.onPictureSaved("");
                    return;
                default:
                    return;
            }
        }

        /**
         * Each tick re-enters handleMessage through a delay-count message, so all countdown state
         * changes happen in one place.
         */
        final class CountdownTask implements Runnable {
            @Override
            public final void run() {
                CountdownHandler.this.sendEmptyMessage(MSG_WHAT_DELAY_COUNT);
            }
        }
    }
}
