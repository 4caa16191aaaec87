/*
 * Runs the main camera screen. It connects a camera fragment to a tool bar, to filter, beauty,
 * advanced-beauty style, sticker, album and crop/share panels, and to gestures, keys and the
 * shutter button. onCreate reads stored preferences and may fetch update info, then builds views,
 * fragments and animations. loadData then runs the startup checks, loads the photo list and the
 * latest thumbnail, binds the seek bars and starts a background sticker cache cleaner. Each panel
 * is a fragment that is found by its class-name tag or else created, and its bind method attaches
 * a listener so callbacks reach this activity. Shared fields such as seekMode, beautyType,
 * faceDetected and filterIndex send seek-bar changes and tips to whichever panel and camera
 * setting is current.
 */
package com.belribex.moe.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.belribex.commons.entity.PhotoDirectory;
import com.belribex.entity.FilterData;
import com.belribex.entity.FilterInfo;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.belribex.moe.Analytics;
import com.belribex.moe.ApiHelper;
import com.belribex.moe.AppPreferences;
import com.belribex.moe.BaseActivity;
import com.belribex.moe.BeautyListFragment;
import com.belribex.moe.BeautyStyleFragment;
import com.belribex.moe.CameraFilter;
import com.belribex.moe.CameraFilterIntensityEvent;
import com.belribex.moe.CameraFragment;
import com.belribex.moe.CameraManager;
import com.belribex.moe.CameraPreview;
import com.belribex.moe.CameraPreviewSwitchTask;
import com.belribex.moe.CameraSettingsPanel;
import com.belribex.moe.CameraSettingsPanelTapListener;
import com.belribex.moe.ConfirmDialog;
import com.belribex.moe.ConfirmDialogFragment;
import com.belribex.moe.DensityUtil;
import com.belribex.moe.DrawableBuilder;
import com.belribex.moe.EventReporter;
import com.belribex.moe.FileUtils;
import com.belribex.moe.FilterListFragment;
import com.belribex.moe.FilterLoader;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.belribex.moe.GifLoader;
import com.belribex.moe.IdGenerator;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.belribex.moe.JsonUtils;
import com.belribex.moe.Md5Util;
import com.belribex.moe.MediaScanner;
import com.belribex.moe.MoeApplication;
import com.belribex.moe.PhotoAlbumFragment;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.belribex.moe.PreferenceKeys;
import com.belribex.moe.PrefsHelper;
import com.belribex.moe.R;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.belribex.moe.ResultCallback;
import com.belribex.moe.SeekBarProgressPopup;
import com.belribex.moe.ShareEditorFragment;
import com.belribex.moe.SignatureVerifier;
import com.belribex.moe.SlideScaleAnimator;
import com.belribex.moe.StickerFragment;
import com.belribex.moe.StickerPagerAdapter;
import com.belribex.moe.StickerPagerFragment;
import com.belribex.moe.StickerStorage;
import com.belribex.moe.UpdateDialog;
import com.belribex.moe.entity.BeautyInfo;
import com.belribex.moe.entity.DynamicStickerInfo;
import com.belribex.moe.entity.StBeautyInfo;
import com.belribex.moe.entity.UpdateAppResult;
import com.belribex.moe.widget.CameraControlView;
import com.belribex.moe.widget.RoundFrameLayout;
import com.belribex.moe.widget.StartPointSeekBar;
import com.belribex.st.AdvancedBeautyParams;
import com.belribex.st.StCameraPreview;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements View.OnClickListener, CameraControlView.CameraControlListener {

    /**
     * Set to the current activity in onCreate and reset to null in onDestroy.
     */
    public static MainActivity instance = null;
    private View advancedTab;
    /**
     * Photo directories delivered by MediaScanner in loadData. It stays null until the scan
     * reports, and toggleAlbumPanel passes whatever it holds to a newly created album panel.
     */
    List<PhotoDirectory> photoDirectories;
    SeekBar intensitySeekBar;   // 美颜参数滑动条
    private StartPointSeekBar startPointSeekBar;  // 美白磨皮等双向调节SeekBar
    private RelativeLayout seekBarBubble;
    private RelativeLayout seekBarContainer;
    private TextView bubbleValueText;
    /**
     * Recreated whenever the filter or beauty panel opens. The intensity seek bar listener tells
     * it to show, move and hide its popup while the user drags.
     */
    SeekBarProgressPopup seekBarPopup;
    String latestPhotoPath;
    TextView beautyTipText;
    TextView actionTipText;
    Animation tipBlinkAnimation;
    private ImageView guideImageView;
    private FilterData currentFilterData;
    private FilterInfo currentFilterInfo;
    TextView beautyTabText;
    /**
     * The pending task that hides the two-way seek bar's bubble. It is replaced on every progress
     * change, so only the latest one is posted on uiHandler.
     */
    private HideBubbleTask hideBubbleTask;
    View filterPanelAnchor;
    View panelOverlay;
    TextView advancedTabText;
    ImageView advancedTabIcon;
    SlideScaleAnimator shutterAnimator;
    ImageView compareButton;
    Animation overlayShowAnim;
    private Animation buttonTapAnim;
    private Animation focusAnim;
    private Animation overlayHideAnim;
    private AnimationSet filterNameLeftAnim;
    private StickerPagerFragment stickerPanel;
    ImageView beautyTabIcon;
    CameraFragment cameraController;
    ShareEditorFragment cropPanel;
    private RoundFrameLayout albumButton;
    ConfirmDialogFragment exitDialog;
    private View beautyTab;
    ConfirmDialogFragment.ConfirmListener exitDialogListener;
    FilterListFragment filterListPanel;
    ImageButton takePhotoButton;
    private AnimationSet filterNameRightAnim;
    private ImageButton switchCameraButton;
    PhotoAlbumFragment albumPanel;
    ImageView focusIndicator;
    private BeautyListFragment beautyPanel;
    TextView filterNameText;
    private BeautyStyleFragment advancedBeautyPanel;
    private TextView modeLabel;
    CameraSettingsPanel toolPanel;
    private CameraControlView cameraControlView;
    SimpleDraweeView thumbnailView;
    /**
     * True when the selected beauty item is not two-way. In that case onEditableChanged uses
     * intensitySeekBar instead of startPointSeekBar.
     */
    private boolean oneWayBeauty = true;
    int seekMode = 0;   //  0:GONE 1:FILTER 2:BEAUTY
    /**
     * Which beauty tab was last picked: true for the normal list, false for the advanced styles.
     * onClick sets it only when it actually switches tabs, and onBeautyClick reads it when the
     * overlay reopens.
     */
    boolean beautyTabSelected = true;
    private int pendingMode = 0;
    /**
     * Mirrors the tool panel's expanded state through onExpandChanged. isPanelShowing treats an
     * expanded picker as an open panel, and both swipe handlers collapse it.
     */
    boolean pickerActive = false;
    /**
     * The beauty_type of the last clicked beauty item, -1 until one is clicked. Both seek bars
     * pass it to setBeautyValue, and onEditableChanged passes it to getBeautyValue.
     */
    private int beautyType = -1;
    /**
     * The last face-detection result. It starts true and is forced back to true on mode 0 and on
     * every sticker change, so the next missing-face report counts as a change.
     */
    boolean faceDetected = true;
    boolean cuteMode = false;
    /**
     * Whether the blinking no-face tip has already been shown for the current sticker. It keeps
     * the face listener from starting the infinite blink again.
     */
    boolean faceTipShown = false;
    boolean stickerSelected = false;
    /**
     * The camera facing reported by previewReadyListener; it is used only to label the capture
     * event.
     */
    boolean frontCamera = false;
    /**
     * Position of the selected filter in the list. Position 0 is the original image, and the swipe
     * handlers wrap the index at both ends.
     */
    int filterIndex = 0;
    /**
     * True until the filter panel is first opened; at that point onFilterClick tells the adapter
     * to select filterIndex.
     */
    boolean firstFilterLoad = true;
    private boolean filterIsOriginal = true;
    /**
     * Whether the user turned the filter seek bar on through onFilterRestored. onScrollFinished
     * shows the bar only while this is true, and hiding the filter panel resets it.
     */
    private boolean filterSeekBarVisible = false;
    /**
     * Posts HideBubbleTask. onDestroy clears its queue and then sets it to null.
     */
    private Handler uiHandler = new Handler();
    /**
     * False while a filter-name slide animation is running. Both swipe handlers ignore swipes
     * until it ends.
     */
    boolean animationIdle = true;
    /**
     * Cleared in onKeyDown after a volume or camera key is handled in the camera branch, and set
     * again by dispatchKeyEvent once key releases are more than 3000 ms apart. While it is false,
     * onKeyDown skips the camera key branch.
     */
    private boolean volumeKeyEnabled = true;
    /**
     * Time of the first key release in the current 3000 ms window; it is 0 until a release is
     * seen.
     */
    private long firstVolumeKeyTime = 0L;
    private long lastVolumeKeyTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a5);

        instance = this;

        // Loads the static AppPreferences fields that the two checks below read.
        AppPreferences.loadPreferences(MainActivity.this);
        // finish() only asks the system to close the activity. onCreate keeps running, and still
        // builds the views and calls loadData.
        if ("false".equals(AppPreferences.spareValueB)) {
            finish();
        } else if (AppPreferences.isNeedUpdateValue) {
            // Builds a signed update-check request. The ts value from IdGenerator is sent as a
            // parameter and is also passed to addSign, and the shared parameters are added before
            // posting.
            String url = ApiHelper.BASE_URL + "cameraSeries/update.php";
            String ts = IdGenerator.generate();
            String chn = MoeApplication.getChannel();
            Map<String, String> params = new HashMap<>();
            params.put("ts", ts);
            params.put("appId", ApiHelper.signPrefix);
            params.put("chn", chn);
            ApiHelper.addSign(params, ts);
            ApiHelper.addCommonParams(params);
            ApiHelper.post(url, params, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {

                    // The callback receives the response body as a String. If parsing fails,
                    // parsedData stays null and neither branch below runs.
                    String jsonData = (String) result;
                    UpdateAppResult parsedData = null;
                    try {
                        parsedData = JsonUtils.parseUpdateAppResult(jsonData);
                    } catch (Exception e) {
                        // ignore
                    }

                    // Only a code of "1" stores the raw JSON under updateConfigKey. Any other
                    // response leaves the stored value unchanged.
                    if (parsedData != null && parsedData.getCode() != null && "1".equals(parsedData.getCode())) {
                        AppPreferences.saveString(MainActivity.this, AppPreferences.updateConfigKey, jsonData);
                    }

                    // A non-empty forceUpdate field shows an UpdateDialog that cannot be
                    // cancelled; null or an empty string shows nothing. Errors from the event
                    // report and from show() are swallowed, so the callback does not throw.
                    if (parsedData != null && "1".equals(parsedData.getCode()) && parsedData.getData() != null) {
                        String forceUpdate = parsedData.getData().getForceUpdate();
                        if (forceUpdate != null && !"".equals(forceUpdate)) {
                            try {
                                Analytics.reportEvent(MainActivity.this, "main_version_1");
                            } catch (Exception e) {
                                // ignore
                            }
                            UpdateDialog dialog = new UpdateDialog(MainActivity.this);
                            dialog.setCancelable(false);
                            try {
                                dialog.show();
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }

                }

                // Network failures are ignored, so startup continues as if no update were
                // available.
                @Override
                public void onFailure(Exception exception) {
                    // ignore
                }
            });
        }

        initViews();

        // initViews must run first, because takePhotoButton is handed to the animator here and
        // initViewsStatic is what assigns it. show() is called when a panel opens, and hide() when
        // panels close or a count-capture shot is saved.
        shutterAnimator = new SlideScaleAnimator(
            takePhotoButton,
            getResources().getInteger(R.integer.y)
        );
        // 初始化动画对象
        buttonTapAnim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.k);
        focusAnim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.at);
        // The focus ring that onTap shows is hidden again when this animation ends.
        focusAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                focusIndicator.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The first animation in each slide set toggles animationIdle, which onSwipeLeft and
        // onSwipeRight check before they scroll to another filter.
        Animation animA = AnimationUtils.loadAnimation(this, R.anim.v);
        animA.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animationIdle = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationIdle = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        Animation animB = AnimationUtils.loadAnimation(this, R.anim.m);

        // AnimationSet(false) lets each child keep its own interpolator. This set plays on right
        // swipes and hides the filter name when it ends.
        filterNameRightAnim = new AnimationSet(false);
        filterNameRightAnim.addAnimation(animA);
        filterNameRightAnim.addAnimation(animB);
        filterNameRightAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                filterNameText.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The same variable is reused for the left-swipe pair. The first animation keeps the
        // listener it was given above.
        animA = AnimationUtils.loadAnimation(this, R.anim.ah);
        animA.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animationIdle = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationIdle = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        animB = AnimationUtils.loadAnimation(this, R.anim.l);

        // Plays on left swipes. Like the right-swipe set, it hides the filter name when it ends.
        filterNameLeftAnim = new AnimationSet(false);
        filterNameLeftAnim.addAnimation(animA);
        filterNameLeftAnim.addAnimation(animB);
        filterNameLeftAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                filterNameText.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Overlay fade-in. The overlay becomes VISIBLE only when the animation ends, and that
        // visibility is what hideBeautyOverlay and onBackPressed test.
        overlayShowAnim = AnimationUtils.loadAnimation(this, R.anim.z);
        overlayShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                panelOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Fade-out for the overlay. hideBeautyOverlay starts it after it has already set the
        // overlay to INVISIBLE.
        overlayHideAnim = AnimationUtils.loadAnimation(this, R.anim.a0);
        overlayHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 动画播完后，设置panelOverlay为INVISIBLE
                panelOverlay.clearAnimation();
                panelOverlay.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // A single blink animation is shared by beautyTipText and actionTipText. Callers set its
        // repeat count before starting it, and when it ends it hides both tip texts.
        tipBlinkAnimation = AnimationUtils.loadAnimation(this, R.anim.x);
        tipBlinkAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                actionTipText.setVisibility(View.INVISIBLE);
                beautyTipText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // loadData runs last because its listeners use the views, panels and seekBarPopup created
        // above.
        loadData();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected final void initViews() {
        // Each panel is looked up by its class-name tag first, so a fragment the FragmentManager
        // already holds is reused instead of being added a second time.
        String toolTag = CameraSettingsPanel.class.getName();
        toolPanel = (CameraSettingsPanel) findFragmentByTag(toolTag);
        if (toolPanel == null) {
            toolPanel = new CameraSettingsPanel();
            addFragment(toolPanel, R.id.d1, 0, 0, toolTag, true);
        }
        // The callback is assigned on both paths, so a panel found by tag also reports to this
        // activity.
        toolPanel.callback = new CameraSettingsPanel.ActionCallback() {
            @Override
            public void onFlashChanged(boolean enabled) {
                // Flash on maps to setFlashMode(1) and off to setFlashMode(0). Nothing happens
                // while the camera fragment does not exist.
                if (cameraController != null) {
                    if (enabled) {
                        cameraController.setFlashMode(1);
                    } else {
                        cameraController.setFlashMode(0);
                    }
                }
            }

            @Override
            public void onFilterClick() {
                // Anchors the intensity seek bar above the filter panel. onTap moves it back above
                // panelOverlay when the panels close.
                ConstraintLayout.LayoutParams seekBarLayoutParams =
                    (ConstraintLayout.LayoutParams) intensitySeekBar.getLayoutParams();
                seekBarLayoutParams.bottomToTop = filterPanelAnchor.getId();
                intensitySeekBar.setLayoutParams(seekBarLayoutParams);
                seekBarPopup = new SeekBarProgressPopup();
                shutterAnimator.show();
                // On the first open, the adapter is told which filter is current so the list
                // highlights filterIndex. Later opens only show the panel.
                if (firstFilterLoad) {
                    setFilterPanelVisible(true);
                    filterListPanel.filterAdapter.selectPosition(filterIndex);
                    firstFilterLoad = false;
                } else {
                    setFilterPanelVisible(true);
                }
            }

            @Override
            public void onStickerClick() {
                shutterAnimator.show();
                toggleStickerPanel(true);
            }

            @Override
            public void onBeautyClick() {
                // The shutter icon switches to R.drawable.da while the beauty panel is open;
                // hideBeautyOverlay restores R.drawable.d8.
                shutterAnimator.show();
                takePhotoButton.setImageResource(R.drawable.da);
                // Clearing first restarts the fade-in even if an earlier one is still running. The
                // overlay becomes VISIBLE when overlayShowAnim ends.
                panelOverlay.clearAnimation();
                panelOverlay.startAnimation(overlayShowAnim);
                seekBarPopup = new SeekBarProgressPopup();
                // beautyTabSelected remembers which beauty tab was last used, so reopening
                // restores the normal list (with the compare button) or the advanced styles
                // (without it).
                if (beautyTabSelected) {
                    compareButton.setVisibility(View.VISIBLE);
                    setBeautyPanelVisible(true);
                    setAdvancedBeautyVisible(false);
                    beautyTabIcon.setSelected(true);
                    advancedTabIcon.setSelected(false);
                    beautyTabText.setTextColor(getResources().getColor(R.color.bz));
                    advancedTabText.setTextColor(getResources().getColor(R.color.by));
                } else {
                    compareButton.setVisibility(View.GONE);
                    setBeautyPanelVisible(false);
                    setAdvancedBeautyVisible(true);
                    beautyTabIcon.setSelected(false);
                    advancedTabIcon.setSelected(true);
                    beautyTabText.setTextColor(getResources().getColor(R.color.by));
                    advancedTabText.setTextColor(getResources().getColor(R.color.bz));
                }
            }

            @Override
            public void onExpandChanged(boolean expanded) {
                pickerActive = expanded;
            }

            @Override
            public void onModeSelected(int mode) {
                // Mode 0 leaves cute mode, resets faceDetected and selects render type 1. Mode 1
                // enters cute mode with render type 0. Any other value is ignored.
                switch (mode) {
                    case 0:
                        if (cameraController != null) {
                            cuteMode = false;
                            faceDetected = true;
                            cameraController.setRenderType(1);
                        }
                        break;
                    case 1:
                        if (cameraController != null) {
                            cuteMode = true;
                            cameraController.setRenderType(0);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        String cameraTag = CameraFragment.class.getName();
        cameraController = (CameraFragment) findFragmentByTag(cameraTag);
        if (cameraController == null) {
            cameraController = new CameraFragment();
            addFragment(cameraController, R.id.d0, 0, 0, cameraTag, true);
        }
        // Runs after a capture has been written. An empty path skips both branches, but the bottom
        // bar is still restored below.
        cameraController.pictureListener = new CameraFragment.PictureSavedListener() {
            @Override
            public void onPictureSaved(String outputFile) {
                if (!"".equals(outputFile)) {
                    PrefsHelper.getInstance(MainActivity.this);
                    // With auto-save on, only the last-photo holder in the tool panel animates.
                    // Otherwise the crop panel is shown with the saved file.
                    if (PrefsHelper.isCameraAutoSave()) {
                        if (toolPanel != null) {
                            toolPanel.animateView(toolPanel.lastPhotoHolder);
                        }
                    } else {
                        if (cropPanel == null) {
                            createCropPanel();
                        } else {
                            switchFragment(cropPanel, 0, 0, true);
                        }
                        ShareEditorFragment panel = cropPanel;
                        // outputFile为相片存储路径
                        panel.sharePath = outputFile;
                        // If decodeFile returns null, the panel's earlier sizing is left as it is.
                        // Otherwise the ratio string is the pixel size, for example "3000:4000"
                        // for a 3000 by 4000 photo, and computeFrameSize(0) works out frameWidth
                        // and frameHeight from the screen size.
                        panel.sourceBitmap = BitmapFactory.decodeFile(outputFile);
                        if (panel.sourceBitmap != null) {
                            panel.ratioConstraint = panel.sourceBitmap.getWidth() + ":" + panel.sourceBitmap.getHeight();
                            panel.photoView.setImageBitmap(panel.sourceBitmap);
                            panel.containerWidth = panel.screenWidth;
                            panel.containerHeight = panel.getScreenHeight();
                            panel.computeFrameSize(0);

                            // 重设尺寸
                            panel.frameLayoutParams.width = panel.frameWidth;
                            panel.frameLayoutParams.height = panel.frameHeight;
                        }
                        CameraFragment camera = cameraController;
                        // With the preset style, where advancedParamsChanged is true, each
                        // non-zero parameter is reported with a percent sign; for example, a
                        // smooth value of 35.0 becomes "35.0%" under camera_beauty_saved_3. Zero
                        // values are left out. A named style reports only its name.
                        if (camera.advancedParamsChanged) {
                            if (camera.beautyParams.getSmooth() != 0.0F) {
                                camera.eventParams.put("camera_beauty_saved_3", camera.beautyParams.getSmooth() + "%");
                            }
                            if (camera.beautyParams.getSkin() != 0.0F) {
                                camera.eventParams.put("camera_beauty_saved_4", camera.beautyParams.getSkin() + "%");
                            }
                            if (camera.beautyParams.getSlimFace() != 0.0F) {
                                camera.eventParams.put("camera_beauty_saved_5", camera.beautyParams.getSlimFace() + "%");
                            }
                            if (camera.beautyParams.getReshapeFace() != 0.0F) {
                                camera.eventParams.put("camera_beauty_saved_6", camera.beautyParams.getReshapeFace() + "%");
                            }
                            if (camera.beautyParams.getEye() != 0.0F) {
                                camera.eventParams.put("camera_beauty_saved_7", camera.beautyParams.getEye() + "%");
                            }
                            if (camera.beautyParams.getNose() != 0.0F) {
                                camera.eventParams.put("camera_beauty_saved_8", camera.beautyParams.getNose() + "%");
                            }
                            if (camera.beautyParams.getJaw() != 0.0F) {
                                camera.eventParams.put("camera_beauty_saved_9", camera.beautyParams.getJaw() + "%");
                            }
                            if (camera.beautyParams.getMouth() != 0.0F) {
                                camera.eventParams.put("camera_beauty_saved_10", camera.beautyParams.getMouth() + "%");
                            }
                            if (camera.beautyParams.getBrow() != 0.0F) {
                                camera.eventParams.put("camera_beauty_saved_11", camera.beautyParams.getBrow() + "%");
                            }
                        } else {
                            camera.eventParams.put("camera_beauty_saved_2", camera.beautyStyleName);
                        }
                        // The crop panel gets the same map object, not a copy, so later puts into
                        // eventParams are visible to it as well.
                        panel.shareExtras = camera.eventParams;
                    }
                }
                // Shows the bottom bar again after every save. This undoes the hiding done when a
                // countdown capture starts.
                setBottomBarVisible(true);

                PrefsHelper.getInstance(MainActivity.this);
                // In countdown-capture mode, the shutter animator is also moved back to its hidden
                // state.
                if (PrefsHelper.isCameraCountCapture()) {
                    shutterAnimator.hide();
                }
            }
        };

        // onFilterSelected calls this. The seek bar follows only while the filter list is shown,
        // and seekMode 1 makes later drags change the filter intensity.
        cameraController.filterIntensityListener = new CameraFragment.FilterIntensityListener() {
            @Override
            public void onIntensityChanged(int intensity) {
                if (isFragmentShown(filterListPanel)) {
                    seekMode = 1;

                    intensitySeekBar.setProgress(intensity);
                }
            }
        };

        // Acts only when the detection result changes. The infinite blinking tip needs all four
        // conditions: a lost face, cute mode, a selected sticker, and no tip shown yet. Any other
        // change stops and hides the tip.
        cameraController.faceDetectListener = new CameraFragment.FaceDetectListener() {
            @Override
            public void onFaceDetected(boolean detected) {
                if (faceDetected != detected) {
                    faceDetected = detected;

                    if (!faceDetected && cuteMode && !faceTipShown && stickerSelected) {
                        beautyTipText.setVisibility(View.VISIBLE);
                        tipBlinkAnimation.setRepeatCount(Animation.INFINITE);
                        beautyTipText.startAnimation(tipBlinkAnimation);

                        faceTipShown = true;
                    } else {
                        beautyTipText.clearAnimation();
                        beautyTipText.setVisibility(View.INVISIBLE);
                    }
                }
            }
        };

        // The front camera hides the flash controls. The back camera shows them reset to off, and
        // calls onFlashChanged(false) so the camera's flash mode becomes 0.
        cameraController.previewReadyListener = new CameraFragment.PreviewReadyListener() {
            @Override
            public void onPreviewReady(boolean isFrontCamera) {
                if (toolPanel != null) {
                    frontCamera = isFrontCamera;

                    CameraSettingsPanel panel = toolPanel;
                    if (isFrontCamera) {
                        panel.flashButton.setVisibility(View.GONE);
                        panel.flashText.setVisibility(View.GONE);
                        panel.toolbarLayout.requestLayout();
                    } else {
                        panel.flashButton.setVisibility(View.VISIBLE);
                        panel.flashText.setVisibility(View.VISIBLE);
                        panel.flashButton.setSelected(false);
                        panel.callback.onFlashChanged(false);
                        panel.flashText.setTextColor(panel.getContext().getResources().getColor(R.color.ca));
                    }
                }
            }
        };

        cameraController.lifecycleListener = new CameraFragment.PreviewLifecycleListener() {
            @Override
            public void onPreviewStart() {
                if (toolPanel != null) {
                    toolPanel.viewStub.setVisibility(View.GONE);
                }
            }

            // When the preview stops, the tool panel's stub is shown with a left-to-right gradient
            // button, and taps on it go to CameraSettingsPanelTapListener.
            @Override
            public void onPreviewStop() {
                if (toolPanel != null) {
                    CameraSettingsPanel panel = toolPanel;
                    panel.viewStub.setVisibility(View.VISIBLE);
                    Button button = panel.rootView.findViewById(R.id.ax);
                    DrawableBuilder.gradientBuilder()
                        .gradient(GradientDrawable.Orientation.LEFT_RIGHT,
                            panel.getContext().getResources().getColor(R.color.c9),
                            panel.getContext().getResources().getColor(R.color.c8))
                        .cornerRadius(panel.getContext(), panel.getContext().getResources().getInteger(R.integer.x))
                        .applyTo(button);
                    button.setOnClickListener(new CameraSettingsPanelTapListener(panel));
                }
            }
        };

        // The crop, advanced beauty and filter panels are created hidden here. The beauty list,
        // sticker and album panels are created the first time they are used.
        createCropPanel();
        createAdvancedBeautyPanel(false);
        createFilterPanel(false);

        // initViewsStatic runs after these fragments are added. It finds the views and rebinds
        // listeners on the panels the manager still holds.
        initViewsStatic();
    }

    private void initViewsStatic() {
        filterNameText = findViewById(R.id.j8);
        thumbnailView = findViewById(R.id.fu);
        albumButton = findViewById(R.id.b1);
        takePhotoButton = findViewById(R.id.ak);
        switchCameraButton = findViewById(R.id.b9);
        focusIndicator = findViewById(R.id.e_);
        cameraControlView = findViewById(R.id.k5);
        beautyTipText = findViewById(R.id.fl);
        actionTipText = findViewById(R.id.hs);

        guideImageView = findViewById(R.id.cp);
        panelOverlay = findViewById(R.id.el);
        beautyTab = findViewById(R.id.ek);
        advancedTab = findViewById(R.id.ev);
        filterPanelAnchor = findViewById(R.id.d8);
        beautyTabText = findViewById(R.id.jf);
        advancedTabText = findViewById(R.id.jt);

        beautyTabIcon = findViewById(R.id.dt);

        // Selector drawables swap the tab icons through setSelected, which both tab clicks and
        // onBeautyClick use.
        DrawableBuilder.selector()
            .normal(this, R.drawable.ek)
            .selected(this, R.drawable.ej)
            .applyTo(beautyTabIcon);

        advancedTabIcon = findViewById(R.id.dx);
        DrawableBuilder.selector()
            .normal(this, R.drawable.er)
            .selected(this, R.drawable.eq)
            .applyTo(advancedTabIcon);

        beautyTab.setOnClickListener(this);
        advancedTab.setOnClickListener(this);

        // Both seek bars and the bubble start hidden; the filter and beauty listeners decide which
        // one to show.
        intensitySeekBar = findViewById(R.id.gw);
        seekBarPopup = new SeekBarProgressPopup();
        intensitySeekBar.setVisibility(View.INVISIBLE);
        startPointSeekBar = findViewById(R.id.gx);
        seekBarBubble = findViewById(R.id.g8);
        seekBarContainer = findViewById(R.id.g7);
        bubbleValueText = findViewById(R.id.jr);
        startPointSeekBar.setVisibility(View.INVISIBLE);
        seekBarBubble.setVisibility(View.GONE);

        compareButton = findViewById(R.id.am);
        // Shows its selected image while pressed, driven by the touch listener bound in loadData.
        DrawableBuilder.selector()
            .normal(this, R.drawable.de)
            .selected(this, R.drawable.dd)
            .applyTo(compareButton);
        compareButton.setVisibility(View.GONE);

        modeLabel = findViewById(R.id.fv);
        // An oval with a top-to-bottom gradient and a stroke whose width comes from an integer
        // resource.
        DrawableBuilder.GradientBuilder modeBackground = DrawableBuilder.gradientBuilder();
        modeBackground.shape = GradientDrawable.OVAL;
        modeBackground
            .gradient(GradientDrawable.Orientation.TOP_BOTTOM, getResources().getColor(R.color.cd), getResources().getColor(R.color.cc))
            .stroke(this, getResources().getInteger(R.integer.a3), getResources().getColor(R.color.ce))
            .applyTo(modeLabel);

        albumButton.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        cameraControlView.setListener(this);
        switchCameraButton.setOnClickListener(this);
        FragmentManager fragmentManager = getSupportFragmentManager();

        // 恢复已存在的面板并重新绑定listener
        filterListPanel = (FilterListFragment) fragmentManager.findFragmentByTag(FilterListFragment.class.getName());
        // A filter list that the manager still holds is hidden and given a new listener, so its
        // callbacks reach this activity.
        if (filterListPanel != null) {
            setFilterPanelVisible(false);
            bindFilterListener();
        }

        beautyPanel = (BeautyListFragment) fragmentManager.findFragmentByTag(BeautyListFragment.class.getName());
        if (beautyPanel != null) {
            bindBeautyListener();
        }

        albumPanel = (PhotoAlbumFragment) fragmentManager.findFragmentByTag(PhotoAlbumFragment.class.getName());
        if (albumPanel != null) {
            bindAlbumListener();
        }

        // An exit dialog that the manager still holds gets a new listener, so its buttons act on
        // this activity.
        exitDialog = (ConfirmDialogFragment) fragmentManager.findFragmentByTag(ConfirmDialogFragment.class.getName());
        if (exitDialog != null) {
            exitDialog.listener = createExitListener();
        }

        String advTag = BeautyStyleFragment.class.getName();
        advancedBeautyPanel = (BeautyStyleFragment) fragmentManager.findFragmentByTag(advTag);
        if (advancedBeautyPanel != null) {
            bindAdvancedBeautyListener();
        }

        // A sticker panel that the manager still holds is rebound and hidden; an existing crop
        // panel is hidden below.
        stickerPanel = (StickerPagerFragment) fragmentManager.findFragmentByTag(StickerPagerFragment.class.getName());
        if (stickerPanel != null) {
            bindStickerListener();
            switchFragment(stickerPanel, 0, 0, false);
        }

        cropPanel = (ShareEditorFragment) fragmentManager.findFragmentByTag(ShareEditorFragment.class.getName());
        if (cropPanel != null) {
            switchFragment(cropPanel, 0, 0, false);
        }
    }

    @Override
    protected final void loadData() {
        // 禁止调试
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // If the build is flagged debuggable, the process ends at once, before any of the
            // other startup checks.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        // If the package signature does not match the fixed value, a dialog that cannot be
        // cancelled is shown, and its confirm button finishes the activity. The network check is
        // skipped in that case.
        if (!SignatureVerifier.verify(MainActivity.this, getPackageName(), "fa09d653dfe25d6e7abc397795bb1fa5")) {
            ConfirmDialog exitDialog = new ConfirmDialog(MainActivity.this, getString(R.string.d7), null, getString(R.string.a8));
            exitDialog.setCancelable(false);
            exitDialog.show();
            exitDialog.confirmListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 退出
                    finish();
                }
            };
        } else {
            boolean netState = MoeApplication.isNetworkAvailable();
            // The last time the device was online is kept in the offline_timeout preferences under
            // last_online_time.
            SharedPreferences timePrefs = getSharedPreferences("offline_timeout", MODE_PRIVATE);
            // 获取当前时间
            long nowTime = System.currentTimeMillis();
            if (netState) {
                timePrefs.edit().putLong("last_online_time", nowTime).apply();
            } else {
                // Offline with no stored time: the current time is stored and startup is allowed.
                // Offline with a stored time: startup is allowed only within 7 days, which is 7 *
                // 24 * 3600 * 1000 = 604,800,000 ms and still fits in an int. For example, 8 days
                // offline gives 691,200,000 ms, so the exit dialog is shown.
                long longTime = timePrefs.getLong("last_online_time", 0);
                if (longTime == 0) {
                    timePrefs.edit().putLong("last_online_time", nowTime).apply();
                    netState = true;
                } else {
                    long duration = nowTime - longTime;
                    netState = duration <= 7 * 24 * 3600 * 1000;
                }
            }
            if (!netState) {
                ConfirmDialog exitDialog = new ConfirmDialog(MainActivity.this, getString(R.string.bn), null, getString(R.string.a8));
                exitDialog.setCancelable(false);
                exitDialog.show();
                exitDialog.confirmListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 退出
                        finish();
                    }
                };
            }
        }

        // 版本变化后显示引导动画
        PrefsHelper.getInstance(MainActivity.this);
        String lastAppCode = PrefsHelper.getVersionCode();
        String curAppCode = MoeApplication.getAppCode();
        // Any difference from the stored version code shows the GIF guide, then stops and hides it
        // after 10000 ms. The current code is stored, so the guide appears once per version; a tap
        // hides it sooner.
        if (!lastAppCode.equals(curAppCode)) {
            guideImageView.setVisibility(View.VISIBLE);
            GifLoader.load(guideImageView, R.drawable.ae);
            GifLoader.start(guideImageView);

            Handler guideHandler = new Handler();
            guideHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Drawable drawable = guideImageView.getDrawable();
                    if (null != drawable && drawable instanceof Animatable) {
                        Animatable animatable = (Animatable) drawable;
                        if (animatable.isRunning()) {
                            animatable.stop();
                        }
                    }
                    guideImageView.setVisibility(View.GONE);
                }
            }, 10000);

            PrefsHelper.getInstance(MainActivity.this);
            String appCode = MoeApplication.getAppCode();
            PrefsHelper.putValue(PreferenceKeys.versionCodeKey, appCode);
        }

        // 载入照片列表
        MediaScanner.scan(this, new MediaScanner.PhotoLoadListener() {
            @Override
            public void onPhotosLoaded(List<PhotoDirectory> directories) {
                // The album panel is looked up by tag here because it may have been created after
                // the scan started. It is updated only if it exists.
                photoDirectories = directories;
                FragmentManager fragmentManager = getSupportFragmentManager();
                albumPanel = (PhotoAlbumFragment) fragmentManager.findFragmentByTag(PhotoAlbumFragment.class.getName());
                if (albumPanel != null) {
                    albumPanel.showDirectories(photoDirectories);
                }

                // 加载照片缩略图
                PhotoDirectory directory = directories.get(0);
                if (directory.getPhotos() != null && !directory.getPhotoPaths().isEmpty()) {
                    latestPhotoPath = directory.getPhotos().get(0).getPath();
                    if (latestPhotoPath != null) {
                        // Fresco decodes the file resized to 40 dp square. setOldController lets
                        // the drawee reuse its previous controller.
                        int thumbSize = DensityUtil.dpToPx(MainActivity.this, 40.0F);
                        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(
                            Uri.parse("file://" + latestPhotoPath));
                        requestBuilder.setResizeOptions(new ResizeOptions(thumbSize, thumbSize));
                        ImageRequest request = requestBuilder.build();
                        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setOldController(thumbnailView.getController());
                        controllerBuilder.setAutoPlayAnimations(true);
                        AbstractDraweeController controller = controllerBuilder.build();
                        thumbnailView.setController(controller);
                    } else {
                        thumbnailView.setVisibility(View.GONE);
                    }
                }
            }
        });

        intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change moves the popup. seekMode then picks the target: 1 changes the
                // current filter's intensity, 2 changes the selected beauty value, and 0 changes
                // nothing else.
                seekBarPopup.updatePopup(seekBar, progress);
                switch (seekMode) {
                    case 1:
                        if (cameraController != null) {
                            CameraFragment camera = cameraController;
                            // Progress is read as a percentage, so 75 becomes 0.75. It is applied
                            // to whichever of the LUT and blend images the filter has.
                            float intensity = progress / 100.0F;
                            if (camera.filterData != null) {
                                if (camera.filterData.getLutImage() != null) {
                                    camera.filterData.setLutIntensity(intensity);
                                }
                                if (camera.filterData.getBlendImage() != null) {
                                    camera.filterData.setBlendIntensity(intensity);
                                }
                                // The raw progress is stored per filter path, so onFilterSelected
                                // restores it, for example 75, when that filter is picked again.
                                camera.filterIntensities.put(camera.filterInfo.getFilterPath(), progress);
                                StCameraPreview preview = camera.cameraPreview;
                                float lutIntensity = camera.filterData.getLutIntensity();
                                float blendIntensity = camera.filterData.getBlendIntensity();
                                // The preview's own filter data gets the same values. An intensity
                                // event is queued and a render requested only when the preview
                                // surface is ready. Values outside 0 to 1 throw before anything is
                                // queued.
                                if (preview.filterData != null) {
                                    preview.filterData.setLutIntensity(lutIntensity);
                                    preview.filterData.setBlendIntensity(blendIntensity);
                                    if (preview.surfaceReady) {
                                        CameraFilter filter = preview.filterRenderer;
                                        if (lutIntensity < 0.0F || lutIntensity > 1.0F || blendIntensity < 0.0F
                                                || blendIntensity > 1.0F) {
                                            throw new IllegalArgumentException("intensity should be >-= 0.0 && <= 1.0");
                                        }
                                        preview.queueEvent(new CameraFilterIntensityEvent(filter, lutIntensity, blendIntensity));
                                        preview.requestRender();
                                    }
                                }
                            }
                        }
                        break;
                    case 2:
                        if (cameraController != null && advancedBeautyPanel != null) {
                            cameraController.setBeautyValue(advancedBeautyPanel, beautyType, progress);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekBarPopup.showPopup(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBarPopup.hidePopup();
            }
        });

        startPointSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(float progress) {
                // The two-way bar applies its value directly, whatever seekMode is, and truncates
                // the float progress to an int.
                if (cameraController != null && advancedBeautyPanel != null) {
                    cameraController.setBeautyValue(advancedBeautyPanel, beautyType, (int) progress);
                }

                seekBarBubble.setVisibility(View.VISIBLE);
                // The track width is the screen width minus 36 dp, and the bubble is 60 dp wide.
                int trackWidth = screenWidth - DensityUtil.dpToPx(MainActivity.this, 36.0F);
                int bubbleSize = DensityUtil.dpToPx(MainActivity.this, 60.0F);
                String result = String.valueOf((int) progress);
                bubbleValueText.setText(result);

                // Moves the two-way progress onto 0..100 by adding 100 and halving with integer
                // division; for example, -40 gives 30 and 60 gives 80.
                int percent = ((int) progress + 100) / 2;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) seekBarBubble.getLayoutParams();

                // The bubble position is the progress fraction clamped to 0.1..0.88 of the track
                // width, so the 60 dp bubble never runs off either end. For example, percent 80
                // gives thumb 0.8 and leftMargin = 0.8 * trackWidth - bubbleSize / 2.
                float thumb = percent / 100.0F;
                if (thumb < 0.1) {
                    thumb = 0.1F;
                }
                params.leftMargin = (int) ((thumb > 0.88F ? 0.88F : thumb) * trackWidth - bubbleSize / 2);
                // The previous task is removed before a new one is posted, so the bubble hides
                // 1500 ms after the last change rather than after the first.
                uiHandler.removeCallbacks(hideBubbleTask);
                hideBubbleTask = new HideBubbleTask(seekBarBubble);
                seekBarBubble.setLayoutParams(params);
                uiHandler.postDelayed(hideBubbleTask, 1500);
            }
        });

        compareButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing shows the camera without effects and releasing restores them. Returning
                // false leaves the touch event unconsumed.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        compareButton.setSelected(true);
                        if (cameraController != null) {
                            cameraController.setEffectless(true);
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        compareButton.setSelected(false);
                        if (cameraController != null) {
                            cameraController.setEffectless(false);
                        }

                        break;
                    default:
                        break;
                }

                return false;
            }
        });

        // 执行后台清理任务
        CacheCleanThread thread = new CacheCleanThread();
        thread.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The advanced tab hides both seek bars and the bubble, because they belong to the
            // normal list's selected item, and the compare button, as onBeautyClick does for it.
            case R.id.ev: // 进阶美颜
                intensitySeekBar.setVisibility(View.INVISIBLE);
                startPointSeekBar.setVisibility(View.INVISIBLE);
                seekBarBubble.setVisibility(View.INVISIBLE);
                compareButton.setVisibility(View.GONE);

                beautyTabIcon.setSelected(false);
                advancedTabIcon.setSelected(true);

                beautyTabText.setTextColor(getResources().getColor(R.color.by));
                advancedTabText.setTextColor(getResources().getColor(R.color.bz));

                // The panels switch and beautyTabSelected changes only when the advanced panel is
                // not already shown. The seek bars, compare button and tab styling update on every
                // tap.
                if (!isFragmentShown(advancedBeautyPanel)) {
                    setBeautyPanelVisible(false);
                    setAdvancedBeautyVisible(true);

                    beautyTabSelected = false;
                }

                break;

            case R.id.ek: // 普通美颜
                compareButton.setVisibility(View.VISIBLE);
                beautyTabIcon.setSelected(true);
                advancedTabIcon.setSelected(false);

                beautyTabText.setTextColor(getResources().getColor(R.color.bz));
                advancedTabText.setTextColor(getResources().getColor(R.color.by));

                // The same rule applies to the normal tab: the compare button and tab colors
                // update every time, and the panels only when switching.
                if (!isFragmentShown(beautyPanel)) {
                    setBeautyPanelVisible(true);
                    setAdvancedBeautyVisible(false);

                    beautyTabSelected = true;
                }

                break;

            case R.id.b1: // 相册编辑
                try {
                    Analytics.reportEvent(this, "camera_2");
                } catch (Exception e) {
                    // ignore
                }
                albumButton.startAnimation(buttonTapAnim);

                toggleAlbumPanel();
                break;

            case R.id.ak: // 拍照
                // Capture events are reported with the camera facing and with the mode label
                // before the countdown starts.
                if (frontCamera) {
                    EventReporter.reportEvent(this, "camera_3", "前置");
                } else {
                    EventReporter.reportEvent(this, "camera_3", "后置");
                }
                if (cuteMode) {
                    EventReporter.reportEvent(this, "camera_take_pic_1", "萌拍");
                } else {
                    EventReporter.reportEvent(this, "camera_take_pic_1", "美颜");
                }

                PrefsHelper.getInstance(MainActivity.this);
                // Inside this branch the count-capture flag is true, so the argument is false and
                // the bottom bar and every panel are hidden for the countdown. onPictureSaved
                // shows the bar again.
                if (PrefsHelper.isCameraCountCapture()) {
                    PrefsHelper.getInstance(MainActivity.this);
                    setBottomBarVisible(!PrefsHelper.isCameraCountCapture());
                }
                // Collapsing the tool panel and calling onExpandChanged(false) clears
                // pickerActive, so isPanelShowing no longer counts the picker as open.
                toolPanel.expandHelper.hide();
                if (toolPanel.callback != null) {
                    toolPanel.callback.onExpandChanged(false);
                }
                cameraController.startCountdown();
                break;

            case R.id.b9: // 切换相机
                switchCameraButton.startAnimation(buttonTapAnim);

                if (cameraController != null) {
                    // When capture is not allowed at the moment, message 200 is sent to the
                    // fragment's delay handler before switching; onPause sends the same message.
                    if (!cameraController.canCapture && cameraController.delayHandler != null) {
                        cameraController.delayHandler.sendEmptyMessage(200);
                    }
                    CameraFragment camera = cameraController;
                    // Camera switching needs a started preview, a registered engine listener and
                    // at least two cameras; each failed check is only logged and keeps the facing.
                    if (camera.isPreviewing) {
                        CameraPreview engine = camera.cameraPreview;
                        if (engine.cameraCallback == null) {
                            Log.e("CameraEngine",
                                    "Plz call startPreview(int, CameraEngineListener) before switching camera.");
                        } else if (CameraManager.getCameraCount() <= 0) {
                            Log.e("CameraEngine", "Fail to switch preview because there is no camera.");
                        } else if (CameraManager.getCameraCount() == 1) {
                            Log.e("CameraEngine", "Fail to switch preview because there is only one camera.");
                        } else {
                            // Only this branch flips the stored facing and posts the switch task
                            // to the engine's handler.
                            camera.frontCamera = !camera.frontCamera;
                            engine.handler.post(new CameraPreviewSwitchTask(engine));
                        }
                        // The ready listener is called even when the switch was refused, so the
                        // flash controls follow camera.frontCamera.
                        if (camera.previewReadyListener != null) {
                            camera.previewReadyListener.onPreviewReady(camera.frontCamera);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shows or hides the capture controls. Hiding also closes the beauty overlay and every shown
     * panel, and collapses the tool panel and clears its animations. Showing brings back the album
     * button, the shutter and the tool panel, with the compare button hidden.
     */
    final void setBottomBarVisible(boolean visible) {
        if (visible) {
            albumButton.setVisibility(View.VISIBLE);
            compareButton.setVisibility(View.GONE);
            takePhotoButton.setVisibility(View.VISIBLE);
            if (toolPanel != null) {
                setToolPanelVisible(true);
            }
        } else {
            albumButton.setVisibility(View.GONE);
            compareButton.setVisibility(View.GONE);
            takePhotoButton.setVisibility(View.GONE);

            hideBeautyOverlay();
            if (stickerPanel != null && isFragmentShown(stickerPanel)) {
                toggleStickerPanel(false);
            }
            if (filterListPanel != null && isFragmentShown(filterListPanel)) {
                setFilterPanelVisible(false);
            }
            // toggleAlbumPanel hides the album when the field is already set.
            if (albumPanel != null && isFragmentShown(albumPanel)) {
                toggleAlbumPanel();
            }
            if (beautyPanel != null && isFragmentShown(beautyPanel)) {
                setBeautyPanelVisible(false);
            }
            if (toolPanel != null && isFragmentShown(toolPanel)) {
                setToolPanelVisible(false);
                toolPanel.collapse();
                toolPanel.clearAnimations();
            }
        }
    }

    private void setToolPanelVisible(boolean visible) {
        if (toolPanel == null) {
            createBeautyPanel(visible);
        } else {
            switchFragment(toolPanel, 0, 0, visible);
        }
    }

    /**
     * Does nothing when asked to hide a panel that was never created. If the field is null, it
     * takes a panel the manager holds, or creates, binds and adds a new one. An existing field is
     * shown with the a1/a2 animations or hidden with a3/a4.
     */
    final void toggleStickerPanel(boolean show) {
        if (stickerPanel != null || show) {
            if (stickerPanel == null) {
                stickerPanel = (StickerPagerFragment) findFragmentByTag(StickerPagerFragment.class.getName());
                if (stickerPanel == null) {
                    stickerPanel = StickerPagerFragment.newInstance();
                    bindStickerListener();
                    addFragment(stickerPanel, R.id.es, R.anim.a1, R.anim.a2, StickerPagerFragment.class.getName(), show);
                }
            } else if (show) {
                switchFragment(stickerPanel, R.anim.a1, R.anim.a2, show);
            } else {
                switchFragment(stickerPanel, R.anim.a3, R.anim.a4, show);
            }
        }
    }

    /**
     * 绑定贴纸面板的监听器
     */
    private void bindStickerListener() {
        // Both callbacks copy the current detection result into faceTipShown and then force
        // faceDetected to true, so a later missing-face report counts as a change. If a face was
        // visible, the tip stays suppressed; if not, it may be shown again.
        stickerPanel.listener = new StickerPagerFragment.StickerPagerListener() {
            @Override
            public void onCloseRequested() {
                if (cameraController != null) {
                    stickerSelected = false;
                    faceTipShown = faceDetected;
                    faceDetected = true;

                    // Closing removes the sticker and its beauty info from the camera.
                    cameraController.setSticker(null);
                    cameraController.setBeautyInfo(null);
                }
            }

            @Override
            public void onStickerSelected(String path, StBeautyInfo beauty) {
                if (cameraController != null) {
                    // A null path counts as no sticker, which turns off the condition for the
                    // no-face tip.
                    stickerSelected = path != null;
                    faceTipShown = faceDetected;
                    faceDetected = true;

                    cameraController.setSticker(path);
                    cameraController.setBeautyInfo(beauty);

                    // A non-empty action tip blinks with repeat count 4, which is five plays in
                    // all. An empty tip stops the animation and hides the text.
                    if (beauty != null && !"".equals(beauty.getAction_tip())) {
                        if (actionTipText != null) {
                            actionTipText.setText(beauty.getAction_tip());
                        }
                        actionTipText.setVisibility(View.VISIBLE);
                        tipBlinkAnimation.setRepeatCount(4);
                        actionTipText.startAnimation(tipBlinkAnimation);
                    } else {
                        actionTipText.clearAnimation();
                        actionTipText.setVisibility(View.INVISIBLE);
                    }

                }
            }
        };
    }

    /**
     * Always restores the normal shutter icon. The beauty panel is hidden and the overlay faded
     * out only when the overlay is VISIBLE; otherwise nothing else happens.
     */
    private void hideBeautyOverlay() {
        takePhotoButton.setImageResource(R.drawable.d8);

        if (panelOverlay.getVisibility() == View.VISIBLE) {
            setBeautyPanelVisible(false);

            panelOverlay.setVisibility(View.INVISIBLE);
            panelOverlay.startAnimation(overlayHideAnim);
        }
    }

    private void createFilterPanel(boolean visible) {
        // 初始化滤镜面板
        String filterName = FilterListFragment.class.getName();
        filterListPanel = (FilterListFragment) findFragmentByTag(filterName);
        if (filterListPanel == null) {
            // A new list is created with "原图.png" and true and added with the enter animations.
            // The listener is bound on both paths.
            filterListPanel = FilterListFragment.newInstance("原图.png", true);
            addFragment(filterListPanel, R.id.d8, R.anim.a1, R.anim.a2, filterName, visible);
        }

        bindFilterListener();
    }

    public final void setFilterPanelVisible(boolean visible) {
        // The shutter icon follows the panel: R.drawable.da while open and R.drawable.d8 when
        // closed.
        if (visible) {
            takePhotoButton.setImageResource(R.drawable.da);
        } else {
            takePhotoButton.setImageResource(R.drawable.d8);
        }

        if (filterListPanel == null) {
            createFilterPanel(visible);
        } else if (visible) {
            switchFragment(filterListPanel, R.anim.a1, R.anim.a2, visible);
            // Showing asks the list to report the current filter again. Hiding also resets
            // filterSeekBarVisible.
            filterListPanel.notifyCurrentFilter();
        } else {
            switchFragment(filterListPanel, R.anim.a3, R.anim.a4, visible);
            filterSeekBarVisible = false;
        }
    }

    private void bindFilterListener() {
        filterListPanel.listener = new FilterListFragment.OnFilterSelectListener() {
            @Override
            public void onFilterSelected(FilterInfo filterInfo, int position) {
                int intensity = 0;
                filterIndex = position;
                // Position 0 is the original image, for which onScrollFinished keeps the seek bar
                // hidden.
                if (filterIndex != 0) {
                    filterIsOriginal = false;
                } else {
                    filterIsOriginal = true;
                }

                currentFilterInfo = filterInfo;
                // Loaded here for the name label; the camera gets its own load below.
                currentFilterData = FilterLoader.loadFilterData(MainActivity.this, filterInfo.getFilterPath());
                filterNameText.setText(currentFilterData.getName());

                if (cameraController != null && currentFilterInfo != null) {
                    CameraFragment camera = cameraController;
                    FilterInfo selectedInfo = currentFilterInfo;
                    camera.filterInfo = selectedInfo;
                    camera.filterData = FilterLoader.loadFilterData(camera.getContext(), selectedInfo.getFilterPath());
                    // A missing intensity on one image is copied from the other. For example, a
                    // LUT intensity of 0 with a blend intensity of 0.6 becomes 0.6 for both.
                    if (camera.filterData.getLutImage() != null && camera.filterData.getLutIntensity() == 0.0F) {
                        camera.filterData.setLutIntensity(camera.filterData.getBlendIntensity());
                    }
                    if (camera.filterData.getBlendImage() != null && camera.filterData.getBlendIntensity() == 0.0F) {
                        camera.filterData.setBlendIntensity(camera.filterData.getLutIntensity());
                    }
                    // The slider value comes from the LUT intensity when there is a LUT image, and
                    // otherwise from the blend intensity; 0.6 gives 60.
                    if (camera.filterData.getLutImage() != null) {
                        intensity = (int) (camera.filterData.getLutIntensity() * 100.0F);
                    } else if (camera.filterData.getBlendImage() != null) {
                        intensity = (int) (camera.filterData.getBlendIntensity() * 100.0F);
                    }
                    // 优先使用用户为该滤镜调节过的强度
                    if (camera.filterIntensities.get(selectedInfo.getFilterPath()) != null) {
                        // The stored value wins, so a stored 35 sets both intensities to 0.35.
                        intensity = camera.filterIntensities.get(selectedInfo.getFilterPath()).intValue();
                        if (camera.filterData.getLutImage() != null) {
                            camera.filterData.setLutIntensity(intensity / 100.0F);
                        }
                        if (camera.filterData.getBlendImage() != null) {
                            camera.filterData.setBlendIntensity(intensity / 100.0F);
                        }
                    }
                    // Reports the value to the seek bar, which follows only while the filter list
                    // is shown. The data is then applied to the preview and the filter name
                    // recorded for analytics.
                    camera.filterIntensityListener.onIntensityChanged(intensity);
                    camera.cameraPreview.setFilter(camera.filterData);
                    camera.eventParams.put("camera_pic_editor_2", camera.filterData.getName());
                }
            }

            @Override
            public void onListCleared() {
                // Resets to the original image: the seek bar hides, the label reads "原图", the
                // preview gets no filter, and analytics records "原图".
                filterIndex = 0;
                filterIsOriginal = true;
                intensitySeekBar.setVisibility(View.INVISIBLE);
                filterNameText.setText("原图");

                currentFilterData = null;
                currentFilterInfo = null;

                if (cameraController != null) {
                    CameraFragment camera = cameraController;
                    camera.filterData = null;
                    camera.cameraPreview.setFilter(null);
                    camera.eventParams.put("camera_pic_editor_2", "原图");
                }
            }

            @Override
            public void onScrollFinished() {
                // Ignored while the beauty panel is shown, because both panels share the same seek
                // bars.
                if (!isFragmentShown(beautyPanel)) {
                    if (!filterIsOriginal && filterSeekBarVisible) {
                        seekMode = 1;
                        intensitySeekBar.setVisibility(View.VISIBLE);
                    } else {
                        intensitySeekBar.setVisibility(View.INVISIBLE);
                        startPointSeekBar.setVisibility(View.INVISIBLE);
                        seekBarBubble.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onFilterRestored() {
                if (!isFragmentShown(beautyPanel)) {
                    // Toggles the filter seek bar. An INVISIBLE bar is shown in filter mode and
                    // remembered in filterSeekBarVisible; any other state hides all seek controls
                    // and clears the flag.
                    if (intensitySeekBar.getVisibility() == View.INVISIBLE) {
                        seekMode = 1;
                        intensitySeekBar.setVisibility(View.VISIBLE);
                        filterSeekBarVisible = true;
                    } else {
                        intensitySeekBar.setVisibility(View.INVISIBLE);
                        startPointSeekBar.setVisibility(View.INVISIBLE);
                        seekBarBubble.setVisibility(View.INVISIBLE);
                        filterSeekBarVisible = false;
                    }
                }
            }
        };
    }

    /**
     * Takes a beauty list held under its tag, or creates one in R.id.cz without animations, and
     * binds the listener in either case.
     */
    private void createBeautyPanel(boolean visible) {
        String beautyName = BeautyListFragment.class.getName();
        beautyPanel = (BeautyListFragment) findFragmentByTag(beautyName);
        if (beautyPanel == null) {
            beautyPanel = BeautyListFragment.newInstance();
            addFragment(beautyPanel, R.id.cz, 0, 0, beautyName, visible);
        }
        bindBeautyListener();
    }

    public final void setBeautyPanelVisible(boolean visible) {
        if (beautyPanel == null) {
            createBeautyPanel(visible);
        } else {
            switchFragment(beautyPanel, 0, 0, visible);
            // Showing asks the list to report whether its selection is editable. Hiding also hides
            // both seek bars and the bubble.
            if (visible) {
                beautyPanel.notifyEditableState();
            } else {
                intensitySeekBar.setVisibility(View.INVISIBLE);
                startPointSeekBar.setVisibility(View.INVISIBLE);
                seekBarBubble.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void bindBeautyListener() {
        beautyPanel.listener = new BeautyListFragment.BeautyListListener() {
            @Override
            public void onBeautyClick(BeautyInfo beauty) {
                if (cameraController != null) {
                    // The clicked item sets which value the seek bars edit and whether it is
                    // one-way. When no face is detected, a repeat count of 2 blinks the tip three
                    // times.
                    beautyType = beauty.getBeauty_type();
                    oneWayBeauty = !beauty.isBothway();
                    if (faceDetected) {
                        beautyTipText.clearAnimation();
                        beautyTipText.setVisibility(View.INVISIBLE);
                    } else {
                        beautyTipText.setVisibility(View.VISIBLE);
                        tipBlinkAnimation.setRepeatCount(2);
                        beautyTipText.startAnimation(tipBlinkAnimation);
                    }
                }
            }

            @Override
            public void onEditableChanged(boolean editable) {
                // Both editable paths set seekMode to 2 and load the current value for beautyType.
                // A one-way item uses the intensity bar and a two-way item uses the start-point
                // bar.
                if (editable) {
                    if (oneWayBeauty) {
                        seekMode = 2;
                        intensitySeekBar.setVisibility(View.VISIBLE);
                        startPointSeekBar.setVisibility(View.INVISIBLE);
                        seekBarBubble.setVisibility(View.INVISIBLE);
                        intensitySeekBar.setProgress(cameraController.getBeautyValue(beautyType));
                    } else {
                        seekMode = 2;
                        startPointSeekBar.setVisibility(View.VISIBLE);
                        intensitySeekBar.setVisibility(View.INVISIBLE);
                        startPointSeekBar.setProgress(cameraController.getBeautyValue(beautyType));
                    }
                } else {
                    intensitySeekBar.setVisibility(View.INVISIBLE);
                    startPointSeekBar.setVisibility(View.INVISIBLE);
                    seekBarBubble.setVisibility(View.INVISIBLE);
                }
            }
        };
    }

    private void createAdvancedBeautyPanel(boolean visible) {
        String advName = BeautyStyleFragment.class.getName();
        advancedBeautyPanel = (BeautyStyleFragment) findFragmentByTag(advName);
        if (advancedBeautyPanel == null) {
            advancedBeautyPanel = BeautyStyleFragment.newInstance();
            addFragment(advancedBeautyPanel, R.id.d_, 0, 0, advName, visible);
        }
        bindAdvancedBeautyListener();
    }

    public final void setAdvancedBeautyVisible(boolean visible) {
        if (advancedBeautyPanel == null) {
            createAdvancedBeautyPanel(visible);
        } else {
            switchFragment(advancedBeautyPanel, 0, 0, visible);
        }
    }

    private void bindAdvancedBeautyListener() {
        advancedBeautyPanel.styleSelectedListener = new BeautyStyleFragment.StyleSelectedListener() {
            @Override
            public void onStyleSelected(AdvancedBeautyParams beautyParams, String beautyName) {
                if (cameraController != null) {
                    if (faceDetected) {
                        beautyTipText.clearAnimation();
                        beautyTipText.setVisibility(View.INVISIBLE);
                    } else {
                        beautyTipText.setVisibility(View.VISIBLE);
                        tipBlinkAnimation.setRepeatCount(2);
                        beautyTipText.startAnimation(tipBlinkAnimation);
                    }
                    CameraFragment camera = cameraController;
                    // The chosen parameters are stored on the camera and switched on in the
                    // preview.
                    camera.beautyParams = beautyParams;
                    camera.cameraPreview.setAdvancedBeautyEnabled(true);
                    camera.cameraPreview.setAdvancedBeautyParams(camera.beautyParams);
                    // The "默认" style is saved as "预设" with advancedParamsChanged set to true,
                    // which makes onPictureSaved report each parameter. Any other style is
                    // reported by its name.
                    if ("默认".equals(beautyName)) {
                        camera.beautyStyleName = "预设";
                        camera.advancedParamsChanged = true;
                        camera.eventParams.put("camera_beauty_saved_1", camera.beautyStyleName);
                    } else {
                        camera.beautyStyleName = beautyName;
                        camera.advancedParamsChanged = false;
                        camera.eventParams.put("camera_beauty_saved_1", "风格");
                    }
                }
            }
        };
    }

    private void toggleAlbumPanel() {
        if (albumPanel == null) {
            String albumName = PhotoAlbumFragment.class.getName();
            // On first use, a panel found by tag or a newly added one is bound. A new panel
            // receives photoDirectories, which is still null if the scan has not finished;
            // onPhotosLoaded fills it later by finding it by tag.
            albumPanel = (PhotoAlbumFragment) findFragmentByTag(albumName);
            if (albumPanel == null) {
                albumPanel = new PhotoAlbumFragment();
                addFragment(albumPanel, R.id.d9, R.anim.a1, R.anim.a2, albumName, true);
                albumPanel.showDirectories(photoDirectories);
            }

            if (albumPanel != null) {
                bindAlbumListener();
            }
        } else {
            showFragment(albumPanel);
        }
    }

    private void bindAlbumListener() {
        albumPanel.listener = new PhotoAlbumFragment.OnPhotoSelectedListener() {
            @Override
            public void onPhotoSelected(String filePath) {
                // Only a path that FileUtils.isFileValid accepts opens CutpasteActivity; any other
                // path is ignored.
                if (FileUtils.isFileValid(MainActivity.this, filePath)) {
                    try {
                        Analytics.reportEvent(MainActivity.this, "pic_editor_1");
                    } catch (Exception e) {
                        // ignore
                    }

                    CutpasteActivity.start(MainActivity.this, filePath);
                }
            }
        };
    }

    /**
     * Adds the crop panel hidden in R.id.d2 unless one is already held under its tag. initViews
     * and onPictureSaved both call this.
     */
    final void createCropPanel() {
        String cropName = ShareEditorFragment.class.getName();
        cropPanel = (ShareEditorFragment) findFragmentByTag(cropName);
        if (cropPanel == null) {
            cropPanel = new ShareEditorFragment();
            addFragment(cropPanel, R.id.d2, 0, 0, cropName, false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is resolved innermost first. The crop panel's share view, then its edit view, then
        // the panel itself are closed; then the sticker panel, filter list, beauty overlay and
        // album. Only when none of these is open is the exit dialog shown.
        if (cropPanel != null) {
            ShareEditorFragment panel = cropPanel;
            boolean handled;
            // Each crop step sets handled, so the method returns before the outer panels are
            // checked.
            if (panel.ratioPanel.getVisibility() == View.VISIBLE) {
                panel.ratioPanel.startAnimation(panel.ratioPanelHideAnimation);
                handled = true;
            } else if (panel.toolPanel.getVisibility() == View.VISIBLE) {
                panel.panelShown = false;
                panel.layoutPreview();
                panel.toolPanel.startAnimation(panel.toolPanelHideAnimation);
                handled = true;
            } else if (isFragmentShown(panel)) {
                showFragment(panel);
                panel.fitToScreen = true;
                panel.panelShown = false;
                panel.resetRatioToFill();
                panel.layoutPreview();
                panel.saveView.setSelected(false);
                panel.saveIconView.setImageDrawable(panel.getContext().getResources().getDrawable(R.drawable.d5));
                panel.ratioPanel.setVisibility(View.GONE);
                handled = true;
            } else {
                handled = false;
            }
            if (handled) {
                return;
            }
        }

        if (stickerPanel != null) {
            // The visibility test requires the fragment to be added and not hidden, with its view
            // attached to a window and VISIBLE.
            Fragment fragment = stickerPanel;
            // 贴纸面板可见时先关闭它
            if (fragment.isAdded() && !fragment.isHidden() && fragment.getView() != null
                    && fragment.getView().getWindowToken() != null && fragment.getView().getVisibility() == View.VISIBLE) {
                shutterAnimator.hide();
                toolPanel.collapse();

                toggleStickerPanel(false);
                return;
            }
        }

        if (filterListPanel != null && isFragmentShown(filterListPanel)) {
            setFilterPanelVisible(false);

            shutterAnimator.hide();
            toolPanel.collapse();

            intensitySeekBar.setVisibility(View.GONE);
            startPointSeekBar.setVisibility(View.INVISIBLE);
            seekBarBubble.setVisibility(View.INVISIBLE);
        } else {
            if (panelOverlay.getVisibility() == View.VISIBLE) {
                hideBeautyOverlay();

                intensitySeekBar.setVisibility(View.GONE);
                startPointSeekBar.setVisibility(View.INVISIBLE);
                seekBarBubble.setVisibility(View.INVISIBLE);
                compareButton.setVisibility(View.GONE);

                shutterAnimator.hide();
                toolPanel.collapse();
            } else {
                if (isFragmentShown(albumPanel)) {
                    toggleAlbumPanel();
                } else {
                    // The exit dialog is reused when the manager holds one and gets a fresh
                    // listener. It is shown only if it is not already added, so repeated back
                    // presses do not add a second copy.
                    String dialogTag = ConfirmDialogFragment.class.getName();
                    exitDialog = (ConfirmDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag(dialogTag);

                    if (exitDialog == null) {
                        exitDialog = ConfirmDialogFragment.newInstance(
                            getResources().getString(R.string.c0),
                            getResources().getString(R.string.bz),
                            getResources().getString(R.string.by)
                        );
                    }
                    exitDialog.listener = createExitListener();

                    if (!exitDialog.isAdded()) {
                        exitDialog.show(getSupportFragmentManager(), dialogTag);
                    }
                }
            }
        }
    }

    /**
     * True when the beauty overlay is visible, the sticker or filter panel is shown, or the tool
     * picker is expanded. onTap uses it to choose between closing panels and capturing or
     * focusing.
     */
    private boolean isPanelShowing() {
        return (panelOverlay.getVisibility() == View.VISIBLE) ||
            isFragmentShown(stickerPanel) ||
            isFragmentShown(filterListPanel) ||
            pickerActive;
    }

    @Override
    public final void onSwipeLeft() {
        if (this.animationIdle && this.filterListPanel != null) {
            // Wraps from the last filter to the first: with 10 filters, index 9 becomes -1, so the
            // scroll target is 0. The name animates and autofocus runs only if the list accepts
            // the scroll.
            if (filterIndex == filterListPanel.getCount() - 1) {
                filterIndex = -1;
            }
            if (filterListPanel.smoothScrollToFilter(filterIndex + 1)) {
                this.filterNameText.setVisibility(View.VISIBLE);
                this.filterNameText.startAnimation(this.filterNameLeftAnim);

                this.cameraController.autoFocus();
            }

            if (pickerActive) {
                toolPanel.collapse();
            }
        }
    }

    @Override
    public final void onSwipeRight() {
        if (this.animationIdle && filterListPanel != null) {
            // Wraps from the first filter to the last: index 0 becomes the count, for example 10,
            // so the scroll target is 9.
            if (filterIndex == 0) {
                filterIndex = filterListPanel.getCount();
            }
            if (filterListPanel.smoothScrollToFilter(filterIndex - 1)) {
                this.filterNameText.setVisibility(View.VISIBLE);
                this.filterNameText.startAnimation(this.filterNameRightAnim);
                this.cameraController.autoFocus();
            }

            if (pickerActive) {
                toolPanel.collapse();
            }
        }
    }

    @Override
    public final void onTap(float x, float y) {
        // Any tap hides the version guide.
        guideImageView.setVisibility(View.GONE);
        PrefsHelper.getInstance(MainActivity.this);
        // With touch capture on, a tap closes open panels or, if none is open, takes a picture.
        // With it off, a tap closes open panels or, if none is open, focuses at the tap point.
        if (PrefsHelper.isCameraTouchCapture()) {
            if (isPanelShowing()) {
                toolPanel.collapse();

                shutterAnimator.hide();

                toggleStickerPanel(false);
                setFilterPanelVisible(false);
                hideBeautyOverlay();
                intensitySeekBar.setVisibility(View.INVISIBLE);
                startPointSeekBar.setVisibility(View.INVISIBLE);
                seekBarBubble.setVisibility(View.INVISIBLE);
                // Closing moves the intensity bar back above panelOverlay, which undoes the
                // filter-panel anchor set in onFilterClick.
                ConstraintLayout.LayoutParams seekBarLayoutParams =
                    (ConstraintLayout.LayoutParams) intensitySeekBar.getLayoutParams();
                seekBarLayoutParams.bottomToTop = panelOverlay.getId();
                intensitySeekBar.setLayoutParams(seekBarLayoutParams);
                compareButton.setVisibility(View.GONE);
            } else {
                PrefsHelper.getInstance(MainActivity.this);
                if (PrefsHelper.isCameraCountCapture()) {
                    PrefsHelper.getInstance(MainActivity.this);
                    setBottomBarVisible(!PrefsHelper.isCameraCountCapture());
                }
                cameraController.startCountdown();
            }
        } else {
            if (isPanelShowing()) {
                toolPanel.collapse();

                shutterAnimator.hide();

                toggleStickerPanel(false);
                setFilterPanelVisible(false);
                hideBeautyOverlay();
                intensitySeekBar.setVisibility(View.INVISIBLE);
                startPointSeekBar.setVisibility(View.INVISIBLE);
                seekBarBubble.setVisibility(View.INVISIBLE);
                ConstraintLayout.LayoutParams seekBarLayoutParams =
                    (ConstraintLayout.LayoutParams) intensitySeekBar.getLayoutParams();
                seekBarLayoutParams.bottomToTop = panelOverlay.getId();
                intensitySeekBar.setLayoutParams(seekBarLayoutParams);
                compareButton.setVisibility(View.GONE);
            } else {
                ConstraintLayout.LayoutParams focusLayoutParams =
                    (ConstraintLayout.LayoutParams) focusIndicator.getLayoutParams();
                // Centers the indicator on the tap. With an 80 px indicator, a tap at (300, 500)
                // gives margins of 260 and 460.
                focusLayoutParams.leftMargin = (int) x - focusIndicator.getWidth() / 2;
                focusLayoutParams.topMargin = (int) y - focusIndicator.getHeight() / 2;
                focusIndicator.requestLayout();

                focusIndicator.setVisibility(View.VISIBLE);
                // focusAnim's end listener hides the indicator again.
                focusIndicator.startAnimation(focusAnim);

                cameraController.autoFocus();
            }
        }
    }

    @Override
    public final void onPress() {
        // A press on the camera view stops the tool panel's running animations.
        if (toolPanel != null) {
            toolPanel.clearAnimations();
        }
    }

    private ConfirmDialogFragment.ConfirmListener createExitListener() {
        exitDialogListener = new ConfirmDialogFragment.ConfirmListener() {

            @Override
            public void onAffirm() {
                EventReporter.reportEvent(MainActivity.this,
                    "main_exit_pop_up", "无广告弹窗");
                // Runs BaseActivity's back handling instead of this class's override, so the exit
                // dialog is not opened again.
                MainActivity.super.onBackPressed();
            }

            @Override
            public void onCancel() {
                exitDialog.dismiss();
            }
        };

        return exitDialogListener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 101 for request 100 rechecks the selected sticker; result 301 for request 300
        // hides the album panel.
        if (requestCode == 100 && resultCode == 101) {
            if (stickerPanel != null) {
                StickerFragment defaultSticker;
                if (stickerPanel.pagerAdapter != null) {
                    StickerPagerAdapter adapter = stickerPanel.pagerAdapter;
                    // Continues only when the pager has at least one page.
                    defaultSticker = adapter.getCount() > 0 ? adapter.pages.get(0) : null;
                } else {
                    defaultSticker = null;
                }

                if (defaultSticker != null) {
                    StickerPagerFragment panel = stickerPanel;
                    // 已选贴纸被删除时取消选择
                    if (panel.selectedStickerId != null
                            && !new File(StickerStorage.getStickerFolder(panel.selectedStickerId)).exists()) {
                        // Clearing the id and calling onCloseRequested removes the deleted sticker
                        // from the camera as well.
                        panel.selectedStickerId = null;

                        if (panel.listener != null) {
                            panel.listener.onCloseRequested();
                        }
                    }

                    if (panel.pagerAdapter != null) {
                        // Every page then marks the current selection, which is null after a
                        // deletion.
                        panel.pagerAdapter.selectStickerInAllPages(panel.selectedStickerId);
                    }
                }
            }
        } else if (requestCode == 300 && resultCode == 301 && albumPanel != null) {
            switchFragment(albumPanel, 0, 0, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // When the activity pauses while a shown camera fragment cannot capture, message 200 is
        // sent to its delay handler.
        if (cameraController != null && isFragmentShown(cameraController)
                && !cameraController.canCapture && cameraController.delayHandler != null) {
            cameraController.delayHandler.sendEmptyMessage(200);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;

        // Removing all callbacks drops any pending HideBubbleTask before the handler is released.
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler = null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        // Every key release while the camera is shown is timed. The first release starts a window,
        // and a release more than 3000 ms after that start opens a new window and re-enables keys.
        // For example, with a start at 1000 ms, a release at 4500 ms re-enables keys and one at
        // 3500 ms does not.
        if (cameraController != null && isFragmentShown(cameraController)) {
            switch (action) {
                case KeyEvent.ACTION_UP:
                    lastVolumeKeyTime = System.currentTimeMillis();
                    if (firstVolumeKeyTime == 0) {
                        firstVolumeKeyTime = System.currentTimeMillis();
                    } else {
                        long elapseTime = lastVolumeKeyTime - firstVolumeKeyTime;
                        if (elapseTime > 3000) {
                            firstVolumeKeyTime = System.currentTimeMillis();
                            volumeKeyEnabled = true;
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for every key, except when the album panel exists and is not hidden. In
        // that case it returns false after passing Back to onBackPressed.
        boolean handled = true;
        if (albumPanel != null && !albumPanel.isHidden()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    onBackPressed();
                    break;
                default:
                    break;
            }
            handled = false;
        } else if (cameraController != null && isFragmentShown(cameraController) && volumeKeyEnabled) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Back reaches onBackPressed only while capture is allowed. Volume up, volume
                    // down and the camera key start a countdown under the same rule, and then turn
                    // key capture off until dispatchKeyEvent turns it back on.
                    if (cameraController.canCapture) {
                        this.onBackPressed();
                    }
                    break;

                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (cameraController.canCapture) {
                        PrefsHelper.getInstance(this);
                        if (PrefsHelper.isCameraCountCapture()) {
                            PrefsHelper.getInstance(this);
                            setBottomBarVisible(!PrefsHelper.isCameraCountCapture());
                        }
                        toolPanel.collapse();
                        cameraController.startCountdown();
                    }
                    volumeKeyEnabled = false;
                    break;

                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (cameraController.canCapture) {
                        PrefsHelper.getInstance(this);
                        if (PrefsHelper.isCameraCountCapture()) {
                            PrefsHelper.getInstance(this);
                            setBottomBarVisible(!PrefsHelper.isCameraCountCapture());
                        }
                        toolPanel.collapse();
                        cameraController.startCountdown();
                    }
                    volumeKeyEnabled = false;
                    break;

                case KeyEvent.KEYCODE_CAMERA:
                    if (cameraController.canCapture) {
                        PrefsHelper.getInstance(this);
                        if (PrefsHelper.isCameraCountCapture()) {
                            PrefsHelper.getInstance(this);
                            setBottomBarVisible(!PrefsHelper.isCameraCountCapture());
                        }
                        toolPanel.collapse();
                        cameraController.startCountdown();
                    }
                    volumeKeyEnabled = false;
                    break;

                default:
                    break;
            }
        }

        return handled;
    }

    /**
     * 隐藏拇指Bubble的Task
     */
    static final class HideBubbleTask implements Runnable {

        /**
         * As a static nested class, the task holds only the bubble view and no reference to the
         * activity.
         */
        private View targetView;

        HideBubbleTask(View targetView) {
            this.targetView = targetView;
        }

        @Override
        public final void run() {
            targetView.setVisibility(View.GONE);
        }
    }

    /**
     * Started once from loadData on a thread of its own. It may delete unused sticker folders, and
     * it checks local stickers against the server when at least 30 minutes have passed since the
     * last refresh.
     */
    public final class CacheCleanThread extends Thread {

        @Override
        public final void run() {
            long now = System.currentTimeMillis();
            // Each use record maps a sticker id to its last use time as text. It is read before
            // the try block.
            HashMap<String, String> records = StickerStorage.loadUseRecord();
            try {
                PrefsHelper.getInstance(MainActivity.this);
                // With sticker saving off, folders last used more than 14 days ago (1,209,600,000
                // ms) are deleted. Long.decode accepts decimal, hex and octal text; a value it
                // cannot parse ends the whole pass through the outer catch.
                if (!PrefsHelper.isStickerSaveEnabled()) {
                    Iterator<Map.Entry<String, String>> it = records.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> entry = it.next();
                        long duration = now - Long.decode(entry.getValue());
                        if (duration > 14 * 24 * 3600 * 1000) {
                            StickerStorage.deleteRecursively(new File(StickerStorage.getStickerFolder(entry.getKey())));
                        }
                    }
                }
                PrefsHelper.getInstance(MainActivity.this);
                // The gap is 30 * 60 * 1000 = 1,800,000 ms, measured from the refresh time stored
                // below.
                if ((now - PrefsHelper.getLastValidSticker()) > 30 * 60 * 1000) {    // 每30分钟执行一次刷新
                    List<DynamicStickerInfo.Sticker> localStickers = StickerStorage.loadStickers();
                    String ids = null;
                    for (int i = 0; i < localStickers.size(); i++) {  // 拼接成网络请求字符串
                        // Local ids are joined with commas, so ids a, b and c become "a,b,c". With
                        // no local stickers, ids stays null and no request is sent.
                        if (ids == null) {
                            ids = localStickers.get(i).getStickerId();
                        } else {
                            ids = ids + "," + localStickers.get(i).getStickerId();
                        }
                    }

                    PrefsHelper.getInstance(MainActivity.this);
                    long refreshTime = System.currentTimeMillis();
                    // The refresh time is stored before the request is sent, so a failed or
                    // ignored request still waits 30 minutes before the next try.
                    PrefsHelper.putValue(PreferenceKeys.lastValidStickerKey, Long.valueOf(refreshTime));
                    if (ids != null) {
                        String url = ApiHelper.BASE_URL + "moe/refreshDynamicSticker.php";
                        String ts = IdGenerator.generate();
                        Map<String, String> params = new HashMap<>();
                        params.put("appId", ApiHelper.signPrefix);
                        // The sign is the MD5 of signPrefix, ts and signSuffix joined together,
                        // and ts is also sent as its own parameter.
                        params.put("sign", Md5Util.md5(ApiHelper.signPrefix + ts + ApiHelper.signSuffix));
                        params.put("ts", ts);
                        params.put("stickerIds", ids);
                        ApiHelper.addCommonParams(params);
                        ApiHelper.post(url, params, new ResultCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                String json = (String) result;
                                DynamicStickerInfo resultInfo = null;
                                try {
                                    resultInfo = JsonUtils.fromJson(json, DynamicStickerInfo.class);
                                } catch (Exception e) {
                                    // ignore
                                }
                                // If parsing fails, resultInfo stays null and the check is
                                // skipped. Otherwise every sticker in the response is checked
                                // against local data by its id.
                                if (resultInfo != null) {
                                    List<DynamicStickerInfo.Sticker> newStickers = resultInfo.getData();
                                    for (int index = 0; index < newStickers.size(); index++) {
                                        DynamicStickerInfo.Sticker cur = newStickers.get(index);
                                        // 获取本地贴纸文件的MD5值
                                        String imageMd5 = StickerStorage.getPngFileName(cur.getStickerId());
                                        String fileMd5 = StickerStorage.getZipFileName(cur.getStickerId());
                                        String jsonMd5 = StickerStorage.getJsonFileName(cur.getStickerId());
                                        // 比较MD5值,如果不同或已失效则删除本地贴纸目录
                                        if (!cur.getImageMd5().equals(imageMd5) || !cur.getJsonMd5().equals(jsonMd5) || !cur.getMd5().equals(fileMd5) || "0".equals(cur.getIsValid())) {
                                            StickerStorage.deleteRecursively(new File(StickerStorage.getStickerFolder(cur.getStickerId())));
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Exception exception) {
                                // ignore
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }

    }

}
