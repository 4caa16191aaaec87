/*
 * Moves a view down by up to maxOffset pixels over 200 ms and shrinks it in proportion to the
 * distance moved. show() plays the animation forward and hide() plays it back. The running flag
 * makes each call a no-op when the view is already in that state.
 */
package com.belribex.moe;

import android.animation.ValueAnimator;
import android.view.View;

public final class SlideScaleAnimator extends ValueAnimator {

    /**
     * This flag marks whether the view is in the shifted state, not whether an animation is
     * currently playing.
     */
    private boolean running = false;
    private View target;
    private int maxOffset;

    /**
     * maxOffset is the full downward shift in pixels. It must not be zero, because it divides the
     * scale step.
     */
    public SlideScaleAnimator(View view, int maxOffset) {
        this.target = view;
        this.maxOffset = maxOffset;
        setIntValues(0, maxOffset);
        setDuration(200);
        addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                int num = (Integer) valueAnimator.getAnimatedValue();
                // shrinks to 74% at the full offset
                SlideScaleAnimator.this.target.setTranslationY(num);
                // Scale falls linearly with the offset, e.g. maxOffset 100 and num 50 give 1 - 50
                // × 0.26 / 100 = 0.87.
                SlideScaleAnimator.this.target.setScaleX((float) (1.0d - num * 0.26d / SlideScaleAnimator.this.maxOffset));
                SlideScaleAnimator.this.target.setScaleY((float) (1.0d - num * 0.26d / SlideScaleAnimator.this.maxOffset));
            }
        });
    }

    public final void show() {
        if (!this.running) {
            start();
            this.running = true;
        }
    }

    public final void hide() {
        if (this.running) {
            reverse();
            this.running = false;
        }
    }
}
