/*
 * Shows the SeekBar's progress as a number in a separate, non-focusable window placed above the
 * thumb. showPopup lazily sets up the WindowManager and layout parameters, adds the label if it is
 * absent, and scales and fades it in. updatePopup then moves and relabels it while the value
 * changes. hidePopup starts a delayed fade-out that removes the label when it completes. The hide
 * animation is kept in animatorSet, so a later showPopup can cancel it and reuse the
 * still-attached label.
 */
package com.belribex.moe;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Floating label that follows a SeekBar thumb in its own window. The label view exists only
 * between showPopup() and the end of a completed hidePopup() fade.
 */
public final class SeekBarProgressPopup {
    WindowManager windowManager;
    /**
     * Non-null only while the label is attached to the window; the completed fade in hidePopup
     * clears it.
     */
    TextView progressView;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Filled once with the SeekBar's position in its window. Once it is non-null, height and y are
     * already set.
     */
    private int[] seekBarLocation;
    /**
     * Holds the most recent hide animation so showPopup can cancel it; the show animation is not
     * stored here.
     */
    private AnimatorSet animatorSet;

    /**
     * Does nothing once the label has been removed, so calls after a finished hidePopup() are
     * harmless. showPopup() must run again to bring the label back.
     */
    public final void updatePopup(SeekBar seekBar, int progress) {
        if (this.progressView != null) {
            // The position is updated first so that updateViewLayout applies the new x and width
            // together with the new text.
            updatePosition(seekBar, progress);
            this.windowManager.updateViewLayout(this.progressView, this.layoutParams);
            this.progressView.setText(String.valueOf(progress));
        }
    }

    public final void showPopup(SeekBar seekBar) {
        Context context = seekBar.getContext();
        int progress = seekBar.getProgress();
        // The window parameters are built only once; later calls reuse them and change only size
        // and position.
        if (this.windowManager == null) {
            this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            this.layoutParams = new WindowManager.LayoutParams();
            // Not focusable and not touch modal, so key input and touches outside the label keep
            // going to the app window and the drag on the SeekBar continues.
            this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            this.layoutParams.gravity = Gravity.TOP | Gravity.START;
            this.layoutParams.format = PixelFormat.TRANSLUCENT;
            this.layoutParams.windowAnimations = 0;
        }

        // Must follow the setup above because it writes into layoutParams, and must precede
        // addView so the label first appears in the right place.
        updatePosition(seekBar, progress);
        if (this.progressView == null) {
            this.progressView = new TextView(context);
            this.progressView.setTextColor(Color.parseColor("#ffffffff"));
            this.progressView.setTextSize(14.0F);
            this.progressView.setGravity(Gravity.CENTER);
            this.progressView.setScaleX(0.5F);
            this.progressView.setScaleY(0.5F);
            // Starts at alpha 0 and half scale, the same state hidePopup ends in, so a new label
            // grows in from invisible.
            this.progressView.setAlpha(0.0F);
            this.progressView.setShadowLayer(1.0F, 0.0F, 1.0F, -1509949440);
            DrawableBuilder.GradientBuilder background = DrawableBuilder.gradientBuilder().solidColor("#00000000");
            background.cornerRadius = dpToPx(context, 16.0F);
            background.strokeWidth = DensityUtil.dpToPx(context, 0.2F);
            background.strokeColor = Color.parseColor("#00000000");
            background.applyTo(this.progressView);
            this.windowManager.addView(this.progressView, this.layoutParams);
        }

        this.progressView.setText(String.valueOf(progress));
        if (this.progressView != null) {
            // Cancelling a pending hide sets its listener's cancelled flag, so the label stays
            // attached instead of being removed.
            if (this.animatorSet != null) {
                this.animatorSet.cancel();
            }

            // Each animation starts from the view's current value, so a half-faded label grows
            // back from where it is instead of jumping.
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(this.progressView, "alpha", this.progressView.getAlpha(), 0.95F);
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(this.progressView, "scaleX", this.progressView.getScaleX(), 1.0F);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(this.progressView, "scaleY", this.progressView.getScaleY(), 1.0F);
            AnimatorSet animSet = new AnimatorSet();
            animSet.setDuration(100L);
            animSet.play(alphaAnim).with(scaleXAnim).with(scaleYAnim);
            animSet.start();
        }
    }

    /**
     * Width follows the digit count of seekBar.getProgress(), not the progress argument: 27, 32 or
     * 37 dp for values under 10, under 100, and larger. x maps progress across the padded track,
     * then subtracts half the width to center the label. For example, width 600 px, paddings 20,
     * max 100, progress 50 and density 2 give a width of 64 and x = 560*50/100 + 20 - 32 = 268.
     * getMax() must not be 0, or the integer division throws.
     */
    private void updatePosition(SeekBar seekBar, int progress) {
        int currentProgress = seekBar.getProgress();
        int width;
        if (currentProgress < 10) {
            width = dpToPx(seekBar.getContext(), 27.0F);
        } else if (currentProgress < 100) {
            width = dpToPx(seekBar.getContext(), 32.0F);
        } else {
            width = dpToPx(seekBar.getContext(), 37.0F);
        }
        int x = (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * progress/seekBar.getMax() + seekBar.getPaddingLeft() - width / 2;

        this.layoutParams.width = width;
        this.layoutParams.x = x;
        // Height and y are set on the first call only and kept for the object's life: the label is
        // 32 dp high, with its top 37 dp above the SeekBar's top in its window.
        if (this.seekBarLocation == null) {
            this.layoutParams.height = dpToPx(seekBar.getContext(), 32.0F);
            this.seekBarLocation = new int[2];
            seekBar.getLocationInWindow(this.seekBarLocation);
            this.layoutParams.y = this.seekBarLocation[1] - dpToPx(seekBar.getContext(), 37.0F);
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel for positive values; for example,
     * density 1.5 and 27 dp give 40.5 + 0.5, which truncates to 41.
     */
    private static int dpToPx(Context context, float dp) {
        return (int)(context.getResources().getDisplayMetrics().density * dp + 0.5F);
    }

    public final void hidePopup() {
        if (this.progressView != null) {
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(this.progressView, "alpha", this.progressView.getAlpha(), 0.0F);
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(this.progressView, "scaleX", this.progressView.getScaleX(), 0.5F);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(this.progressView, "scaleY", this.progressView.getScaleY(), 0.5F);
            // Stored in the field so that a showPopup during the 400 ms delay or the fade can
            // cancel it.
            this.animatorSet = new AnimatorSet();
            this.animatorSet.setDuration(200L);
            this.animatorSet.playTogether(alphaAnim, scaleXAnim, scaleYAnim);
            // The 400 ms delay leaves room for a new showPopup() to cancel the fade before it starts.
            this.animatorSet.setStartDelay(400L);
            this.animatorSet.addListener(new Animator.AnimatorListener() {
                // Per-animation flag. cancel() calls onAnimationCancel before onAnimationEnd, so
                // onAnimationEnd can tell a cancelled fade from a finished one.
                private boolean cancelled;

                @Override
                public final void onAnimationStart(Animator animation) {
                    this.cancelled = false;
                }

                @Override
                public final void onAnimationEnd(Animator animation) {
                    if (!this.cancelled) {
                        if (progressView != null) {
                            progressView.setVisibility(View.INVISIBLE);

                            // removeView throws if the view is no longer attached to this window
                            // manager. That exception is ignored so that the field below is still
                            // cleared.
                            try {
                                windowManager.removeView(progressView);
                            } catch (Exception ignored) {

                            }

                            // Clearing the field makes updatePopup do nothing and makes the next
                            // showPopup create and add a fresh label.
                            progressView = null;
                        }
                    }
                }

                @Override
                public final void onAnimationCancel(Animator animation) {
                    this.cancelled = true;
                }

                @Override
                public final void onAnimationRepeat(Animator animation) {
                }
            });
            this.animatorSet.start();
        }
    }
}
