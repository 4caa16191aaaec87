/*
 * Lays out a photo preview in one of six aspect-ratio modes with an optional watermark frame, then
 * renders that view state into a JPEG to save or share. onCreateView binds the views, builds their
 * selector drawables and panel animations, and starts in Fill mode. A ratio click goes through
 * selectRatio to layoutPreview, which sets the container size, has computeFrameSize size the
 * watermark frame, and applies a ConstraintSet with a transition. Saving reports analytics events
 * and runs SaveTask, which calls saveComposite(false) on a thread pool; share clicks call
 * saveComposite(true) directly and pass sharePath to ShareHelper. The shared state is
 * selectedRatio, fitToScreen, panelShown, the frame and container sizes, and sharePath;
 * sourceBitmap and ratioConstraint are not assigned in this class, and saveComposite reads
 * sourceBitmap without a null check.
 */
package com.belribex.moe;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ShareEditorFragment extends ScreenSizeFragment implements View.OnClickListener {
    /**
     * Dimension ratio string passed to setDimensionRatio: for the photo view (e5) in ratio modes 1
     * to 5, and for the preview view (e1) in Fill mode once fitToScreen is off or a panel is
     * shown.
     */
    public String ratioConstraint;
    /**
     * Photo that saveComposite draws and computeFrameSize measures; while it is null
     * computeFrameSize returns without changing the frame size.
     */
    public Bitmap sourceBitmap;
    /**
     * Layout params of the watermark frame view, captured as the last step of onCreateView.
     */
    public ConstraintLayout.LayoutParams frameLayoutParams;
    /**
     * Watermark frame size in pixels, written by computeFrameSize and applied to the frame view
     * (eh) at the end of every layoutPreview.
     */
    public int frameWidth;
    public int frameHeight;
    /**
     * Area that layoutPreview sets before computeFrameSize reads it: screen width by screen height
     * minus bottomOffset, or by the full screen height in fit-to-screen Fill mode.
     */
    public int containerWidth;
    public int containerHeight;
    private ImageView previewImageView;
    private ImageView watermarkView;
    private ImageView frameView;
    /**
     * saveComposite compares this photo view's position and size with the preview view (e1) and
     * the frame view to map the preview into bitmap pixels.
     */
    public ImageView photoView;
    public ImageView saveView;

    /**
     * Save state display: the icon switches between the idle, spinning and done drawables, and the
     * status text is shown only after a save succeeds.
     */
    public ImageView saveIconView;
    public TextView saveStatusText;

    ImageView editIconView;
    ImageView moreIconView;

    /**
     * Panels opened by the edit and more icons; onClick checks their visibility to decide what a
     * tap on the edit layout closes.
     */
    public ConstraintLayout toolPanel;
    public ConstraintLayout ratioPanel;

    ConstraintLayout editLayout;
    private ConstraintLayout canvasLayout;
    private ImageButton fillButton;
    private ImageButton ratio9x16Button;
    private ImageButton ratio3x4Button;
    private ImageButton ratio4x3Button;
    private ImageButton ratio1x1Button;
    private ImageButton ratio16x9Button;

    private ImageButton shareWeixinButton;
    private ImageButton shareMomentsButton;
    private ImageButton shareQqButton;
    private ImageButton shareQzoneButton;
    private ImageButton shareWeiboButton;

    /**
     * Show animations make their panel VISIBLE only when they end, and hide animations make it
     * INVISIBLE as soon as they start, so a visibility check is a reliable test of whether a panel
     * counts as open.
     */
    private Animation toolPanelShowAnimation;
    public Animation toolPanelHideAnimation;
    private Animation ratioPanelShowAnimation;
    public Animation ratioPanelHideAnimation;
    private Animation saveSpinAnimation;
    private Animation canvasFadeAnimation;
    /**
     * Pixel sizes from onCreateView: the paddings become margins on the preview view in ratio
     * modes and shrink the boxes computeFrameSize measures, and bottomOffset is subtracted from
     * the screen height.
     */
    private int horizontalPadding;
    private int verticalPadding;
    private int bottomOffset;

    /**
     * When both flags allow it and the ratio index is 0, layoutPreview uses the transparent
     * full-screen look; any other combination gets the white canvas and selected icons.
     */
    public boolean fitToScreen = true;
    public boolean panelShown = false;

    /**
     * Index of the current ratio, in the order noted in selectRatio; it is -1 only until
     * resetRatioToFill sets it to 0 inside onCreateView.
     */
    private int selectedRatio = -1;
    /**
     * Text label of the selected ratio, reported as the camera_pic_editor_5 event on save; only
     * selectRatio changes it.
     */
    private String ratioLabel = "Fill";

    /**
     * Watermark width divided by height; every frameHeight is frameWidth divided by this value, so
     * the frame keeps the watermark's shape.
     */
    private float watermarkAspect;

    private Bitmap watermarkBitmap;
    /**
     * Optional event values keyed by event name; on save each listed key is reported only when its
     * value is non-null.
     */
    public Map<String, String> shareExtras = new HashMap<>();

/**
 * Views must be bound before the drawables, listeners and animations below, because each of those
 * steps dereferences them.
 */
@Override
public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.at, container, false);
        photoView = view.findViewById(R.id.e5);
        previewImageView = view.findViewById(R.id.e1);
        watermarkView = view.findViewById(R.id.e4);
        saveView = view.findViewById(R.id.e8);
        saveIconView = view.findViewById(R.id.e7);
        saveStatusText = view.findViewById(R.id.j7);
        editIconView = view.findViewById(R.id.e6);
        moreIconView = view.findViewById(R.id.e9);
        frameView = view.findViewById(R.id.eh);
    fillButton = view.findViewById(R.id.at);
    ratio9x16Button = view.findViewById(R.id.as);
    ratio3x4Button = view.findViewById(R.id.aq);
    ratio4x3Button = view.findViewById(R.id.ar);
    ratio1x1Button = view.findViewById(R.id.ao);
    ratio16x9Button = view.findViewById(R.id.ap);
        shareWeixinButton = view.findViewById(R.id.b7);
        shareMomentsButton = view.findViewById(R.id.b3);
        shareQqButton = view.findViewById(R.id.b4);
        shareQzoneButton = view.findViewById(R.id.b5);
        shareWeiboButton = view.findViewById(R.id.b6);
        editLayout = view.findViewById(R.id.bq);
        canvasLayout = view.findViewById(R.id.br);
        toolPanel = view.findViewById(R.id.bs);
        ratioPanel = view.findViewById(R.id.bu);

        // Each selector holds a normal and a selected drawable; layoutPreview toggles the selected
        // state of these three icons to swap icon sets between the transparent and white
        // backgrounds.
        DrawableBuilder.selector().normal(getContext(), R.drawable.dc).selected(getContext(), R.drawable.db).applyTo(watermarkView);
        DrawableBuilder.selector().normal(getContext(), R.drawable.fj).selected(getContext(), R.drawable.fi).applyTo(editIconView);
        DrawableBuilder.selector().normal(getContext(), R.drawable.ev).selected(getContext(), R.drawable.eu).applyTo(moreIconView);

        // The save button background is a selector of two oval gradients; the selected one shows
        // while a save runs, because the save click selects saveView.
        DrawableBuilder.SelectorBuilder bgDrawable = DrawableBuilder.selector();

        DrawableBuilder.GradientBuilder selectedGradient = DrawableBuilder.gradientBuilder();
        selectedGradient.shape = GradientDrawable.OVAL;

    // The selected drawable is set through the builder's return value, while the normal drawable
    // below is assigned straight to the field; applyTo runs after both.
    bgDrawable = bgDrawable.selected(
        selectedGradient.gradient(GradientDrawable.Orientation.TR_BL,
            getContext().getResources().getColor(R.color.ah), getContext().getResources().getColor(R.color.af)).build());

        DrawableBuilder.GradientBuilder normalGradient = DrawableBuilder.gradientBuilder();
        normalGradient.shape = GradientDrawable.OVAL;

    bgDrawable.normal =
        normalGradient.gradient(GradientDrawable.Orientation.TR_BL,
        getContext().getResources().getColor(R.color.ag), getContext().getResources().getColor(R.color.ae)).build();

    bgDrawable.applyTo(saveView);

    // The selected state of the ratio buttons marks the current ratio; resetRatioToFill and
    // selectRatio keep exactly one of them selected.
    DrawableBuilder.selector().normal(getContext(), R.drawable.f7).selected(getContext(), R.drawable.f6).applyTo(fillButton);
    DrawableBuilder.selector().normal(getContext(), R.drawable.f5).selected(getContext(), R.drawable.f4).applyTo(ratio9x16Button);
    DrawableBuilder.selector().normal(getContext(), R.drawable.f1).selected(getContext(), R.drawable.f0).applyTo(ratio3x4Button);
    DrawableBuilder.selector().normal(getContext(), R.drawable.f3).selected(getContext(), R.drawable.f2).applyTo(ratio4x3Button);
    DrawableBuilder.selector().normal(getContext(), R.drawable.ex).selected(getContext(), R.drawable.ew).applyTo(ratio1x1Button);
    DrawableBuilder.selector().normal(getContext(), R.drawable.ez).selected(getContext(), R.drawable.ey).applyTo(ratio16x9Button);

        // Every clickable view uses this fragment as its listener, and onClick tells them apart by
        // view id.
        editLayout.setOnClickListener(this);
        watermarkView.setOnClickListener(this);
        saveView.setOnClickListener(this);
        editIconView.setOnClickListener(this);
        moreIconView.setOnClickListener(this);
        fillButton.setOnClickListener(this);
        ratio16x9Button.setOnClickListener(this);
        ratio3x4Button.setOnClickListener(this);
        ratio4x3Button.setOnClickListener(this);
        ratio1x1Button.setOnClickListener(this);
        ratio9x16Button.setOnClickListener(this);

        shareWeixinButton.setOnClickListener(this);
        shareMomentsButton.setOnClickListener(this);
        shareQqButton.setOnClickListener(this);
        shareQzoneButton.setOnClickListener(this);
        shareWeiboButton.setOnClickListener(this);

        // While a show animation runs, its trigger icon is disabled, so a second tap cannot
        // restart it before the panel turns visible at the end.
        toolPanelShowAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.a1);
    toolPanelShowAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            editIconView.setEnabled(false);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            toolPanel.setVisibility(View.VISIBLE);
            editIconView.setEnabled(true);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    });

    // Hide animations disable editLayout until they finish, so a tap on the layout cannot start
    // another close while the panel is still animating out.
    toolPanelHideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.a4);
    toolPanelHideAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            toolPanel.setVisibility(View.INVISIBLE);
            editLayout.setEnabled(false);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            editLayout.setEnabled(true);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    });

    ratioPanelShowAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.a1);
    ratioPanelShowAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            moreIconView.setEnabled(false);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            ratioPanel.setVisibility(View.VISIBLE);
            moreIconView.setEnabled(true);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    });

    ratioPanelHideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.a4);
    ratioPanelHideAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            ratioPanel.setVisibility(View.INVISIBLE);
            editLayout.setEnabled(false);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            editLayout.setEnabled(true);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    });

    // The linear interpolator keeps the save icon animation at a constant rate for as long as
    // SaveTask runs; onPostExecute clears it.
    saveSpinAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.w);
    saveSpinAnimation.setInterpolator(new LinearInterpolator());
    // Played each time onHiddenChanged reports the fragment visible again.
    canvasFadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.r);

    // Both paddings are dp values from integer resources, converted to pixels; bottomOffset is a
    // fixed 160 dp.
    this.horizontalPadding = DensityUtil.dpToPx(getContext(), getResources().getInteger(R.integer.z));
    this.verticalPadding = DensityUtil.dpToPx(getContext(), getResources().getInteger(R.integer.a0));
    this.bottomOffset = DensityUtil.dpToPx(getContext(), 160.0F);

    // Decoded once and reused by every saveComposite call and by the aspect computation below.
    this.watermarkBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ig);

    // The starting icon and background state matches the Fill, fit-to-screen, no-panel case of
    // layoutPreview.
    watermarkView.setSelected(false);
    editIconView.setSelected(false);
    moreIconView.setSelected(false);
    canvasLayout.setBackgroundColor(Color.TRANSPARENT);

    // Selects Fill without calling layoutPreview; the constraint layout and frame size stay as
    // inflated until the first relayout.
    this.resetRatioToFill();

    // Must follow the decode above. Example: a 300x100 watermark gives 3.0, so a 135 px frame
    // width gets a 45 px height.
    watermarkAspect = (float)watermarkBitmap.getWidth()/watermarkBitmap.getHeight();

    frameLayoutParams = (ConstraintLayout.LayoutParams)frameView.getLayoutParams();

        return view;
        }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only the transition to visible matters here; the frame visibility set below is what
        // saveComposite checks before drawing the watermark, so the preference reaches the saved
        // file through this view state.
        if (!hidden) {
            canvasLayout.startAnimation(canvasFadeAnimation);

            PrefsHelper.getInstance(getContext());
            if (PrefsHelper.isWaterMarkEnabled()) {
                frameView.setVisibility(View.VISIBLE);
            } else {
                frameView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only updates the index and button selection; callers that need the preview redrawn call
     * layoutPreview themselves, as the watermark-icon click does.
     */
    public final void resetRatioToFill() {
        this.selectedRatio = 0;
        fillButton.setSelected(true);
        ratio9x16Button.setSelected(false);
        ratio3x4Button.setSelected(false);
        ratio4x3Button.setSelected(false);
        ratio1x1Button.setSelected(false);
        ratio16x9Button.setSelected(false);
    }

    /**
     * Switching to a different ratio puts the save button back in its idle, enabled state so the
     * new layout can be saved; choosing the current ratio again keeps the saved status. An index
     * outside 0 to 5 is stored, leaves every button unselected and triggers no relayout, because
     * the switch has no default.
     */
    private void selectRatio(int ratioIdx) {
        if (this.selectedRatio != ratioIdx) {
            saveView.setSelected(false);
            saveIconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.d5));
            saveView.setEnabled(true);
            saveStatusText.setVisibility(View.GONE);
        }

        fillButton.setSelected(false);
        ratio9x16Button.setSelected(false);
        ratio3x4Button.setSelected(false);
        ratio4x3Button.setSelected(false);
        ratio1x1Button.setSelected(false);
        ratio16x9Button.setSelected(false);

        this.selectedRatio = ratioIdx;
        // The index order 0 Fill, 1 9:16, 2 3:4, 3 1:1, 4 4:3, 5 16:9 is shared with
        // computeFrameSize, layoutPreview and onClick.
        switch (ratioIdx) {
        case 0:
            fillButton.setSelected(true);
            ratioLabel = "Fill";
            this.layoutPreview();
            break;
        case 1:
            ratio9x16Button.setSelected(true);
            ratioLabel = "9:16";
            this.layoutPreview();
            break;
        case 2:
            ratio3x4Button.setSelected(true);
            ratioLabel = "3:4";
            this.layoutPreview();
            break;
        case 3:
            ratio1x1Button.setSelected(true);
            ratioLabel = "1:1";
            this.layoutPreview();
            break;
        case 4:
            ratio4x3Button.setSelected(true);
            ratioLabel = "4:3";
            this.layoutPreview();
            break;
        case 5:
            ratio16x9Button.setSelected(true);
            ratioLabel = "16:9";
            this.layoutPreview();
            break;
        }
    }

    // Sizes the watermark frame to an eighth of the visible image width.
    public final void computeFrameSize(int ratioIdx) {
        // With no source bitmap the frame sizes stay unchanged, so layoutPreview then applies
        // whatever frame size was computed last.
        if (sourceBitmap == null) return;

        switch (ratioIdx) {
        case 0:
            // The frame width is one eighth of the width the photo actually occupies. Example:
            // with a 1080x1760 container and a 3000x4000 photo, 0.75 >= 0.61, so the photo spans
            // the full width and frameWidth = 135. With a watermark aspect of 3, frameHeight =
            // 45.
            if ((float)sourceBitmap.getWidth()/sourceBitmap.getHeight() >= (float)containerWidth/containerHeight) {
                frameWidth = (int)(containerWidth*0.125f);
                // frameHeight follows the watermark bitmap's own aspect, so the frame never
                // distorts it.
                frameHeight = (int)(frameWidth/watermarkAspect);
            } else {
                frameWidth = (int)(containerHeight*0.125f*((float)sourceBitmap.getWidth()/sourceBitmap.getHeight()));
                frameHeight = (int)(frameWidth/watermarkAspect);
            }
            break;
        case 1:
            {
                // The 9:16 box is as tall as the container less both vertical paddings. Example: a
                // container 1760 high with 40 px padding gives h = 1680 and nh = 105*9 = 945,
                // since the division truncates first. A 3000x4000 photo (0.75 >= 0.5625) gives
                // frameWidth = 118; a 1000x2000 photo gives 1680*0.125*0.5 = 105.
                int h = (containerHeight-verticalPadding*2);
                int nh = h/16*9;
                if ((float)sourceBitmap.getWidth()/sourceBitmap.getHeight() >= 9.f/16.0f) {
                    frameWidth = (int)(nh*0.125f);
                    frameHeight = (int)(frameWidth/watermarkAspect);
                } else {
                    frameWidth = (int)(h*0.125f*((float)sourceBitmap.getWidth()/sourceBitmap.getHeight()));
                    frameHeight = (int)(frameWidth/watermarkAspect);
                }
            }
            break;
        case 2:
            {
                // Same scheme in a 3:4 box. Example: h = 1680 gives nh = 420*3 = 1260, and a
                // 3000x4000 photo, at exactly 0.75, takes the first branch: frameWidth = 157.
                int h = containerHeight-verticalPadding*2;
                int nh = h/4*3;
                if ((float)sourceBitmap.getWidth()/sourceBitmap.getHeight() >= 3.f/4) {
                    frameWidth = (int)(nh*0.125f);
                    frameHeight = (int)(frameWidth/watermarkAspect);
                } else {
                    frameWidth = (int)(h*0.125f*((float)sourceBitmap.getWidth()/sourceBitmap.getHeight()));
                    frameHeight = (int)(frameWidth/watermarkAspect);
                }
            }
            break;
        case 3:
            {
                // The square box is measured from the width less both horizontal paddings.
                // Example: 1080 with 40 px padding gives 1000, so a landscape or square photo gets
                // 125 and a 3000x4000 photo gets 1000*0.125*0.75 = 93.
                int h = containerWidth-horizontalPadding*2;
                if ((float)sourceBitmap.getWidth()/sourceBitmap.getHeight() >= 1.f) {
                    frameWidth = (int)(h*0.125f);
                    frameHeight = (int)(frameWidth/watermarkAspect);
                } else {
                    frameWidth = (int)(h*0.125f*((float)sourceBitmap.getWidth()/sourceBitmap.getHeight()));
                    frameHeight = (int)(frameWidth/watermarkAspect);
                }
            }
            break;
        case 4:
            {
                // The 4:3 box is w wide and nw = 0.75*w tall; a photo of at least 4:3 spans the
                // width, a narrower one spans nw. Example: w = 1000 and a square photo give nw =
                // 750 and frameWidth = 93.
                int w = containerWidth-horizontalPadding*2;
                int nw = (int)(w*0.75f);
                if ((float)sourceBitmap.getWidth()/sourceBitmap.getHeight() >= 4.f/3.0f) {
                    frameWidth = (int)(w*0.125f);
                    frameHeight = (int)(frameWidth/watermarkAspect);
                } else {
                    frameWidth = (int)(nw*0.125f*((float)sourceBitmap.getWidth()/sourceBitmap.getHeight()));
                    frameHeight = (int)(frameWidth/watermarkAspect);
                }
            }
            break;
        case 5:
            {
                // The 16:9 box is w wide and w/16*9 tall. Example: w = 1000 gives nh = 62*9 = 558
                // after truncation, and a 3000x2000 photo (1.5 < 1.78) gives frameWidth =
                // 558*0.125*1.5 = 104.
                int w = containerWidth-horizontalPadding*2;
                int nh = w/16*9;
                if ((float)sourceBitmap.getWidth()/sourceBitmap.getHeight() >= 16.f/9.0f) {
                    frameWidth = (int)(w*0.125f);
                    frameHeight = (int)(frameWidth/watermarkAspect);
                } else {
                    frameWidth = (int)(nh*0.125f*((float)sourceBitmap.getWidth()/sourceBitmap.getHeight()));
                    frameHeight = (int)(frameWidth/watermarkAspect);
                }
            }
            break;
        }
    }

    public final void layoutPreview() {
        // Choosing the look first keeps the icons, status text color and canvas background in step
        // with the layout chosen below.
        if (fitToScreen && !panelShown && selectedRatio == 0) {
            watermarkView.setSelected(false);
            editIconView.setSelected(false);
            moreIconView.setSelected(false);
            saveStatusText.setTextColor(getContext().getResources().getColor(R.color.ai));
            canvasLayout.setBackgroundColor(Color.TRANSPARENT);
        } else {
            watermarkView.setSelected(true);
            editIconView.setSelected(true);
            moreIconView.setSelected(true);
            saveStatusText.setTextColor(getContext().getResources().getColor(R.color.aj));
            canvasLayout.setBackgroundColor(Color.WHITE);
        }

        ConstraintSet constraintSet = new ConstraintSet();

        // Copy the current layout params of every child into the constraint set.
        // The snapshot is read back from the views, so anything applyTo set in an earlier call
        // carries over unless a branch below overrides it.
        constraintSet.clone(editLayout);

        // The container size must be set before computeFrameSize, which reads it. The bottom
        // offset is left out of the height.
        containerWidth = screenWidth;
        containerHeight = (getScreenHeight())-bottomOffset;
        // The container's aspect picks which side of the preview ConstraintLayout derives from the
        // ratio. Example: 1080x1760 gives 0.614, which is above 0.5625, so 9:16 uses "w,9:16".
        float ratio = containerWidth/(float)containerHeight;

        switch (selectedRatio) {
        case 0:
            // In Fill mode the cb view is hidden, so its constraint to br set in modes 1 and 2 has
            // no effect on the layout.
            constraintSet.setVisibility(R.id.e1, View.VISIBLE);
            constraintSet.setVisibility(R.id.cb, View.GONE);
            if (fitToScreen && !panelShown) {
                // Fit-to-screen pins the photo to the whole parent with its ratio cleared and
                // measures against the full screen height; unlike the other cases,
                // computeFrameSize must run after this height change.
                applyConstraints(constraintSet, false, true);
                constraintSet.setDimensionRatio(R.id.e5, null);
                containerHeight = getScreenHeight();
            } else {
                applyConstraints(constraintSet, false, false);
                constraintSet.setDimensionRatio(R.id.e1, ratioConstraint);
            }
            computeFrameSize(0);
            break;
        case 1:
            computeFrameSize(1);
            constraintSet.setVisibility(R.id.e1, View.VISIBLE);
            constraintSet.setVisibility(R.id.cb, View.VISIBLE);
            // Only modes 1 and 2 show cb and anchor its bottom to the top of br; modes 3 to 5 hide
            // it again.
            constraintSet.connect(R.id.cb, ConstraintSet.BOTTOM, R.id.br, ConstraintSet.TOP);
            applyConstraints(constraintSet, true, false);
            constraintSet.setDimensionRatio(R.id.e5, ratioConstraint);
            if (ratio > 9.f/16.0f) {
                constraintSet.setDimensionRatio(R.id.e1, "w,9:16");
            } else {
                constraintSet.setDimensionRatio(R.id.e1, "h,9:16");
            }
            break;
        case 2:
            computeFrameSize(2);
            constraintSet.setVisibility(R.id.e1, View.VISIBLE);
            constraintSet.setVisibility(R.id.cb, View.VISIBLE);
            constraintSet.connect(R.id.cb, ConstraintSet.BOTTOM, R.id.br, ConstraintSet.TOP);
            applyConstraints(constraintSet, true, false);
            constraintSet.setDimensionRatio(R.id.e5, ratioConstraint);
            if (ratio > 3.f/4.0f) {
                constraintSet.setDimensionRatio(R.id.e1, "w,3:4");
            } else {
                constraintSet.setDimensionRatio(R.id.e1, "h,3:4");
            }
            break;
        case 3:
            computeFrameSize(3);
            constraintSet.setVisibility(R.id.e1, View.VISIBLE);
            constraintSet.setVisibility(R.id.cb, View.GONE);
            constraintSet.setDimensionRatio(R.id.e5, ratioConstraint);
            if (ratio > 1.f) {
                constraintSet.setDimensionRatio(R.id.e1, "w,1:1");
            } else {
                constraintSet.setDimensionRatio(R.id.e1, "h,1:1");
            }
            // applyConstraints touches only connections and margins, so calling it after
            // setDimensionRatio, as here and in mode 5, gives the same set as calling it before.
            applyConstraints(constraintSet, true, false);
            break;
        case 4:
            computeFrameSize(4);
            constraintSet.setVisibility(R.id.e1, View.VISIBLE);
            constraintSet.setVisibility(R.id.cb, View.GONE);
            applyConstraints(constraintSet, true, false);
            constraintSet.setDimensionRatio(R.id.e5, ratioConstraint);
            if (ratio > 4.f/3.0f) {
                constraintSet.setDimensionRatio(R.id.e1, "w,4:3");
            } else {
                constraintSet.setDimensionRatio(R.id.e1, "h,4:3");
            }
            break;
        case 5:
            computeFrameSize(5);
            constraintSet.setVisibility(R.id.e1, View.VISIBLE);
            constraintSet.setVisibility(R.id.cb, View.GONE);
            constraintSet.setDimensionRatio(R.id.e5, ratioConstraint);
            if (ratio > 16.f/9.f) {
                constraintSet.setDimensionRatio(R.id.e1, "w,16:9");
            } else {
                constraintSet.setDimensionRatio(R.id.e1, "h,16:9");
            }
            applyConstraints(constraintSet, true, false);
            break;
        }

        // The frame is always resized from frameWidth and frameHeight, which
        // computeFrameSize has just refreshed for the chosen ratio.
        constraintSet.constrainWidth(R.id.eh, frameWidth);
        constraintSet.constrainHeight(R.id.eh, frameHeight);

        // The transition must begin before applyTo so the constraint changes animate instead of
        // jumping.
        TransitionManager.beginDelayedTransition(editLayout);
        constraintSet.applyTo(editLayout);
    }

    /**
     * With fillParent the photo view is pinned to the parent and the preview view keeps whatever
     * connections the cloned set holds; otherwise the preview fills the parent above br and the
     * photo is pinned inside the preview. The else branch zeroes the margins because the clone
     * carries over the paddings from an earlier ratio mode.
     */
    private void applyConstraints(ConstraintSet constraintSet, boolean withPadding, boolean fillParent) {
        if (fillParent) {
            constraintSet.connect(R.id.e5, ConstraintSet.LEFT, R.id.bq, ConstraintSet.LEFT);
            constraintSet.connect(R.id.e5, ConstraintSet.RIGHT, R.id.bq, ConstraintSet.RIGHT);
            constraintSet.connect(R.id.e5, ConstraintSet.TOP, R.id.bq, ConstraintSet.TOP);
            constraintSet.connect(R.id.e5, ConstraintSet.BOTTOM, R.id.bq, ConstraintSet.BOTTOM);
        } else {
            constraintSet.connect(R.id.e1, ConstraintSet.LEFT, R.id.bq, ConstraintSet.LEFT);
            constraintSet.connect(R.id.e1, ConstraintSet.RIGHT, R.id.bq, ConstraintSet.RIGHT);
            constraintSet.connect(R.id.e1, ConstraintSet.TOP, R.id.bq, ConstraintSet.TOP);
            constraintSet.connect(R.id.e1, ConstraintSet.BOTTOM, R.id.br, ConstraintSet.TOP);
            constraintSet.connect(R.id.e5, ConstraintSet.LEFT, R.id.e1, ConstraintSet.LEFT);
            constraintSet.connect(R.id.e5, ConstraintSet.RIGHT, R.id.e1, ConstraintSet.RIGHT);
            constraintSet.connect(R.id.e5, ConstraintSet.TOP, R.id.e1, ConstraintSet.TOP);
            constraintSet.connect(R.id.e5, ConstraintSet.BOTTOM, R.id.e1, ConstraintSet.BOTTOM);
        }

        if (withPadding) {
            constraintSet.setMargin(R.id.e1, ConstraintSet.START, horizontalPadding);
            constraintSet.setMargin(R.id.e1, ConstraintSet.END, horizontalPadding);
            constraintSet.setMargin(R.id.e1, ConstraintSet.TOP, verticalPadding);
            constraintSet.setMargin(R.id.e1, ConstraintSet.BOTTOM, verticalPadding);
        } else {
            constraintSet.setMargin(R.id.e1, ConstraintSet.START, 0);
            constraintSet.setMargin(R.id.e1, ConstraintSet.END, 0);
            constraintSet.setMargin(R.id.e1, ConstraintSet.TOP, 0);
            constraintSet.setMargin(R.id.e1, ConstraintSet.BOTTOM, 0);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // A tap on the layout closes any open panel; closing the tool panel also clears panelShown
        // and relays out first, so the preview can return to the fit-to-screen look as the panel
        // hides.
        case R.id.bq:
            if (ratioPanel.getVisibility() == View.VISIBLE) {
                ratioPanel.startAnimation(ratioPanelHideAnimation);
            }
            if (toolPanel.getVisibility() == View.VISIBLE) {
                panelShown = false;
                layoutPreview();
                toolPanel.startAnimation(toolPanelHideAnimation);
            }
            break;
        case R.id.e9:
            ratioPanel.startAnimation(ratioPanelShowAnimation);
            break;
        case R.id.at:
            selectRatio(0);
            break;
        case R.id.as:
            selectRatio(1);
            break;
        case R.id.aq:
            selectRatio(2);
            break;
        case R.id.ao:
            selectRatio(3);
            break;
        case R.id.ar:
            selectRatio(4);
            break;
        case R.id.ap:
            selectRatio(5);
            break;
        // The icons stay disabled until SaveTask's onPostExecute, so the layout that saveComposite
        // reads from the views cannot change while the background save runs.
        case R.id.e8:
            saveView.setSelected(true);
            saveIconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.d7));
            saveIconView.startAnimation(saveSpinAnimation);
            watermarkView.setEnabled(false);
            moreIconView.setEnabled(false);
            editIconView.setEnabled(false);
            saveView.setEnabled(false);

            // A failure in this event report is swallowed so it cannot stop the save.
            try {
                Analytics.reportEvent(getContext(), "camera_pic_editor_1");
            } catch (Exception e) {
            }
            if (shareExtras.get("camera_pic_editor_2") != null) {
                EventReporter.reportEvent(getContext(), "camera_pic_editor_2", shareExtras.get("camera_pic_editor_2"));
            }

            if (shareExtras.get("camera_beauty_saved_1") != null) {
                EventReporter.reportEvent(getContext(), "camera_beauty_saved_1", shareExtras.get("camera_beauty_saved_1"));
            }

            if (shareExtras.get("camera_beauty_saved_2") != null) {
                EventReporter.reportEvent(getContext(), "camera_beauty_saved_2", shareExtras.get("camera_beauty_saved_2"));
            }
            if (shareExtras.get("camera_beauty_saved_3") != null) {
                EventReporter.reportEvent(getContext(), "camera_beauty_saved_3", shareExtras.get("camera_beauty_saved_3"));
            }
            if (shareExtras.get("camera_beauty_saved_4") != null) {
                EventReporter.reportEvent(getContext(), "camera_beauty_saved_4", shareExtras.get("camera_beauty_saved_4"));
            }
            if (shareExtras.get("camera_beauty_saved_5") != null) {
                EventReporter.reportEvent(getContext(), "camera_beauty_saved_5", shareExtras.get("camera_beauty_saved_5"));
            }
            if (shareExtras.get("camera_beauty_saved_6") != null) {
                EventReporter.reportEvent(getContext(), "camera_beauty_saved_6", shareExtras.get("camera_beauty_saved_6"));
            }
            if (shareExtras.get("camera_beauty_saved_7") != null) {
                EventReporter.reportEvent(getContext(), "camera_beauty_saved_7", shareExtras.get("camera_beauty_saved_7"));
            }
            if (shareExtras.get("camera_beauty_saved_8") != null) {
                EventReporter.reportEvent(getContext(), "camera_beauty_saved_8", shareExtras.get("camera_beauty_saved_8"));
            }
            if (shareExtras.get("camera_beauty_saved_9") != null) {
                EventReporter.reportEvent(getContext(), "camera_beauty_saved_9", shareExtras.get("camera_beauty_saved_9"));
            }

            if (shareExtras.get("camera_beauty_saved_10") != null) {
                EventReporter.reportEvent(getContext(), "camera_beauty_saved_10", shareExtras.get("camera_beauty_saved_10"));
            }

            if (shareExtras.get("camera_beauty_saved_11") != null) {
                EventReporter.reportEvent(getContext(), "camera_beauty_saved_11", shareExtras.get("camera_beauty_saved_11"));
            }

            if (shareExtras.get("camera_moe_saved_1") != null) {
                EventReporter.reportEvent(getContext(), "camera_moe_saved_1", shareExtras.get("camera_moe_saved_1"));
            }

            // The HD and watermark settings are each reported as one of two fixed labels.
            PrefsHelper.getInstance(getContext());
            if (PrefsHelper.isHdEnabled()) {
                EventReporter.reportEvent(getContext(), "camera_pic_editor_3", "\u5f00\u542f");
            } else {
                EventReporter.reportEvent(getContext(), "camera_pic_editor_3", "\u5173\u95ed");
            }

            PrefsHelper.getInstance(getContext());
            if (PrefsHelper.isWaterMarkEnabled()) {
                EventReporter.reportEvent(getContext(), "camera_pic_editor_4", "\u5f00\u542f");
            } else {
                EventReporter.reportEvent(getContext(), "camera_pic_editor_4", "\u5173\u95ed");
            }

            EventReporter.reportEvent(getContext(), "camera_pic_editor_5", ratioLabel);

            // Runs on the application's thread pool; SaveTask restores the icons and shows the
            // outcome when it finishes.
            new SaveTask().executeOnExecutor(MoeApplication.instance.threadPool);
            break;
        case R.id.e4:
            ((BaseActivity) getActivity()).showFragment(this);
            panelShown = false;
            this.resetRatioToFill();
            this.layoutPreview();
            saveView.setSelected(false);
            saveIconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.d5));
            saveView.setEnabled(true);
            saveStatusText.setVisibility(View.GONE);
            break;
        // Share clicks render synchronously into the shared temp file, and the event report and
        // ShareHelper call happen only when that write succeeded.
        case R.id.b3:
            if (saveComposite(true)) {
                EventReporter.reportEvent(getContext(), "camera_pic_editor_6", "\u670b\u53cb\u5708");
                ShareHelper.shareImage(getActivity(), SHARE_MEDIA.WEIXIN_CIRCLE, sharePath, null);
            }
            break;
        case R.id.b4:
            if (saveComposite(true)) {
                EventReporter.reportEvent(getContext(), "camera_pic_editor_6", "QQ");
                ShareHelper.shareImage(getActivity(), SHARE_MEDIA.QQ, sharePath, null);
            }
            break;
        case R.id.b5:
            if (saveComposite(true)) {
                EventReporter.reportEvent(getContext(), "camera_pic_editor_6", "QQ\u7a7a\u95f4");
                ShareHelper.shareImage(getActivity(), SHARE_MEDIA.QZONE, sharePath, null);
            }
            break;
        case R.id.b7:
            if (saveComposite(true)) {
                EventReporter.reportEvent(getContext(), "camera_pic_editor_6", "\u5fae\u4fe1");
                ShareHelper.shareImage(getActivity(), SHARE_MEDIA.WEIXIN, sharePath, null);
            }
            break;
        case R.id.b6:
            if (saveComposite(true)) {
                EventReporter.reportEvent(getContext(), "camera_pic_editor_6", "\u5fae\u535a");
                Activity activity = getActivity();
                // This target is the only one that gets a text string from resources; the other
                // share calls pass null.
                ShareHelper.shareImage(activity, SHARE_MEDIA.SINA, sharePath, activity.getResources().getString(R.string.bt));
            }
            break;
        case R.id.e6:
            // panelShown is set before the relayout so the preview leaves the fit-to-screen look
            // while the panel slides in.
            toolPanel.startAnimation(toolPanelShowAnimation);
            panelShown = true;
            this.layoutPreview();
            break;
        }
    }

    /**
     * Holds the last composite; each saveComposite call replaces it with a new bitmap.
     */
    private Bitmap composedBitmap;

    // Renders the photo with the optional watermark into a JPEG, either as a share temp file or in the pictures folder.
    private boolean saveComposite(boolean forShare) {
        // The opaque white paint fills the letterbox background through drawPaint in ratio modes
        // and draws both bitmaps at full alpha.
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        Matrix matrix = new Matrix();
        float imageWidth = sourceBitmap.getWidth();
        float imageHeight = sourceBitmap.getHeight();
        int width = (int)imageWidth;
        int height = (int)imageHeight;
        // Positions come from the current view layout, relative to each view's parent, so the
        // result matches the preview as last laid out.
        float previewL = previewImageView.getLeft();
        float previewT = previewImageView.getTop();
        float previewW = previewImageView.getWidth();
        float previewH = previewImageView.getHeight();
        float viewL = photoView.getLeft();
        float viewT = photoView.getTop();
        float viewB = photoView.getBottom();
        float viewW = photoView.getWidth();
        float viewH = photoView.getHeight();
        float frameL = frameView.getLeft();
        float frameT = frameView.getTop();
        float frameB = frameView.getBottom();
        float frameW = frameView.getWidth();
        float frameH = frameView.getHeight();
        Canvas canvas = new Canvas();
        if (selectedRatio == 0) {
            // v1 is source pixels per photo-view pixel, taken from the side that fills the view.
            // Example: a 3000x4000 photo in a 1080x2220 view gives 0.75 > 0.486, so v1 = 4000/2220
            // = 1.80. With a 135 px frame and a 300 px watermark, v2 = 0.45, and the watermark is
            // scaled by 0.81.
            float v1 = imageWidth/imageHeight > viewW/viewH ? imageHeight/viewH :
                imageWidth/viewW;
            float v2 = (frameW/watermarkBitmap.getWidth());
            composedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(composedBitmap);
            canvas.drawBitmap(sourceBitmap, 0, 0, paint);
            if (frameView.getVisibility() == View.VISIBLE) {
                matrix.reset();
                matrix.setScale(v1*v2, v1*v2);
                // The vertical offset keeps the frame's distance from the photo's bottom edge,
                // scaled by v1, so the watermark lands near the bottom of the output as it does on
                // screen.
                matrix.postTranslate(v1*frameL,
                    (imageHeight-v1*(viewB-frameB+frameH)));
                canvas.drawBitmap(watermarkBitmap, matrix, paint);
            }
        } else {
            // The output is as wide as the source and as tall as the preview scaled by the same
            // factor, so it keeps the preview's aspect. Example: a 3000 px photo and a 1000x1333
            // preview give a factor of 3 and a 3000x3999 bitmap.
            float scaleFactor = width/previewW;
            float v2 = (viewW/imageWidth);
            float v3 = (frameW/watermarkBitmap.getWidth());
            composedBitmap = Bitmap.createBitmap(width, (int)(previewH*scaleFactor),
                Bitmap.Config.ARGB_8888);
            canvas.setBitmap(composedBitmap);
            canvas.drawPaint(paint);
            matrix.setScale(scaleFactor*v2, scaleFactor*v2);
            // Offsets are measured from the preview's corner, so the photo and watermark keep
            // their on-screen positions inside the white box.
            matrix.postTranslate(scaleFactor*(viewL-previewL), scaleFactor*(viewT-previewT));
            canvas.drawBitmap(sourceBitmap, matrix, paint);
            if (frameView.getVisibility() == View.VISIBLE) {
                matrix.reset();
                matrix.setScale(scaleFactor*v3, scaleFactor*v3);
                matrix.postTranslate(scaleFactor*(frameL-previewL),
                    scaleFactor*(frameT-previewT));
                canvas.drawBitmap(watermarkBitmap, matrix, paint);
            }
        }

        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        boolean success = false;
        try {
            // Shares reuse one fixed file in the cache temp folder, overwritten each time; mkdir
            // creates only that last folder level. Saves go to the pictures folder under a
            // millisecond timestamp name.
            if (forShare) {
                File tempDirectory = new File(StorageUtils.getCacheDir(MoeApplication.instance) + "/temp");
                if (!tempDirectory.exists()) {
                    tempDirectory.mkdir();
                }
                sharePath = StorageUtils.getCacheDir(MoeApplication.instance) + "/temp/share_temp.jpg";
            } else {
                sharePath = StorageUtils.getPicturesDir(getContext()) + "/" + System.currentTimeMillis() + ".jpg";
            }
            // sharePath is set in both branches before writing, so after a save it names the
            // gallery file that onPostExecute passes to MediaScanner.
            FileOutputStream outputStream = new FileOutputStream(sharePath);
            // JPEG at quality 100; success becomes true only after the stream closes without an
            // exception.
            composedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
            success = true;
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Path of the most recently written composite, read by the share calls and by SaveTask.
     */
    public String sharePath;

    /**
     * Raw AsyncTask: doInBackground returns the boxed Boolean from saveComposite, and
     * onPostExecute unboxes it on the main thread.
     */
    private final class SaveTask extends AsyncTask {
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Passes false so the composite goes to the pictures folder rather than the share temp
         * file.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            return saveComposite(false);
        }

        /**
         * Both outcomes stop the spin and re-enable the three icons, but saveView stays disabled;
         * only a new ratio in selectRatio or the watermark-icon click re-enables it. The done
         * icon, the status text and the media scan appear only on success.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean saveResult = (Boolean)result;
            saveIconView.clearAnimation();
            watermarkView.setEnabled(true);
            moreIconView.setEnabled(true);
            editIconView.setEnabled(true);
            if (saveResult) {
                saveIconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.d6));
                saveStatusText.setVisibility(View.VISIBLE);
                MediaScanner.scanFile(getContext(),sharePath);
            }
        }
    }
}
