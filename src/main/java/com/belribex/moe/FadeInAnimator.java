/*
 * Fades a view in by driving its alpha from 0 to 1 over 200 ms, and ties its visibility to the
 * shown flag. At the start of a run, a view not marked shown is made VISIBLE so the fade can be
 * seen. At the end it is left VISIBLE if shown is true and GONE otherwise. hide() plays the same
 * animation backwards, and only hide() in this class writes shown.
 */
package com.belribex.moe;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

public final class FadeInAnimator extends ValueAnimator {

    private View target;
    /**
     * Read when the animation ends to choose between VISIBLE and GONE.
     */
    public boolean shown = false;

    public FadeInAnimator(View view) {
        this.target = view;
        setFloatValues(0.0f, 1.0f);
        setDuration(200);
        addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                float num = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                FadeInAnimator.this.target.setAlpha(num);
            }
        });
        addListener(new AnimatorListener() {
            @Override
            public final void onAnimationCancel(Animator animator) {
            }

            @Override
            public final void onAnimationEnd(Animator animator) {
                // After hide() has set shown to false, the reversed run ends at alpha 0 and the
                // view is removed from layout with GONE.
                if (FadeInAnimator.this.shown) {
                    FadeInAnimator.this.target.setVisibility(View.VISIBLE);
                } else {
                    FadeInAnimator.this.target.setVisibility(View.GONE);
                }
            }

            @Override
            public final void onAnimationRepeat(Animator animator) {
            }

            @Override
            public final void onAnimationStart(Animator animator) {
                if (!FadeInAnimator.this.shown) {
                    FadeInAnimator.this.target.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * This is a no-op unless shown is true. reverse() runs alpha from its current value back
     * toward 0.
     */
    public final void hide() {
        if (this.shown) {
            reverse();
            this.shown = false;
        }
    }
}
