/*
 * Fades a view out by mapping the animated 0-to-1 value onto alpha 1 to 0 over 200 ms, e.g.
 * halfway gives alpha 0.5. show() starts the run once and sets shown, so repeated calls do
 * nothing. Visibility is never changed, so the view keeps its space at alpha 0.
 */
package com.belribex.moe;

import android.animation.ValueAnimator;
import android.view.View;

public final class FadeOutAnimator extends ValueAnimator {

    private View target;
    public boolean shown = false;

    public FadeOutAnimator(View view) {
        this.target = view;
        setFloatValues(0.0f, 1.0f);
        setDuration(200);
        addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                float num = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                FadeOutAnimator.this.target.setAlpha(1.0f - num);
            }
        });
    }

    public final void show() {
        if (!this.shown) {
            start();
            this.shown = true;
        }
    }
}
