package com.belribex.moe;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.moe.activity.SettingActivity;
import com.belribex.moe.widget.RoundFrameLayout;
import com.belribex.moe.widget.StringScrollPicker;
import com.belribex.moe.widget.SwitchButton;

import java.util.Arrays;
import java.util.List;

/**
 * Camera control panel: restores three stored flags into button states, persists their changes,
 * and forwards mode, filter, sticker, beauty, flash and expand events to callback.
 */
public class CameraSettingsPanel extends ScreenSizeFragment implements View.OnClickListener {
    public ViewStub viewStub;
    public View rootView;
    public ConstraintLayout contentLayout;
    public RoundFrameLayout frameLayoutB;
    public FadeInAnimator expandHelper;
    public ActionCallback callback;
    RoundFrameLayout frameLayoutA;
    public ConstraintLayout toolbarLayout;
    private ImageView previewImage;
    private ImageButton expandButton;
    private ImageButton startButton;
    ImageButton modeButtonA;
    ImageButton modeButtonB;
    public ImageButton flashButton;
    private ImageButton featureButtonB;
    private ImageButton featureButtonA;
    private ImageButton settingsButton;
    public TextView flashText;
    private TextView featureTextB;
    private TextView featureTextA;
    TextView statusText;
    SwitchButton switchButton;
    private StringScrollPicker pickerView;
    private FadeOutAnimator slideAnimator;
    private Animation expandAnimation;
    private Animation fadeAnimation;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.as, container, false);
        viewStub = rootView.findViewById(R.id.eq);
        toolbarLayout = rootView.findViewById(R.id.bp);
        contentLayout = rootView.findViewById(R.id.bt);
        expandButton = rootView.findViewById(R.id.aw);
        startButton = rootView.findViewById(R.id.au);
        modeButtonA = rootView.findViewById(R.id.b8);
        modeButtonB = rootView.findViewById(R.id.aj);
        flashText = rootView.findViewById(R.id.j9);
        featureTextB = rootView.findViewById(R.id.jd);
        featureTextA = rootView.findViewById(R.id.j4);
        statusText = rootView.findViewById(R.id.jc);
        flashButton = rootView.findViewById(R.id.av);
        DrawableBuilder.selector()
            .normal(getContext(), R.drawable.dk)
            .selected(getContext(), R.drawable.dj)
            .applyTo(flashButton);
        featureButtonB = rootView.findViewById(R.id.bc);
        DrawableBuilder.selector()
            .normal(getContext(), R.drawable.dg)
            .selected(getContext(), R.drawable.df)
            .applyTo(featureButtonB);
        featureButtonA = rootView.findViewById(R.id.an);
        DrawableBuilder.selector()
            .normal(getContext(), R.drawable.ed)
            .selected(getContext(), R.drawable.ec)
            .applyTo(featureButtonA);
        settingsButton = rootView.findViewById(R.id.b2);
        switchButton = rootView.findViewById(R.id.ai);

        PrefsHelper.getInstance(getContext());
        if (PrefsHelper.isCameraAutoSave()) {
            featureButtonA.setSelected(true);
            featureTextA.setTextColor(getContext().getResources().getColor(R.color.cb));
        }

        PrefsHelper.getInstance(getContext());
        if (PrefsHelper.isCameraCountCapture()) {
            featureButtonB.setSelected(true);
            featureTextB.setTextColor(getContext().getResources().getColor(R.color.cb));
        }

        // Restored before the change listener is attached below, so setting the checked state here
        // neither rewrites the flag nor starts the animation.
        PrefsHelper.getInstance(getContext());
        if (PrefsHelper.isCameraTouchCapture()) {
            switchButton.setSelected(true);
            switchButton.setChecked(true);
        }

        // The pressed state is assigned after construction and must be in place before applyTo, or
        // the switch gets only the normal background.
        DrawableBuilder.SelectorBuilder drawable = DrawableBuilder.selector()
            .normal(DrawableBuilder.gradientBuilder()
                .gradient(GradientDrawable.Orientation.LEFT_RIGHT, getResources().getColor(R.color.c5), getResources().getColor(R.color.c3))
                .stroke(getContext(), getContext().getResources().getInteger(R.integer.w), getContext().getResources().getColor(R.color.c7))
                .cornerRadius(getContext(), getContext().getResources().getInteger(R.integer.u))
                .build());
        drawable.selected = DrawableBuilder.gradientBuilder()
            .gradient(GradientDrawable.Orientation.LEFT_RIGHT, getContext().getResources().getColor(R.color.c4), getContext().getResources().getColor(R.color.c2))
            .stroke(getContext(), getContext().getResources().getInteger(R.integer.v), getContext().getResources().getColor(R.color.c6))
            .cornerRadius(getContext(), getContext().getResources().getInteger(R.integer.u))
            .build();
        drawable.applyTo(switchButton);
        frameLayoutA = rootView.findViewById(R.id.it);
        DrawableBuilder.gradientBuilder()
            .cornerRadius(getContext(), 7.0F)
            .solidColor(getContext().getResources().getColor(R.color.cf))
            .applyTo(frameLayoutA);
        frameLayoutB = rootView.findViewById(R.id.iu);
        DrawableBuilder.gradientBuilder()
            .cornerRadius(getContext(), 7.0F)
            .solidColor(getContext().getResources().getColor(R.color.cf))
            .applyTo(frameLayoutB);
        pickerView = rootView.findViewById(R.id.fw);
        previewImage = rootView.findViewById(R.id.ed);
        DrawableBuilder.GradientBuilder ovalBuilder = DrawableBuilder.gradientBuilder();
        ovalBuilder.shape = GradientDrawable.OVAL;
        ovalBuilder
            .solidColor(getContext().getResources().getColor(R.color.c0))
            .stroke(getContext(), getContext().getResources().getInteger(R.integer.t), getContext().getResources().getColor(R.color.c1))
            .applyTo(previewImage);
        expandButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        modeButtonA.setOnClickListener(this);
        modeButtonB.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        featureButtonB.setOnClickListener(this);
        featureButtonA.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        // Checking stores flag C and starts the fade on frameLayoutA. Unchecking stores it and
        // stops the fade.
        switchButton.setOnCheckedChangeListener(isChecked -> {
            if (isChecked) {
                switchButton.setSelected(true);
                PrefsHelper.getInstance(getContext());
                PrefsHelper.setCameraTouchCapture(true);
                statusText.setText(R.string.be);
                animateView(frameLayoutA);
            } else {
                switchButton.setSelected(false);
                PrefsHelper.getInstance(getContext());
                PrefsHelper.setCameraTouchCapture(false);
                frameLayoutA.clearAnimation();
            }
        });
        // setData runs before setSelectedPosition(1), so the string array needs at least two
        // entries.
        List<String> arrayList = Arrays.asList(getContext().getResources().getStringArray(R.array.a));
        pickerView.setData(arrayList);
        // Position 0 shows modeButtonB and hides modeButtonA (GONE); position 1 does the reverse.
        // Any other position leaves both as they are but is still forwarded to callback.
        pickerView.setOnSelectedListener(position -> {
            switch (position) {
                case 0:
                    modeButtonA.setVisibility(View.GONE);
                    modeButtonB.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    modeButtonA.setVisibility(View.VISIBLE);
                    modeButtonB.setVisibility(View.GONE);
                    break;
                default:
            }

            if (callback != null) {
                callback.onModeSelected(position);
            }
        });
        pickerView.setSelectedPosition(1);
        slideAnimator = new FadeOutAnimator(toolbarLayout);
        expandHelper = new FadeInAnimator(contentLayout);
        expandHelper.setInterpolator(new DecelerateInterpolator());
        expandAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.k);
        fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.aq);
        return rootView;
    }


    /**
     * Collapses the panel: reverses the slide only if it is shown, hides the expanded content and
     * reports collapsed. Unlike onClick, this tolerates a null callback.
     */
    public final void initScreenSize() {
        if (slideAnimator.shown) {
            slideAnimator.reverse();
            // The shown flag is cleared here, after reverse, so the next show starts from the
            // hidden state.
            slideAnimator.shown = false;
        }

        expandHelper.hide();
        if (callback != null) {
            callback.onExpandChanged(false);
        }
    }

    public final void clearAnimations() {
        frameLayoutA.clearAnimation();
        frameLayoutB.clearAnimation();
    }

    @Override
    public void onClick(View v) {
        // Every branch that calls callback dereferences it without a null check. callback must be
        // set before these buttons can be clicked.
        switch (v.getId()) {
            case R.id.aj:
                slideAnimator.show();
                callback.onBeautyClick();
                break;
            case R.id.an:
                // The selected state is the source of truth: each tap flips it and stores flag A
                // to match, with the label colour following.
                if (featureButtonA.isSelected()) {
                    featureButtonA.setSelected(false);
                    PrefsHelper.getInstance(getContext());
                    PrefsHelper.setCameraAutoSave(false);
                    featureTextA.setTextColor(getContext().getResources().getColor(R.color.ca));
                } else {
                    featureButtonA.setSelected(true);
                    PrefsHelper.getInstance(getContext());
                    PrefsHelper.setCameraAutoSave(true);
                    featureTextA.setTextColor(getContext().getResources().getColor(R.color.cb));
                }
                break;
            case R.id.au:
                slideAnimator.show();
                callback.onFilterClick();
                break;
            case R.id.av:
                // The flash toggle is not persisted. Its state lives only in the button and is
                // reported through callback.
                if (flashButton.isSelected()) {
                    flashButton.setSelected(false);
                    callback.onFlashChanged(false);
                    flashText.setTextColor(getContext().getResources().getColor(R.color.ca));
                } else {
                    flashButton.setSelected(true);
                    callback.onFlashChanged(true);
                    flashText.setTextColor(getContext().getResources().getColor(R.color.cb));
                }
                break;
            case R.id.aw:
                // The button animation plays on both expand and collapse.
                expandButton.startAnimation(expandAnimation);
                if (expandHelper.shown) {
                    expandHelper.hide();
                    callback.onExpandChanged(false);
                } else {
                    if (!expandHelper.shown) {
                        expandHelper.start();
                        // shown is set by this caller after start, and hide is what clears it on
                        // the other path.
                        expandHelper.shown = true;
                    }
                    callback.onExpandChanged(true);
                }
                // Any expand or collapse stops the fade that flag B or C may have started on
                // frameLayoutA.
                frameLayoutA.clearAnimation();
                break;
            // The analytics event is fire-and-forget. Any exception from it is swallowed so the
            // settings screen still opens.
            case R.id.b2: {
                try {
                    Analytics.reportEvent(getContext(), "camera_1");
                } catch (Exception e) {
                    // a failed analytics event must not block opening the settings
                }
                SettingActivity.startSettings(getActivity());
                break;
            }
            case R.id.b8:
                slideAnimator.show();
                callback.onStickerClick();
                break;
            case R.id.bc:
                // Turning flag B off also stops the fade. Turning it on sets its own status text
                // before restarting the fade, the same way flag C does.
                if (featureButtonB.isSelected()) {
                    featureButtonB.setSelected(false);
                    PrefsHelper.getInstance(getContext());
                    PrefsHelper.setCameraCountCapture(false);
                    featureTextB.setTextColor(getContext().getResources().getColor(R.color.ca));
                    frameLayoutA.clearAnimation();
                } else {
                    featureButtonB.setSelected(true);
                    PrefsHelper.getInstance(getContext());
                    PrefsHelper.setCameraCountCapture(true);
                    featureTextB.setTextColor(getContext().getResources().getColor(R.color.cb));
                    statusText.setText(R.string.bg);
                    animateView(frameLayoutA);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null view is ignored. All callers share the single fadeAnimation instance.
     */
    public final void animateView(View view) {
        if (view != null) {
            view.startAnimation(fadeAnimation);
        }
    }

    public interface ActionCallback {
        void onFlashChanged(boolean enabled);

        void onModeSelected(int position);

        void onExpandChanged(boolean expanded);

        void onFilterClick();

        void onStickerClick();

        void onBeautyClick();
    }
}
