/*
 * Loads the photo at photoPath, sizes the SurfaceView to fit the screen area and hands the bitmap
 * to a StImageFilter that renders it with face tracking. Slider positions 0 to 8 pass through
 * applyBeautyValue into the shared AdvancedBeautyParams and on to the renderer, and getBeautyValue
 * reads them back on a 0 to 100 scale. onResume, onPause and onDestroy resume, pause and release
 * the renderer's GL thread. SaveBitmapCallback reads filterData, styleName, customized and
 * beautyParams from the fragment and writes savedPath back.
 */
package com.belribex.moe;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.belribex.entity.FilterData;
import com.belribex.entity.FilterInfo;
import com.belribex.st.AdvancedBeautyParams;

import java.util.HashMap;
import java.util.Map;

/**
 * Editor screen for one photo. It draws the photo through StImageFilter on a SurfaceView, holds
 * the current AdvancedBeautyParams and reports face detection, resets and saves through the public
 * listener fields. resetListener and faceDetectListener are called without null checks, so they must be
 * set before the view is created.
 */
public class BeautyEditFragment extends ScreenSizeFragment {

    /**
     * Read from the arguments set by newInstance. When it is null, onCreateView builds nothing, so
     * beautyParams and renderer are left unset.
     */
    private String photoPath;

    private SurfaceView surfaceView;


    private Bitmap sourceBitmap;

    public FilterData filterData;

    /**
     * Fired by notifyIfAllDefault whenever all nine values truncate to 0. That check also runs on
     * every getBeautyValue call, not only after a change.
     */
    public ResetListener resetListener;

    public AdvancedBeautyParams beautyParams;

    private int maxWidth;
    private int maxHeight;

    public ProgressListener progressListener;

    /**
     * applyBeautyValue sets this to "自定义" when a slider changes a value. Any other value is
     * assigned by callers and is read by SaveBitmapCallback.
     */
    public String styleName;

    /**
     * Only ever set to true, the first time a slider changes a value while a style list is passed
     * in. SaveBitmapCallback uses it to choose between per-value events and a single style event.
     */
    public boolean customized = false;

    public FaceDetectListener faceDetectListener;

    public SavedListener savedListener;

    public static BeautyEditFragment newInstance(String photoPath) {
        Bundle bundle = new Bundle();
        bundle.putString("photoPath", photoPath);
        BeautyEditFragment fragment = new BeautyEditFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public Map<String, Integer> paramMap;

    public FilterInfo filterInfo;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.au, container, false);

        this.surfaceView = view.findViewById(R.id.du);

        this.photoPath = getArguments().getString("photoPath");

        if (photoPath != null) {
            PrefsHelper settings = PrefsHelper.getInstance(this.getContext());
            this.sourceBitmap = BitmapUtil.loadBitmap(this.photoPath, settings.isHdEnabled());
            this.beautyParams = new AdvancedBeautyParams();
            this.maxWidth = this.screenWidth;
            // The available height is the screen height minus a dp amount, taken from an integer
            // resource and converted to pixels.
            maxHeight = this.getScreenHeight() - DensityUtil.dpToPx(this.getContext(), this.getContext().getResources().getInteger(R.integer.g));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.surfaceView.getLayoutParams();
            // The view is laid out at the fitted size, with index 0 as width and index 1 as
            // height. The holder's buffer is fixed to the bitmap's own pixel size, so rendering
            // keeps the image resolution and is scaled to the view.
            params.width = SizeUtil.fitSize(this.sourceBitmap, this.maxWidth, this.maxHeight).get(0);
            params.height = SizeUtil.fitSize(this.sourceBitmap, this.maxWidth, this.maxHeight).get(1);
            this.surfaceView.setLayoutParams(params);
            this.surfaceView.getHolder().setFixedSize(this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight());
            // The renderer field outlives the view. A second onCreateView therefore releases the
            // previous GL thread before a new filter replaces it.
            if (this.renderer != null) {
                this.renderer.glThread.release();
            }

            this.renderer = new StImageFilter(this.getActivity(), this.surfaceView, this.sourceBitmap);
            this.renderer.enableFaceTracking();
            settings = PrefsHelper.getInstance(this.getContext());
            // Sharpening follows the same HD setting that chose how the bitmap was loaded.
            this.renderer.renderer.sharpenEnabled = settings.isHdEnabled();
            this.renderer.renderer.stDetector.detectListener
                = (new FaceEffectEngine.FaceDetectCallback() {
                @Override
                public final void onFaceDetected(final boolean result) {
                    // The detection result is handed to faceDetectListener on the UI thread, whatever
                    // thread the engine calls from.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            faceDetectListener.onFaceDetected(result);
                        }
                    });
                }
            });
            // Rendering starts here. Later, onResume requests resume again, onPause pauses and
            // onDestroy releases.
            this.renderer.glThread.requestResume();
            this.paramMap = new HashMap<>();
        }

        return view;
    }

    /**
     * Copies the flag into the renderer's faceDetectPaused and requests one redraw. Before a
     * renderer exists it does nothing.
     */
    public final void setBeautyEnabled(boolean beautyEnabled) {
        if (renderer != null) {
            this.renderer.renderer.faceDetectPaused = beautyEnabled;
            this.renderer.glThread.requestRender();
        }
    }

    /**
     * Returns the value at slider position 0 to 8, multiplied by 100 and truncated, so 0.456 gives
     * 45. Any other position, or missing params, gives 0. It runs notifyIfAllDefault first, so a
     * plain read can fire resetListener.
     */
    public final int getBeautyValue(int position) {
        int value = 0;
        if (beautyParams != null) {
            notifyIfAllDefault(beautyParams);
            switch (position) {
                case 0:
                    value = (int) (beautyParams.getSmooth() * 100);
                    break;
                case 1:
                    value = (int) (beautyParams.getSkin() * 100);
                    break;
                case 2:
                    value = (int) (beautyParams.getSlimFace() * 100);
                    break;
                case 3:
                    value = (int) (beautyParams.getReshapeFace() * 100);
                    break;
                case 4:
                    value = (int) (beautyParams.getEye() * 100);
                    break;
                case 5:
                    value = (int) (beautyParams.getJaw() * 100);
                    break;
                case 6:
                    value = (int) (beautyParams.getMouth() * 100);
                    break;
                case 7:
                    value = (int) (beautyParams.getNose() * 100);
                    break;
                case 8:
                    value = (int) (beautyParams.getBrow() * 100);
                    break;
            }
        }
        return value;
    }

    /**
     * Converts progress to a fraction (45 becomes 0.45) and stores it using the same position
     * mapping as getBeautyValue. A changed value with a non-null listener clears the style
     * selection and marks the state as custom, while an equal value or a null listener only
     * stores. It needs beautyParams and renderer from onCreateView. A position outside 0 to 8
     * stores nothing but still runs the check and the renderer update.
     */
    public final void applyBeautyValue(BeautyStyleFragment listener, int position, int progress) {
        float value = progress / 100f;
        switch (position) {
            case 0:
                if (value != beautyParams.getSmooth() && listener != null) {
                    listener.clearSelection();
                    styleName = "自定义";
                    customized = true;
                }
                beautyParams.setSmooth(value);
                break;
            case 1:
                if (value != beautyParams.getSkin() && listener != null) {
                    listener.clearSelection();
                    styleName = "自定义";
                    customized = true;
                }
                beautyParams.setSkin(value);
                break;
            case 2:
                if (value != beautyParams.getSlimFace() && listener != null) {
                    listener.clearSelection();
                    styleName = "自定义";
                    customized = true;
                }
                beautyParams.setSlimFace(value);
                break;
            case 3:
                if (value != beautyParams.getReshapeFace() && listener != null) {
                    listener.clearSelection();
                    styleName = "自定义";
                    customized = true;
                }
                beautyParams.setReshapeFace(value);
                break;
            case 4:
                if (value != beautyParams.getEye() && listener != null) {
                    listener.clearSelection();
                    styleName = "自定义";
                    customized = true;
                }
                beautyParams.setEye(value);
                break;
            case 5:
                if (value != beautyParams.getJaw() && listener != null) {
                    listener.clearSelection();
                    styleName = "自定义";
                    customized = true;
                }
                beautyParams.setJaw(value);
                break;
            case 6:
                if (value != beautyParams.getMouth() && listener != null) {
                    listener.clearSelection();
                    styleName = "自定义";
                    customized = true;
                }
                beautyParams.setMouth(value);
                break;
            case 7:
                if (value != beautyParams.getNose() && listener != null) {
                    listener.clearSelection();
                    styleName = "自定义";
                    customized = true;
                }
                beautyParams.setNose(value);
                break;
            case 8:
                if (value != beautyParams.getBrow() && listener != null) {
                    listener.clearSelection();
                    styleName = "自定义";
                    customized = true;
                }
                beautyParams.setBrow(value);
                break;
            default:
                break;
        }
        // After the store, the all-zero check may fire resetListener. Face tracking is then turned
        // on again and the whole parameter set is sent to the renderer.
        notifyIfAllDefault(beautyParams);
        renderer.enableFaceTracking();
        renderer.setBeautyParams(beautyParams);
    }

    /**
     * Uses the same truncation as getBeautyValue, so any value below 0.01, such as 0.009, counts
     * as zero.
     */
    private void notifyIfAllDefault(AdvancedBeautyParams beautyParams) {
        if ((int) (beautyParams.getSmooth() * 100) == 0
            && (int) (beautyParams.getSkin() * 100) == 0
            && (int) (beautyParams.getSlimFace() * 100) == 0
            && (int) (beautyParams.getReshapeFace() * 100) == 0
            && (int) (beautyParams.getEye() * 100) == 0
            && (int) (beautyParams.getJaw() * 100) == 0
            && (int) (beautyParams.getMouth() * 100) == 0
            && (int) (beautyParams.getNose() * 100) == 0
            && (int) (beautyParams.getBrow() * 100) == 0
        ) {
            resetListener.onReset();
        }
    }

    private void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 进入页面禁止锁定屏幕
        setKeepScreenOn(true);

        if (renderer != null) {
            renderer.glThread.requestResume();
            // Reapplies filterData after resuming, even when it is null. onPause clears it by
            // applying null.
            renderer.applyFilterData(filterData, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 离开页面恢复锁定屏幕功能
        setKeepScreenOn(false);

        if (renderer != null) {
            renderer.glThread.requestPause();
            renderer.applyFilterData(null, null);
        }
    }

    /**
     * Created in onCreateView and kept across view recreation. Its GL thread is released in
     * onDestroy or by the next onCreateView.
     */
    public StImageFilter renderer;

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (this.renderer != null) {
            this.renderer.glThread.release();
        }

    }

    public Bitmap overlayBitmap;

    /**
     * SaveBitmapCallback writes this before opening the file, so it holds the attempted path even
     * when the write fails.
     */
    String savedPath;

    public interface ProgressListener {

        void onProgress(int progress);
    }

    public interface FaceDetectListener {

        /**
         * Delivered on the UI thread, carrying the engine's detection result.
         */
        void onFaceDetected(boolean hasFace);
    }

    public interface SavedListener {

        /**
         * Called on the UI thread after a media scan of the written JPEG has been requested.
         */
        void onSaved(String path);
    }

    public interface ResetListener {

        void onReset();
    }

}
