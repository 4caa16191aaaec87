/*
 * Builds and runs the camera panel UI. onCreateView inflates the layout, binds every view, gives
 * the buttons two-state drawables, restores the auto-save, timer and touch-capture flags from
 * PrefsHelper, wires the listeners and creates the animators last. Taps then flow through onClick,
 * which toggles and persists those flags or forwards events to callback. The shown flags of
 * toolbarFadeOut and expandHelper are shared between onClick and collapse. A single fade on
 * moreButtonHolder is started by the timer and touch-capture flags and stopped by expanding, by
 * turning either flag off, or by clearAnimations. Every method besides onCreateView reads fields
 * that onCreateView assigns, so it must run first.
 */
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
    public RoundFrameLayout lastPhotoHolder;
    /**
     * Drives the expanded content area. Its shown flag decides in onClick whether a tap on the
     * expand button shows or hides the content.
     */
    public FadeInAnimator expandHelper;
    public ActionCallback callback;
    RoundFrameLayout moreButtonHolder;
    public ConstraintLayout toolbarLayout;
    private ImageView previewImage;
    private ImageButton expandButton;
    private ImageButton filterButton;
    ImageButton stickerButton;
    ImageButton beautyButton;
    public ImageButton flashButton;
    private ImageButton timerButton;
    private ImageButton autoSaveButton;
    private ImageButton settingsButton;
    public TextView flashText;
    private TextView timerText;
    private TextView autoSaveText;
    TextView statusText;
    SwitchButton switchButton;
    private StringScrollPicker pickerView;
    /**
     * Fades the toolbar out when filter, sticker or beauty is tapped. collapse reverses it and
     * clears its shown flag.
     */
    private FadeOutAnimator toolbarFadeOut;
    private Animation expandAnimation;
    /**
     * The one fade instance that animateView starts, shared by every view passed to it.
     */
    private Animation fadeAnimation;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the view is returned to the fragment host, which attaches
        // it to container.
        rootView = inflater.inflate(R.layout.as, container, false);
        viewStub = rootView.findViewById(R.id.eq);
        toolbarLayout = rootView.findViewById(R.id.bp);
        contentLayout = rootView.findViewById(R.id.bt);
        expandButton = rootView.findViewById(R.id.aw);
        filterButton = rootView.findViewById(R.id.au);
        stickerButton = rootView.findViewById(R.id.b8);
        beautyButton = rootView.findViewById(R.id.aj);
        flashText = rootView.findViewById(R.id.j9);
        timerText = rootView.findViewById(R.id.jd);
        autoSaveText = rootView.findViewById(R.id.j4);
        statusText = rootView.findViewById(R.id.jc);
        flashButton = rootView.findViewById(R.id.av);
        // The normal and selected images let each later setSelected call switch the icon without
        // any extra code.
        DrawableBuilder.selector()
            .normal(getContext(), R.drawable.dk)
            .selected(getContext(), R.drawable.dj)
            .applyTo(flashButton);
        timerButton = rootView.findViewById(R.id.bc);
        DrawableBuilder.selector()
            .normal(getContext(), R.drawable.dg)
            .selected(getContext(), R.drawable.df)
            .applyTo(timerButton);
        autoSaveButton = rootView.findViewById(R.id.an);
        DrawableBuilder.selector()
            .normal(getContext(), R.drawable.ed)
            .selected(getContext(), R.drawable.ec)
            .applyTo(autoSaveButton);
        settingsButton = rootView.findViewById(R.id.b2);
        switchButton = rootView.findViewById(R.id.ai);

        // Its return value is discarded. The same call comes before every static PrefsHelper read
        // and write in this class.
        PrefsHelper.getInstance(getContext());
        // Each restore only acts when the stored flag is true; otherwise the layout's default
        // state stays. Colour cb marks an enabled label and ca a disabled one, as onClick also
        // uses them.
        if (PrefsHelper.isCameraAutoSave()) {
            autoSaveButton.setSelected(true);
            autoSaveText.setTextColor(getContext().getResources().getColor(R.color.cb));
        }

        PrefsHelper.getInstance(getContext());
        if (PrefsHelper.isCameraCountCapture()) {
            timerButton.setSelected(true);
            timerText.setTextColor(getContext().getResources().getColor(R.color.cb));
        }

        PrefsHelper.getInstance(getContext());
        if (PrefsHelper.isCameraTouchCapture()) {
            // The check listener is attached only further down, so this restore neither stores the
            // flag again nor starts the fade on moreButtonHolder.
            switchButton.setSelected(true);
            switchButton.setChecked(true);
        }

        // Background for the switch: a left-to-right gradient c5 to c3 with stroke width w in the
        // normal state, and c4 to c2 with stroke width v when selected. Both states use corner
        // radius u.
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
        moreButtonHolder = rootView.findViewById(R.id.it);
        // Both holders get the same solid cf background with a corner radius of 7.
        DrawableBuilder.gradientBuilder()
            .cornerRadius(getContext(), 7.0F)
            .solidColor(getContext().getResources().getColor(R.color.cf))
            .applyTo(moreButtonHolder);
        lastPhotoHolder = rootView.findViewById(R.id.iu);
        DrawableBuilder.gradientBuilder()
            .cornerRadius(getContext(), 7.0F)
            .solidColor(getContext().getResources().getColor(R.color.cf))
            .applyTo(lastPhotoHolder);
        pickerView = rootView.findViewById(R.id.fw);
        previewImage = rootView.findViewById(R.id.ed);
        DrawableBuilder.GradientBuilder ovalBuilder = DrawableBuilder.gradientBuilder();
        // The oval shape is set on the builder field before the colour and stroke are added.
        ovalBuilder.shape = GradientDrawable.OVAL;
        ovalBuilder
            .solidColor(getContext().getResources().getColor(R.color.c0))
            .stroke(getContext(), getContext().getResources().getInteger(R.integer.t), getContext().getResources().getColor(R.color.c1))
            .applyTo(previewImage);
        // The eight buttons share one listener. onClick tells them apart by view id.
        expandButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        stickerButton.setOnClickListener(this);
        beautyButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        timerButton.setOnClickListener(this);
        autoSaveButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        // Checking stores the touch-capture flag and starts the fade on moreButtonHolder.
        // Unchecking stores it and stops the fade.
        switchButton.setOnCheckedChangeListener(isChecked -> {
            if (isChecked) {
                switchButton.setSelected(true);
                PrefsHelper.getInstance(getContext());
                PrefsHelper.setCameraTouchCapture(true);
                statusText.setText(R.string.be);
                animateView(moreButtonHolder);
            } else {
                switchButton.setSelected(false);
                PrefsHelper.getInstance(getContext());
                PrefsHelper.setCameraTouchCapture(false);
                moreButtonHolder.clearAnimation();
            }
        });
        // The picker shows the entries of string array a. The index of the chosen entry is passed
        // to the listener below.
        List<String> modeNames = Arrays.asList(getContext().getResources().getStringArray(R.array.a));
        pickerView.setData(modeNames);
        // Position 0 shows beautyButton and hides stickerButton (GONE); position 1 does the
        // reverse. Any other position leaves both as they are but is still forwarded to callback.
        pickerView.setOnSelectedListener(position -> {
            switch (position) {
                case 0:
                    stickerButton.setVisibility(View.GONE);
                    beautyButton.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    stickerButton.setVisibility(View.VISIBLE);
                    beautyButton.setVisibility(View.GONE);
                    break;
                default:
            }

            if (callback != null) {
                callback.onModeSelected(position);
            }
        });
        // Starts on position 1, the case that shows stickerButton and hides beautyButton.
        pickerView.setSelectedPosition(1);
        // The animators are created after the listeners, yet onClick and collapse use them without
        // null checks. They are safe to use only once onCreateView has returned.
        toolbarFadeOut = new FadeOutAnimator(toolbarLayout);
        expandHelper = new FadeInAnimator(contentLayout);
        expandHelper.setInterpolator(new DecelerateInterpolator());
        // expandAnimation plays on the expand button at each toggle. fadeAnimation is the shared
        // fade used by animateView.
        expandAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.k);
        fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.aq);
        return rootView;
    }


    /**
     * Collapses the panel: reverses the toolbar fade only if it is shown, hides the expanded
     * content and reports collapsed. Unlike onClick, this tolerates a null callback.
     */
    public final void collapse() {
        if (toolbarFadeOut.shown) {
            toolbarFadeOut.reverse();
            // The shown flag is cleared by hand here after the reverse.
            toolbarFadeOut.shown = false;
        }

        expandHelper.hide();
        if (callback != null) {
            callback.onExpandChanged(false);
        }
    }

    /**
     * Stops any running animation on the two rounded holders, including the fade animateView
     * starts on moreButtonHolder.
     */
    public final void clearAnimations() {
        moreButtonHolder.clearAnimation();
        lastPhotoHolder.clearAnimation();
    }

    @Override
    public void onClick(View v) {
        // The ids map to the views bound in onCreateView: aj beauty, an auto-save, au filter, av
        // flash, aw expand, b2 settings, b8 sticker, bc timer.
        switch (v.getId()) {
            // Filter, sticker and beauty each fade the toolbar out before notifying callback.
            // collapse later brings it back.
            case R.id.aj:
                toolbarFadeOut.show();
                callback.onBeautyClick();
                break;
            case R.id.an:
                // The selected state is the source of truth: each tap flips it and stores the
                // auto-save flag to match, with the label colour following.
                if (autoSaveButton.isSelected()) {
                    autoSaveButton.setSelected(false);
                    PrefsHelper.getInstance(getContext());
                    PrefsHelper.setCameraAutoSave(false);
                    autoSaveText.setTextColor(getContext().getResources().getColor(R.color.ca));
                } else {
                    autoSaveButton.setSelected(true);
                    PrefsHelper.getInstance(getContext());
                    PrefsHelper.setCameraAutoSave(true);
                    autoSaveText.setTextColor(getContext().getResources().getColor(R.color.cb));
                }
                break;
            case R.id.au:
                toolbarFadeOut.show();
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
                expandButton.startAnimation(expandAnimation);
                if (expandHelper.shown) {
                    expandHelper.hide();
                    callback.onExpandChanged(false);
                } else {
                    if (!expandHelper.shown) {
                        expandHelper.start();
                        // The shown flag is set by hand after start, so the next tap on expand
                        // takes the hide branch.
                        expandHelper.shown = true;
                    }
                    callback.onExpandChanged(true);
                }
                // Any expand or collapse stops the fade that the timer or touch-capture flag may
                // have started on moreButtonHolder.
                moreButtonHolder.clearAnimation();
                break;
            case R.id.b2: {
                try {
                    Analytics.reportEvent(getContext(), "camera_1");
                } catch (Exception e) {
                    // a failed analytics event must not block opening the settings
                }
                // Opens the settings screen from the host activity. This case makes no use of
                // callback.
                SettingActivity.startSettings(getActivity());
                break;
            }
            case R.id.b8:
                toolbarFadeOut.show();
                callback.onStickerClick();
                break;
            case R.id.bc:
                // Turning the timer flag off also stops the fade. Turning it on sets its own status
                // text before restarting the fade, the same way the touch-capture flag does.
                if (timerButton.isSelected()) {
                    timerButton.setSelected(false);
                    PrefsHelper.getInstance(getContext());
                    PrefsHelper.setCameraCountCapture(false);
                    timerText.setTextColor(getContext().getResources().getColor(R.color.ca));
                    moreButtonHolder.clearAnimation();
                } else {
                    timerButton.setSelected(true);
                    PrefsHelper.getInstance(getContext());
                    PrefsHelper.setCameraCountCapture(true);
                    timerText.setTextColor(getContext().getResources().getColor(R.color.cb));
                    statusText.setText(R.string.bg);
                    animateView(moreButtonHolder);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null view is ignored. Restarting the shared fadeAnimation on a view restarts the same
     * fade.
     */
    public final void animateView(View view) {
        if (view != null) {
            view.startAnimation(fadeAnimation);
        }
    }

    /**
     * Implemented by the panel's owner. onFlashChanged receives the new selected state,
     * onModeSelected the picker index, and onExpandChanged true on expand and false on collapse.
     */
    public interface ActionCallback {
        void onFlashChanged(boolean enabled);

        void onModeSelected(int position);

        void onExpandChanged(boolean expanded);

        void onFilterClick();

        void onStickerClick();

        void onBeautyClick();
    }
}
