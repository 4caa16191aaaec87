/*
 * Runs a photo editing screen around a BeautyEditFragment editor, which is built from the
 * "photoPath" intent extra, with three tab buttons that switch between a filter list, a beauty
 * list and a beauty style panel. One intensity SeekBar is shared by filter and beauty editing, and
 * seekMode decides where its progress goes. Filter progress becomes LUT and blend intensities that
 * are queued on the editor's GL thread. Beauty progress goes to the editor's applyBeautyValue.
 * Swipes from CameraControlView step through the filter list with wraparound. Save installs a
 * callback on the renderer and requests a render. The editor's saved listener opens a share
 * preview. Fragments are looked up by class-name tag before they are created, so restored
 * instances are reused and given fresh listeners.
 */
package com.belribex.moe.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import android.support.v4.app.FragmentManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.umeng.socialize.UMShareAPI;
import com.belribex.entity.FilterData;
import com.belribex.entity.FilterInfo;
import com.belribex.moe.BaseActivity;
import com.belribex.moe.BeautyEditFragment;
import com.belribex.moe.BeautyListFragment;
import com.belribex.moe.BeautyStyleFragment;
import com.belribex.moe.ConfirmDialogFragment;
import com.belribex.moe.DensityUtil;
import com.belribex.moe.DrawableBuilder;
import com.belribex.moe.Analytics;
import com.belribex.moe.EventReporter;
import com.belribex.moe.FilterListFragment;
import com.belribex.moe.FilterLoader;
import com.belribex.moe.IntensityTask;
import com.belribex.moe.PlaceholderHelper;
import com.belribex.moe.PrefsHelper;
import com.belribex.moe.R;
import com.belribex.moe.SaveBitmapCallback;
import com.belribex.moe.SeekBarProgressPopup;
import com.belribex.moe.SharePreviewFragment;
import com.belribex.moe.StImageFilter;
import com.belribex.moe.entity.BeautyInfo;
import com.belribex.moe.entity.CommConfig;
import com.belribex.moe.widget.CameraControlView;
import com.belribex.moe.widget.StartPointSeekBar;
import com.belribex.st.AdvancedBeautyParams;

/**
 * The click listener handles the back and save buttons. The CameraControlListener side receives
 * swipe, tap and press gestures from the preview area.
 */
public class CutpasteActivity extends BaseActivity implements View.OnClickListener, CameraControlView.CameraControlListener {

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while an instance is alive.
     */
    public static CutpasteActivity instance = null;

    /**
     * Read from the launching intent in loadData. When it is null, no editor fragment is created
     * and none of the editor listeners are installed.
     */
    private String photoPath;

    private ImageView backButton;

    private ImageView saveButton;

    /**
     * Each icon gets a state selector in setTabIcon, and selectTab switches the highlighted
     * drawable by toggling setSelected.
     */
    private ImageView filterTabIcon;
    private ImageView beautyTabIcon;
    private ImageView makeupTabIcon;
    private ImageView fourthTabIcon;

    private TextView filterTabText;
    private TextView beautyTabText;
    private TextView makeupTabText;
    private TextView fourthTabText;

    /**
     * Marker icons under the tabs. showPanelFor keeps at most one of them visible.
     */
    private ImageView filterPanelIcon;
    private ImageView beautyPanelIcon;
    private ImageView makeupPanelIcon;
    private ImageView fourthPanelIcon;

    /**
     * Each of these three buttons calls showPanelFor, selectTab and selectMode with index 1, 2 or
     * 3 respectively.
     */
    private View filterTabButton;
    private View beautyTabButton;
    private View makeupTabButton;

    /**
     * Shared by filter and beauty editing. In filter mode its progress is divided by 100, so
     * values outside 0..100 would fail the range check in the change listener.
     */
    SeekBar intensitySeekBar;
    /**
     * Used instead of intensitySeekBar for beauty items whose BeautyInfo is two-way. The bubble
     * placement code maps its value from -100..100 onto 0..100.
     */
    private StartPointSeekBar startPointSeekBar;
    private RelativeLayout bubbleContainer;
    /**
     * Floating label over startPointSeekBar that shows the current value. A HideViewTask posted
     * through handler makes it GONE again.
     */
    private RelativeLayout valueBubble;
    private TextView valueText;
    /**
     * Shown while the user drags intensitySeekBar and hidden on release. It is updated on every
     * progress change, including changes made by setProgress.
     */
    private SeekBarProgressPopup progressPopup;

    /**
     * Press-and-hold control visible only in beauty and style modes. While it is held, the
     * editor's beauty switch is turned on.
     */
    private ImageView compareButton;

    /**
     * Hidden in loadData when the marketing URL is an empty string; the button still gets its
     * click listener.
     */
    private FrameLayout marketingContainer;
    private View marketingButton;

    /**
     * True for one-way beauty items and false for two-way ones. onEditableChanged uses it to pick
     * which slider to show.
     */
    private boolean useIntensitySlider = true;

    /**
     * 当前是否设置了滤镜强度
     */
    private boolean filterApplied = false;

    /**
     * 滑动条模式
     */
    int seekMode = 0;
    /**
     * seekMode starts at 0, which matches neither constant, so the intensity listener ignores
     * progress until a filter or beauty path sets a mode.
     */
    private static final int SEEK_MODE_FILTER = 1;
    private static final int SEEK_MODE_BEAUTY = 2;

    /**
     * 当前美肤类型
     */
    private int beautyType = -1;

    /**
     * 当前选中的标签
     */
    private int selectedTab = -1;

    /**
     * 当前显示的面板
     */
    private int selectedMode = -1;

    /**
     * Both are created hidden at the end of loadData, so later tab switches only toggle their
     * visibility.
     */
    private BeautyListFragment beautyFragment;
    private BeautyStyleFragment beautyParamsFragment;
    //图片预览
    private SharePreviewFragment previewFragment;
    /**
     * Central editing object. All slider, filter and style changes are written into its fields or
     * its renderer, and most callbacks skip their work when it is null.
     */
    BeautyEditFragment filterEditor;

    //当前选中的滤镜位置
    private int filterIndex = 0;
    /**
     * True while the list position is 0, the unfiltered original. While it is true,
     * onScrollFinished keeps the intensity bar hidden.
     */
    private boolean noFilterSelected = true;

    //是否显示滤镜强度滑动条
    private boolean seekBarUsed = false;
    //是否不显示美肤提示
    boolean skipBeautyHint = true;
    //是否已修改美肤值
    boolean beautyAdjusted = false;
    //是否已修改美妆值
    boolean paramsChanged = false;

    //FilterListFragment滤镜列表视图
    FilterListFragment filterFragment;
    //滤镜预览视图控制
    private CameraControlView cameraControl;
    //水平方向滑动滤镜名提示
    TextView filterNameText;
    //当前滤镜Info
    private FilterInfo currentFilterInfo;
    //当前滤镜数据
    private FilterData currentFilterData;

    //美肤提示
    TextView beautyHintText;
    //向右滑动滤镜名动画
    private AnimationSet slideRightNameAnim;
    //向左滑动滤镜名动画
    private AnimationSet slideLeftNameAnim;
    //美肤提示动画
    Animation beautyHintAnim;
    //返回确认提示框
    ConfirmDialogFragment exitDialog;
    //确认提示框监听
    ConfirmDialogFragment.ConfirmListener exitListener;

    /**
     * Posts the delayed HideViewTask for the value bubble. onDestroy clears it and sets it to
     * null.
     */
    private Handler handler = new Handler();
    /**
     * Last posted hide task, kept so the next slider change can cancel it before posting a new
     * one.
     */
    private HideViewTask hideTask;

    /**
     * Launches the editor for a result with request code 300 and replaces the default transition
     * with the given enter and exit animations.
     */
    public static void start(Activity context, String photoPath) {
        Intent intent = new Intent(context, CutpasteActivity.class);
        intent.putExtra("photoPath", photoPath);
        context.startActivityForResult(intent, 300);
        context.overridePendingTransition(R.anim.a1, R.anim.a9);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before initViews looks up views, and initViews must run
        // before loadData, which attaches listeners to those views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a2);
        instance = this;
        initViews();
        loadData();
        // While this slide runs, its listener sets canShowHint to false, so the swipe handlers
        // ignore new swipes until it ends.
        Animation slideRight = AnimationUtils.loadAnimation(this, R.anim.v);
        slideRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                canShowHint = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                canShowHint = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        Animation slideRightFade = AnimationUtils.loadAnimation(this, R.anim.m);
        // Passing false lets each child keep its own interpolator. The set's end listener hides
        // the name label once both the slide and the fade finish.
        slideRightNameAnim = new AnimationSet(false);
        slideRightNameAnim.addAnimation(slideRight);
        slideRightNameAnim.addAnimation(slideRightFade);
        slideRightNameAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                filterNameText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Mirror of the right-swipe setup: the slide blocks swipes while it runs, and the set
        // hides the label when done.
        Animation slideLeft = AnimationUtils.loadAnimation(this, R.anim.ah);
        slideLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                canShowHint = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                canShowHint = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        Animation slideLeftFade = AnimationUtils.loadAnimation(this, R.anim.l);
        slideLeftNameAnim = new AnimationSet(false);
        slideLeftNameAnim.addAnimation(slideLeft);
        slideLeftNameAnim.addAnimation(slideLeftFade);
        slideLeftNameAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                filterNameText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Callers set the repeat count to 2 before starting it, so the hint plays three times. It
        // is then made GONE at the end.
        beautyHintAnim = AnimationUtils.loadAnimation(this, R.anim.y);
        beautyHintAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                beautyHintText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                beautyHintText.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    protected final void initViews() {
        // Each tab icon gets a selector with the selected drawable first and the normal drawable
        // second.
        filterTabIcon = findViewById(R.id.i3);
        beautyTabIcon = findViewById(R.id.hy);
        makeupTabIcon = findViewById(R.id.ic);
        fourthTabIcon = findViewById(R.id.i8);
        setTabIcon(filterTabIcon, R.drawable.em, R.drawable.en);
        setTabIcon(beautyTabIcon, R.drawable.ej, R.drawable.ek);
        setTabIcon(makeupTabIcon, R.drawable.eq, R.drawable.er);
        setTabIcon(fourthTabIcon, R.drawable.eo, R.drawable.ep);
        marketingContainer = findViewById(R.id.i7);
        filterTabButton = findViewById(R.id.i4);
        beautyTabButton = findViewById(R.id.hz);
        makeupTabButton = findViewById(R.id.id);
        marketingButton = findViewById(R.id.i9);
        filterTabText = findViewById(R.id.i6);
        beautyTabText = findViewById(R.id.i1);
        makeupTabText = findViewById(R.id.id_tab_text_makeup);
        fourthTabText = findViewById(R.id.ia);
        filterPanelIcon = findViewById(R.id.i5);
        beautyPanelIcon = findViewById(R.id.i0);
        makeupPanelIcon = findViewById(R.id.ie);
        fourthPanelIcon = findViewById(R.id.i_);
        backButton = findViewById(R.id.dl);
        backButton.setOnClickListener(this);
        saveButton = findViewById(R.id.dm);
        saveButton.setOnClickListener(this);
        intensitySeekBar = findViewById(R.id.gw);
        // The popup is created once here and reused by every intensity listener that selectTab
        // installs.
        progressPopup = new SeekBarProgressPopup();
        // Both sliders and the bubble start hidden. Only filter or beauty callbacks make them
        // visible.
        intensitySeekBar.setVisibility(View.INVISIBLE);
        startPointSeekBar = findViewById(R.id.gx);
        valueBubble = findViewById(R.id.g8);
        bubbleContainer = findViewById(R.id.g7);
        valueText = findViewById(R.id.jr);
        startPointSeekBar.setVisibility(View.INVISIBLE);
        valueBubble.setVisibility(View.GONE);
        cameraControl = findViewById(R.id.k5);
        filterNameText = findViewById(R.id.j8);
        // Swipe, tap and press gestures on the preview come back to this activity through the
        // listener methods below.
        cameraControl.setListener(this);
        compareButton = findViewById(R.id.am);
        DrawableBuilder.selector()
                .normal(this, R.drawable.de)
                .selected(this, R.drawable.dd)
                .applyTo(compareButton);
        beautyHintText = findViewById(R.id.fl);
        // After recreation the FragmentManager restores fragments, but their listener fields are
        // plain fields. Each found fragment therefore gets its listener reattached here.
        FragmentManager fragmentHost = getSupportFragmentManager();
        filterFragment = (FilterListFragment) fragmentHost.findFragmentByTag(FilterListFragment.class.getName());
        if (filterFragment != null) {
            setupFilterListener();
        }
        beautyFragment = (BeautyListFragment) fragmentHost.findFragmentByTag(BeautyListFragment.class.getName());
        if (beautyFragment != null) {
            setupBeautyListener();
        }
        filterEditor = (BeautyEditFragment) fragmentHost.findFragmentByTag(BeautyEditFragment.class.getName());
        exitDialog = (ConfirmDialogFragment) fragmentHost.findFragmentByTag(ConfirmDialogFragment.class.getName());
        if (exitDialog != null) {
            // A restored dialog would otherwise have no listener, and its buttons would do
            // nothing.
            exitDialog.listener = createExitListener();
        }
        previewFragment = (SharePreviewFragment) fragmentHost.findFragmentByTag(SharePreviewFragment.class.getName());
        if (previewFragment != null) {
            // A restored preview is hidden again through showPreview's hide path, which uses the
            // exit animations.
            showPreview(null, false);
        }
    }

    @Override
    public void onClick(View v) {
        // The back button goes through onBackPressed so it follows the same preview and dialog
        // rules as the system back key.
        switch (v.getId()) {
            case R.id.dl:
                onBackPressed();
                break;

            case R.id.dm:
                // Failures from the analytics call are swallowed so that they cannot stop the save
                // below.
                try {
                    Analytics.reportEvent(this, "pic_editor_2");
                } catch (Exception e) {
                }
                // getInstance is called before the static isWaterMarkEnabled query. The event
                // records whether the watermark setting is on or off.
                PrefsHelper.getInstance(this);
                if (PrefsHelper.isWaterMarkEnabled()) {
                    EventReporter.reportEvent(this, "album_pic_editor_saved_16", "开启");
                } else {
                    EventReporter.reportEvent(this, "album_pic_editor_saved_16", "关闭");
                }
                // 设置保存回调并触发一次渲染
                if (filterEditor.renderer != null) {
                    // The callback is placed on the inner renderer, and then a render is requested
                    // on the GL thread. Nothing is saved when the editor's renderer is null. The
                    // editor's savedListener, set in loadData, opens the preview with the saved
                    // path.
                    filterEditor.renderer.renderer.pendingCallback = new SaveBitmapCallback(filterEditor);
                    filterEditor.renderer.glThread.requestRender();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While the preview is on screen, back is handled by showFragment on it and the activity
        // stays open.
        if (previewFragment != null && isFragmentShown(previewFragment)) {
            showFragment(previewFragment);
            return;
        }
        String tag = ConfirmDialogFragment.class.getName();
        FragmentManager fragmentHost = getSupportFragmentManager();
        // Looking the dialog up by tag reuses one that is already present instead of creating a
        // second one.
        exitDialog = (ConfirmDialogFragment) fragmentHost.findFragmentByTag(tag);
        if (exitDialog == null) {
            exitDialog = ConfirmDialogFragment.newInstance(getResources().getString(R.string.c3),
                    getResources().getString(R.string.c2), getResources().getString(R.string.c1));
        }
        // The listener is replaced on every back press, so it refers to the current exitDialog
        // field.
        exitDialog.listener = createExitListener();
        // Repeated back presses while the dialog is open do not stack another copy.
        if (!exitDialog.isAdded()) {
            exitDialog.show(getSupportFragmentManager(), tag);
        }
    }

    @Override
    protected final void loadData() {
        photoPath = getIntent().getStringExtra("photoPath");
        if (photoPath != null) {
            String tag = BeautyEditFragment.class.getName();
            // A restored editor found by tag is reused. A new one is added visible in the content
            // container.
            filterEditor = (BeautyEditFragment) findFragmentByTag(tag);
            if (filterEditor == null) {
                filterEditor = BeautyEditFragment.newInstance(photoPath);
                addFragment(filterEditor, R.id.d3, 0, 0, tag, true);
            }
            // The bar is moved only while the filter list is shown. seekMode is set first, so the
            // change listener sends this progress back to the filter intensity.
            filterEditor.progressListener = new BeautyEditFragment.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    if (isFragmentShown(CutpasteActivity.this.filterFragment)) {
                        seekMode = CutpasteActivity.SEEK_MODE_FILTER;
                        intensitySeekBar.setProgress(progress);
                    }
                }
            };
            filterEditor.faceDetectListener = new BeautyEditFragment.FaceDetectListener() {
                @Override
                public void onFaceDetected(boolean hasFace) {
                    // skipBeautyHint follows the editor's face detection. While a face is found,
                    // the no-face hint is suppressed.
                    if (skipBeautyHint != hasFace) {
                        skipBeautyHint = hasFace;
                    }
                }
            };
            // The saved file path is passed to showPreview with show set to true, which loads it
            // into the preview image.
            filterEditor.savedListener = new BeautyEditFragment.SavedListener() {
                @Override
                public void onSaved(final String filePath) {
                    showPreview(filePath, true);
                }
            };
            // A reset in the editor clears the beauty-adjusted flag. Later non-zero slider values
            // set it again.
            filterEditor.resetListener = new BeautyEditFragment.ResetListener() {
                @Override
                public void onReset() {
                    beautyAdjusted = false;
                }
            };
        }

        // Creates the beauty list and style fragments hidden up front, so setBeautyVisible and
        // setParamsVisible later find them and only switch visibility.
        showBeautyFragment(false);
        showParamsFragment(false);
        // Starts on the filter tab. selectMode(1) first runs showFilterFragment(false), which adds
        // the list hidden and wires its listener. It then runs showFilterFragment(true), which
        // shows the list and calls notifyCurrentFilter.
        showPanelFor(filterTabIcon);
        selectTab(1);
        selectMode(1);
        // Every tab click runs the same three steps. selectTab and selectMode return early when
        // the index is unchanged, so tapping the current tab keeps the slider state.
        filterTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanelFor(filterTabIcon);
                selectTab(1);
                selectMode(1);
            }
        });
        beautyTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanelFor(beautyTabIcon);
                selectTab(2);
                selectMode(2);
            }
        });
        makeupTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanelFor(makeupTabIcon);
                selectTab(3);
                selectMode(3);
            }
        });

        // The container is removed from layout only when the configured URL is exactly the empty
        // string.
        if (("").equals(CommConfig.sAppMarketingUrl)) {
            marketingContainer.setVisibility(View.GONE);
        }
        marketingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebActivity.start(CutpasteActivity.this, CommConfig.sAppMarketingUrl);
            }
        });

        // Holding the button turns the editor's beauty switch on, and releasing it turns the
        // switch off.
        compareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        compareButton.setSelected(true);
                        if (filterEditor != null) {
                            filterEditor.setBeautyEnabled(true);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        compareButton.setSelected(false);
                        if (filterEditor != null) {
                            filterEditor.setBeautyEnabled(false);
                        }
                        break;
                    // Other actions, including a cancelled gesture, leave the selected state and
                    // the editor switch as they are.
                    default:
                        break;
                }
                // Returning false leaves the touch event unconsumed, so the view's own touch
                // handling still runs.
                return false;
            }
        });
    }

    /**
     * The arguments are in the order selected then normal, but the builder is fed normal first.
     */
    private void setTabIcon(ImageView imageView, int selectedRes, int normalRes) {
        imageView.setImageDrawable(DrawableBuilder.selector()
                .normal(this, normalRes)
                .selected(this, selectedRes)
                .build());
    }

    /**
     * selectedTab starts at -1, so the first call always passes this check. That first pass is
     * also what installs both slider listeners.
     */
    private void selectTab(int tabIndex) {
        if (selectedTab != tabIndex) {
            selectedTab = tabIndex;
            filterTabIcon.setSelected(false);
            beautyTabIcon.setSelected(false);
            makeupTabIcon.setSelected(false);
            fourthTabIcon.setSelected(false);
            filterTabText.setTextColor(getResources().getColor(R.color.as));
            beautyTabText.setTextColor(getResources().getColor(R.color.as));
            makeupTabText.setTextColor(getResources().getColor(R.color.as));
            fourthTabText.setTextColor(getResources().getColor(R.color.as));
            // Every icon is unselected and every label reset above, so exactly one tab is
            // highlighted for indices 1 to 4 and none for other values.
            switch (selectedTab) {
                case 1:
                    filterTabIcon.setSelected(true);
                    filterTabText.setTextColor(getResources().getColor(R.color.at));
                    break;
                case 2:
                    beautyTabIcon.setSelected(true);
                    beautyTabText.setTextColor(getResources().getColor(R.color.at));
                    break;
                case 3:
                    makeupTabIcon.setSelected(true);
                    makeupTabText.setTextColor(getResources().getColor(R.color.at));
                    break;
                case 4:
                    fourthTabIcon.setSelected(true);
                    fourthTabText.setTextColor(getResources().getColor(R.color.at));
                    break;
                default:
                    break;
            }

            // Both slider listeners are replaced on each tab change. They read seekMode,
            // beautyType and the editor when a callback fires, not when they are installed.
            intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    progressPopup.updatePopup(seekBar, progress);
                    switch (seekMode) {
                        // Filter mode turns progress into an intensity and pushes it to the
                        // renderer. If the editor has no filter data, only filterApplied is
                        // updated.
                        case SEEK_MODE_FILTER:
                            if (CutpasteActivity.this.filterEditor != null) {
                                BeautyEditFragment editor = CutpasteActivity.this.filterEditor;
                                // Example: progress 75 gives 0.75. The value is written only to
                                // the layers the filter actually has, a LUT image, a blend image,
                                // or both.
                                float intensity = progress / 100.0f;
                                if (editor.filterData != null) {
                                    if (editor.filterData.getLutImage() != null) {
                                        editor.filterData.setLutIntensity(intensity);
                                    }
                                    if (editor.filterData.getBlendImage() != null) {
                                        editor.filterData.setBlendIntensity(intensity);
                                    }
                                    StImageFilter filterRenderer = editor.renderer;
                                    float lutIntensity = editor.filterData.getLutIntensity();
                                    float blendIntensity = editor.filterData.getBlendIntensity();
                                    // Both stored intensities are checked, including one that was
                                    // not just written. A filter without a LUT keeps whatever LUT
                                    // value it already had.
                                    if (lutIntensity < 0.0f || lutIntensity > 1.0f || blendIntensity < 0.0f || blendIntensity > 1.0f) {
                                        throw new IllegalArgumentException("intensity should be >-= 0.0 && <= 1.0");
                                    }
                                    try {
                                        // The intensity change is queued as a task on the GL
                                        // thread rather than applied from the UI thread. A render
                                        // is then requested so the new frame uses it.
                                        filterRenderer.glThread.queueEvent(new IntensityTask(filterRenderer, lutIntensity, blendIntensity));
                                    } catch (Exception e) {
                                        throw e;
                                    }
                                    filterRenderer.glThread.requestRender();
                                    // Stores progress per filter path. onFilterSelected reads this
                                    // map so that a filter selected again comes back at the level
                                    // the user last set.
                                    editor.paramMap.put(editor.filterInfo.getFilterPath(), Integer.valueOf(progress));
                                }
                                // Progress 0 marks no filter strength in effect. Any other value
                                // marks it applied.
                                if (progress == 0) {
                                    CutpasteActivity.this.filterApplied = false;
                                    return;
                                } else {
                                    CutpasteActivity.this.filterApplied = true;
                                    return;
                                }
                            }
                            return;
                        // Beauty mode sends the raw progress, the style fragment and the current
                        // beautyType to the editor. A value of 0 leaves beautyAdjusted as it was
                        // rather than clearing it.
                        case SEEK_MODE_BEAUTY:
                            if (CutpasteActivity.this.filterEditor != null) {
                                CutpasteActivity.this.filterEditor.applyBeautyValue(CutpasteActivity.this.beautyParamsFragment, CutpasteActivity.this.beautyType, progress);
                                if (progress != 0) {
                                    CutpasteActivity.this.beautyAdjusted = true;
                                    return;
                                }
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    progressPopup.showPopup(seekBar);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    progressPopup.hidePopup();
                }
            });

            // Two-way beauty slider. It applies the value like beauty mode does, then positions
            // and shows the value bubble.
            startPointSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(float progress) {
                    if (CutpasteActivity.this.filterEditor != null) {
                        CutpasteActivity.this.filterEditor.applyBeautyValue(CutpasteActivity.this.beautyParamsFragment, CutpasteActivity.this.beautyType, (int) progress);
                        if (((int) progress) != 0) {
                            CutpasteActivity.this.beautyAdjusted = true;
                        }
                    }
                    // 显示数值气泡，1.5 秒后隐藏
                    int value = (int) progress;
                    // The bubble is shown on every change, whether or not the editor exists.
                    valueBubble.setVisibility(View.VISIBLE);
                    // The usable width is the screen width less 36dp. The bubble's center is
                    // placed along it with a 60dp icon width taken into account.
                    int maxWidth = (screenWidth - DensityUtil.dpToPx(CutpasteActivity.this, 36.0f));
                    int iconWidth = DensityUtil.dpToPx(CutpasteActivity.this, 60.0f);
                    String valueString = String.valueOf(value);
                    valueText.setText(valueString);
                    // Maps -100..100 to 0..100 using integer division. For example, value 40 gives
                    // x = 70 and p = 0.7, and value -100 gives 0, which the clamp below raises to
                    // 0.1.
                    int x = (value + 100) / 2;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                            valueBubble.getLayoutParams();
                    float p = x / 100.0f;
                    // Clamping p to 0.1..0.88 keeps the bubble from being placed past either end
                    // of the bar.
                    if (p < 0.1) {
                        p = 0.1f;
                    }
                    if (p > 0.88f) {
                        p = 0.88f;
                    }
                    // Example: p = 0.5 puts the bubble's left edge at half the usable width minus
                    // 30dp worth of pixels, which centers it.
                    layoutParams.leftMargin = (int) (p * maxWidth - iconWidth / 2);
                    // The earlier hide task is cancelled before it is replaced, so the bubble
                    // stays while the slider keeps moving.
                    handler.removeCallbacks(hideTask);
                    hideTask = new HideViewTask(valueBubble);
                    valueBubble.setLayoutParams(layoutParams);
                    // The bubble is hidden 1.5 seconds after the last change, because each change
                    // cancels the previous task above.
                    handler.postDelayed(hideTask, 1500);
                }
            });
        }
    }

    /**
     * All four markers are hidden first. Then only the one whose tab icon id matches the given
     * view is shown, so an unknown view leaves all four hidden.
     */
    private void showPanelFor(View view) {
        filterPanelIcon.setVisibility(View.GONE);
        beautyPanelIcon.setVisibility(View.GONE);
        makeupPanelIcon.setVisibility(View.GONE);
        fourthPanelIcon.setVisibility(View.GONE);
        switch (view.getId()) {
            case R.id.hy:
                beautyPanelIcon.setVisibility(View.VISIBLE);
                break;
            case R.id.i3:
                filterPanelIcon.setVisibility(View.VISIBLE);
                break;
            case R.id.i8:
                fourthPanelIcon.setVisibility(View.VISIBLE);
                break;
            case R.id.ic:
                makeupPanelIcon.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void selectMode(int tabIndex) {
        // selectedMode starts at -1, so the initial selectMode(1) always runs.
        if (selectedMode != tabIndex) {
            selectedMode = tabIndex;
            // Sliders, bubble, compare button and all three panels are hidden before one panel is
            // shown, so no state from the previous tab leaks into the new one.
            intensitySeekBar.setVisibility(View.INVISIBLE);
            startPointSeekBar.setVisibility(View.INVISIBLE);
            valueBubble.setVisibility(View.INVISIBLE);
            compareButton.setVisibility(View.INVISIBLE);
            showFilterFragment(false);
            setBeautyVisible(false);
            setParamsVisible(false);
            switch (selectedMode) {
                // The filter tab shows no slider here. onScrollFinished and onFilterRestored
                // decide whether the intensity bar appears.
                case 1:
                    showFilterFragment(true);
                    break;
                case 2:
                    // The compare button is offered only on the beauty and style tabs.
                    compareButton.setVisibility(View.VISIBLE);
                    setBeautyVisible(true);
                    break;
                case 3:
                    compareButton.setVisibility(View.VISIBLE);
                    setParamsVisible(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles three cases. On first use it finds or adds the preview fragment without switching
     * it. Afterwards it shows it with the enter animations or hides it with the exit animations. A
     * non-null path then loads that file into the preview image.
     */
    public final void showPreview(String filePath, boolean show) {
        // On this path the show argument is not consulted. A fragment found by tag is left as it
        // is, and a new one is added with the enter animations.
        if (previewFragment == null) {
            String tag = SharePreviewFragment.class.getName();
            previewFragment = (SharePreviewFragment) findFragmentByTag(tag);
            if (previewFragment == null) {
                previewFragment = new SharePreviewFragment();
                addFragment(previewFragment, R.id.d5, R.anim.a1, R.anim.a2, tag, true);
            }
        } else if (show) {
            switchFragment(previewFragment, R.anim.a1, R.anim.a2, show);
        } else {
            switchFragment(previewFragment, R.anim.a3, R.anim.a4, show);
        }
        if (filePath != null) {
            previewFragment.imagePath = filePath;
            // The saved image is loaded through Fresco from a file URI and decoded down to about
            // 200dp square, which keeps memory low for the thumbnail.
            ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + previewFragment.imagePath));
            requestBuilder.setResizeOptions(new ResizeOptions(
                    DensityUtil.dpToPx(previewFragment.getContext(), 200.0f),
                    DensityUtil.dpToPx(previewFragment.getContext(), 200.0f)));
            ImageRequest request = requestBuilder.build();
            // The fragment's controller listener is attached to report load results.
            AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setImageRequest(request);
            builder.setControllerListener(previewFragment.imageListener);
            AbstractDraweeControllerBuilder oldControllerBuilder = builder
                    .setOldController(previewFragment.previewImage.getController());
            // Passing the old controller lets Fresco reuse it. The retain flag keeps the last
            // image on screen if this load fails.
            oldControllerBuilder.setRetainImageOnFailure(true);
            DraweeController controller = oldControllerBuilder.build();
            previewFragment.previewImage.setController(controller);
            // A placeholder is drawn while the image view has no drawable, and cleared once one is
            // present.
            if (previewFragment.imageView.getDrawable() == null) {
                PlaceholderHelper.setPlaceholder(previewFragment.imageView, R.drawable.aq);
            } else {
                PlaceholderHelper.clearPlaceholder(previewFragment.imageView);
            }
        }
    }

    /**
     * Filter list counterpart of showPreview. The first call finds or adds the list and wires its
     * listener, and later calls only switch visibility.
     */
    private void showFilterFragment(boolean show) {
        if (filterFragment == null) {
            String tag = FilterListFragment.class.getName();
            filterFragment = (FilterListFragment) findFragmentByTag(tag);
            if (filterFragment == null) {
                filterFragment = FilterListFragment.newInstance(photoPath, false);
                // The show flag is passed to addFragment, so the first call from selectMode adds
                // the list hidden.
                addFragment(filterFragment, R.id.d7, 0, 0, tag, show);
            }
            setupFilterListener();
        } else if (show) {
            switchFragment(filterFragment, 0, 0, show);
            // Runs after the list is shown again, when the user returns to the filter tab.
            filterFragment.notifyCurrentFilter();
        } else {
            switchFragment(filterFragment, 0, 0, show);
            // Hiding the list resets seekBarUsed, so onScrollFinished keeps the bar hidden until
            // onFilterRestored turns it on again.
            seekBarUsed = false;
        }
    }

    /**
     * Filter list callbacks. They keep filterIndex, the selection flags and the intensity bar in
     * step with the list, and push the chosen filter into the editor.
     */
    private void setupFilterListener() {
        filterFragment.listener = new FilterListFragment.OnFilterSelectListener() {
            @Override
            public void onFilterSelected(FilterInfo filterInfo, int id) {
                // Position 0 is the unfiltered original. It hides the intensity bar while the list
                // is on screen.
                filterIndex = id;
                if (filterIndex != 0) {
                    noFilterSelected = false;
                    filterApplied = true;
                } else {
                    noFilterSelected = true;
                    if (isFragmentShown(filterFragment)) {
                        intensitySeekBar.setVisibility(View.INVISIBLE);
                    }
                }
                CutpasteActivity.this.currentFilterInfo = filterInfo;
                // The filter data is loaded once for the activity, to show the name in the swipe
                // label, and loaded again below for the editor.
                CutpasteActivity.this.currentFilterData = FilterLoader.loadFilterData(CutpasteActivity.this, filterInfo.getFilterPath());
                CutpasteActivity.this.filterNameText.setText(CutpasteActivity.this.currentFilterData.getName());

                if (!(CutpasteActivity.this.filterEditor == null || CutpasteActivity.this.currentFilterInfo == null)) {
                    BeautyEditFragment editor = CutpasteActivity.this.filterEditor;
                    FilterInfo currentFilter = CutpasteActivity.this.currentFilterInfo;
                    editor.filterInfo = currentFilter;
                    editor.filterData = FilterLoader.loadFilterData(editor.getContext(), currentFilter.getFilterPath());
                    // A LUT with intensity 0 takes the blend intensity, and a blend with intensity
                    // 0 takes the LUT intensity. A layer with a zero default therefore follows the
                    // other one.
                    if (editor.filterData.getLutImage() != null) {
                        if (editor.filterData.getLutIntensity() == 0.0f) {
                            editor.filterData.setLutIntensity(editor.filterData.getBlendIntensity());
                        }
                    }
                    if (!(editor.filterData.getBlendImage() == null || editor.filterData.getBlendIntensity() != 0.0f)) {
                        editor.filterData.setBlendIntensity(editor.filterData.getLutIntensity());
                    }
                    // The initial slider value comes from the LUT intensity when a LUT exists,
                    // otherwise from the blend intensity, otherwise 0. For example, a LUT
                    // intensity of 0.8 gives 80.
                    int filterIntensity = editor.filterData.getLutImage() != null ? (int) (editor.filterData.getLutIntensity() * 100.0f) : editor.filterData.getBlendImage() != null ? (int) (editor.filterData.getBlendIntensity() * 100.0f) : 0;
                    // A stored value from an earlier adjustment overrides the default. For
                    // example, a stored 45 sets both present layers to 0.45.
                    if (editor.paramMap.get(currentFilter.getFilterPath()) != null) {
                        filterIntensity = editor.paramMap.get(currentFilter.getFilterPath()).intValue();
                        if (editor.filterData.getLutImage() != null) {
                            editor.filterData.setLutIntensity(filterIntensity / 100.0f);
                        }
                        if (editor.filterData.getBlendImage() != null) {
                            editor.filterData.setBlendIntensity(filterIntensity / 100.0f);
                        }
                    }
                    // Goes through the editor's progress listener, so the bar moves only while the
                    // filter list is shown. Moving the bar re-enters the intensity listener in
                    // filter mode.
                    editor.progressListener.onProgress(filterIntensity);
                    // The filter data with its adjusted intensities is handed to the renderer. The
                    // second argument is null here.
                    editor.renderer.applyFilterData(editor.filterData, null);
                }
            }

            @Override
            public void onListCleared() {
                filterIndex = 0;
                noFilterSelected = true;
                filterApplied = false;
                if (isFragmentShown(filterFragment)) {
                    intensitySeekBar.setVisibility(View.INVISIBLE);
                }
                filterNameText.setText("原图");
                currentFilterData = null;
                currentFilterInfo = null;
                if (filterEditor != null) {
                    filterEditor.overlayBitmap = null;
                    filterEditor.filterData = null;
                    filterEditor.renderer.applyFilterData(null, null);
                }
            }

            @Override
            public void onScrollFinished() {
                if (isFragmentShown(filterFragment)) {
                    if (noFilterSelected || !seekBarUsed) {
                        intensitySeekBar.setVisibility(View.INVISIBLE);
                        startPointSeekBar.setVisibility(View.INVISIBLE);
                        valueBubble.setVisibility(View.INVISIBLE);
                        return;
                    }
                    seekMode = SEEK_MODE_FILTER;
                    intensitySeekBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFilterRestored() {
                if (isFragmentShown(filterFragment)) {
                    if (intensitySeekBar.getVisibility() == View.INVISIBLE) {
                        seekMode = SEEK_MODE_FILTER;
                        intensitySeekBar.setVisibility(View.VISIBLE);
                        seekBarUsed = true;
                    } else {
                        intensitySeekBar.setVisibility(View.INVISIBLE);
                        startPointSeekBar.setVisibility(View.INVISIBLE);
                        valueBubble.setVisibility(View.INVISIBLE);
                        seekBarUsed = false;
                    }
                }
            }
        };
    }

    /**
     * Always looks the fragment up by tag first, and reattaches the listener whether the fragment
     * was found or created.
     */
    private void showBeautyFragment(boolean show) {
        String tag = BeautyListFragment.class.getName();
        beautyFragment = (BeautyListFragment) findFragmentByTag(tag);
        if (beautyFragment == null) {
            beautyFragment = BeautyListFragment.newInstance();
            addFragment(beautyFragment, R.id.cz, 0, 0, tag, show);
        }
        setupBeautyListener();
    }

    /**
     * A missing fragment is created with the requested visibility. An existing one is switched.
     */
    private void setBeautyVisible(boolean visibility) {
        if (beautyFragment == null) {
            showBeautyFragment(visibility);
        } else {
            switchFragment(beautyFragment, 0, 0, visibility);
            if (visibility) {
                beautyFragment.notifyEditableState();
            } else {
                // Leaving the beauty tab hides every slider and the bubble, so beauty values
                // cannot be changed while another panel is shown.
                intensitySeekBar.setVisibility(View.INVISIBLE);
                startPointSeekBar.setVisibility(View.INVISIBLE);
                valueBubble.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A new listener is installed on every call. It reads the activity's fields when it fires.
     */
    private void setupBeautyListener() {
        beautyFragment.listener = new BeautySelectListener();
    }

    /**
     * Also finds or creates the fragment by tag, then installs both style callbacks each time it
     * runs.
     */
    private void showParamsFragment(boolean show) {
        String tag = BeautyStyleFragment.class.getName();
        beautyParamsFragment = (BeautyStyleFragment) findFragmentByTag(tag);
        if (beautyParamsFragment == null) {
            beautyParamsFragment = BeautyStyleFragment.newInstance();
            addFragment(beautyParamsFragment, R.id.d_, 0, 0, tag, show);
        }
        // Selecting a style shows or hides the no-face hint, applies the style's parameters to the
        // editor's renderer, and marks the parameters as changed.
        beautyParamsFragment.styleSelectedListener = new BeautyStyleFragment.StyleSelectedListener() {
            @Override
            public void onStyleSelected(AdvancedBeautyParams beautyParams, String styleName) {
                if (CutpasteActivity.this.filterEditor != null) {
                    // skipBeautyHint is true while a face is detected, so the hint is shown only
                    // when no face was reported.
                    if (CutpasteActivity.this.skipBeautyHint) {
                        CutpasteActivity.this.beautyHintText.clearAnimation();
                        CutpasteActivity.this.beautyHintText.setVisibility(View.INVISIBLE);
                    } else {
                        CutpasteActivity.this.beautyHintText.setVisibility(View.VISIBLE);
                        CutpasteActivity.this.beautyHintAnim.setRepeatCount(2);
                        CutpasteActivity.this.beautyHintText.startAnimation(CutpasteActivity.this.beautyHintAnim);
                    }
                    BeautyEditFragment beautyEditFragment = CutpasteActivity.this.filterEditor;
                    // With no renderer yet, the style is not applied and the editor's style name
                    // is not changed, but paramsChanged is still set below.
                    if (beautyEditFragment.renderer != null) {
                        beautyEditFragment.beautyParams = beautyParams;
                        // Face tracking is turned on before the parameters are set on the
                        // renderer.
                        beautyEditFragment.renderer.enableFaceTracking();
                        beautyEditFragment.renderer.setBeautyParams(beautyEditFragment.beautyParams);
                        // The style named "默认" is stored under the name "预设" with customized set
                        // to true. Any other name is stored as given with customized set to false.
                        if ("默认".equals(styleName)) {
                            beautyEditFragment.styleName = "预设";
                            beautyEditFragment.customized = true;
                        } else {
                            beautyEditFragment.styleName = styleName;
                            beautyEditFragment.customized = false;
                        }
                    }
                    CutpasteActivity.this.paramsChanged = true;
                }
            }
        };
        // Called when the style list finishes loading. It clears paramsChanged so that values
        // applied during loading do not count as a change.
        beautyParamsFragment.loadListener = new BeautyStyleFragment.StyleLoadListener() {
            @Override
            public void onLoadFinished() {
                CutpasteActivity.this.paramsChanged = false;
            }
        };
    }

    private void setParamsVisible(boolean visibility) {
        if (beautyParamsFragment == null) {
            // When the fragment is missing, it is created only if it should be shown. A hide
            // request then does nothing.
            if (visibility) {
                showParamsFragment(visibility);
            }
        } else {
            switchFragment(beautyParamsFragment, 0, 0, visibility);
        }
    }

    /**
     * The listener is stored in exitListener and also returned, so callers can attach it to a
     * dialog that was newly created or restored.
     */
    private ConfirmDialogFragment.ConfirmListener createExitListener() {
        exitListener = new ConfirmDialogFragment.ConfirmListener() {
            @Override
            public void onAffirm() {
                EventReporter.reportEvent(CutpasteActivity.this, "main_exit_pop_up", "无广告弹窗");
                // Calls the superclass back handler directly. Calling this class's onBackPressed
                // would only show the dialog again instead of closing the screen.
                CutpasteActivity.super.onBackPressed();
            }

            @Override
            public void onCancel() {
                CutpasteActivity.this.exitDialog.dismiss();
            }
        };
        return exitListener;
    }

    /**
     * Cleared while a filter name slide runs, so swipes in that window are ignored.
     */
    boolean canShowHint = true;

    @Override
    public final void onSwipeLeft() {
        if (canShowHint && filterFragment != null) {
            // Wraps forward. From index getCount() - 1, the next scroll target becomes 0.
            if (filterIndex == filterFragment.getCount() - 1) {
                // Only the index is changed here. The list's own selection callback is what later
                // sets filterIndex to the new position.
                filterIndex = -1;
            }
            if (filterFragment.smoothScrollToFilter(filterIndex + 1)) {
                filterNameText.setVisibility(View.VISIBLE);
                filterNameText.startAnimation(slideLeftNameAnim);
            }
        }
    }

    @Override
    public final void onSwipeRight() {
        if (canShowHint && filterFragment != null) {
            // Wraps backward. From index 0, the next scroll target becomes getCount() - 1.
            if (filterIndex == 0) {
                filterIndex = filterFragment.getCount();
            }
            // As with a left swipe, the label slides only when the list accepts the scroll target.
            if (filterFragment.smoothScrollToFilter(filterIndex - 1)) {
                filterNameText.setVisibility(View.VISIBLE);
                filterNameText.startAnimation(slideRightNameAnim);
            }
        }
    }

    @Override
    public final void onTap(float x, float y) {

    }

    @Override
    public final void onPress() {

    }

    /**
     * Static, so a posted task holds only the view and not the activity. GONE also removes the
     * view from layout.
     */
    static final class HideViewTask implements Runnable {
        private View view;

        HideViewTask(View view) {
            this.view = view;
        }

        @Override
        public final void run() {
            this.view.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the static instance and releases the sharing API tied to this activity.
        super.onDestroy();
        instance = null;
        UMShareAPI.get(this).release();

        // Removes every pending callback, including a queued bubble hide task, before the handler
        // field is set to null.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    /**
     * Beauty list callbacks. They choose the beauty type and slider style, show or clear the
     * no-face hint, and show the right slider when the item becomes editable.
     */
    private class BeautySelectListener implements BeautyListFragment.BeautyListListener {
        BeautySelectListener() {
        }

        @Override
        public void onBeautyClick(BeautyInfo beauty) {
            // Nothing is recorded while there is no editor, so beautyType and the slider choice
            // keep their previous values.
            if (CutpasteActivity.this.filterEditor != null) {
                CutpasteActivity.this.beautyType = beauty.getBeauty_type();
                // Two-way items use the start-point slider, which can go negative, and one-way
                // items use the plain intensity bar.
                CutpasteActivity.this.useIntensitySlider = beauty.isBothway() ? false : true;
                // With a face detected, any running hint animation is stopped and the hint is
                // hidden. Otherwise the hint plays three times.
                if (CutpasteActivity.this.skipBeautyHint) {
                    CutpasteActivity.this.beautyHintText.clearAnimation();
                    CutpasteActivity.this.beautyHintText.setVisibility(View.INVISIBLE);
                    return;
                }
                CutpasteActivity.this.beautyHintText.setVisibility(View.VISIBLE);
                CutpasteActivity.this.beautyHintAnim.setRepeatCount(2);
                CutpasteActivity.this.beautyHintText.startAnimation(CutpasteActivity.this.beautyHintAnim);
            }
        }

        @Override
        public void onEditableChanged(boolean editable) {
            // Ignored unless the beauty list is on screen, so a late callback cannot bring a
            // slider up over another tab.
            if (CutpasteActivity.isFragmentShown(CutpasteActivity.this.beautyFragment)) {
                if (editable) {
                    // Both branches set beauty mode before calling setProgress. A value change
                    // then goes to applyBeautyValue rather than to the filter.
                    if (CutpasteActivity.this.useIntensitySlider) {
                        seekMode = SEEK_MODE_BEAUTY;
                        intensitySeekBar.setVisibility(View.VISIBLE);
                        startPointSeekBar.setVisibility(View.INVISIBLE);
                        valueBubble.setVisibility(View.INVISIBLE);
                        // The bar starts at the editor's stored value for the current beautyType.
                        intensitySeekBar.setProgress(CutpasteActivity.this.filterEditor.getBeautyValue(CutpasteActivity.this.beautyType));
                        return;
                    }
                    // Two-way case: shows the start-point slider at the stored value. The bubble
                    // is left for its change listener to show.
                    seekMode = SEEK_MODE_BEAUTY;
                    startPointSeekBar.setVisibility(View.VISIBLE);
                    intensitySeekBar.setVisibility(View.INVISIBLE);
                    startPointSeekBar.setProgress(CutpasteActivity.this.filterEditor.getBeautyValue(CutpasteActivity.this.beautyType));
                    return;
                }
                // Items that are not editable hide both sliders and the bubble.
                intensitySeekBar.setVisibility(View.INVISIBLE);
                startPointSeekBar.setVisibility(View.INVISIBLE);
                valueBubble.setVisibility(View.INVISIBLE);
            }
        }
    }
}
