/*
 * Gives a view an elevation that follows its state: applyElevation builds a StateListAnimator of
 * elevation animations and installs it, replacing any animator the view already had.
 */
package com.belribex.moe;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.view.View;

/**
 * 高度阴影动画
 */
public final class ElevationAnimations {

    private static final int[] STATE_LIST_ANIMATOR_ATTRS = {
            android.R.attr.stateListAnimator
    };

    public static void applyElevation(final View view, final float elevation) {
        final int duration = view.getResources().getInteger(R.integer.app_bar_elevation_anim_duration);
        StateListAnimator sla = new StateListAnimator();
        // Entries are matched in the order added, so this narrower one must come first. The minus
        // sign means state_collapsed must be absent, which keeps an enabled, collapsible, expanded
        // view at 0.
        sla.addState(new int[]{
                        android.R.attr.enabled,
                        R.attr.state_collapsible,
                        -R.attr.state_collapsed},
                ObjectAnimator.ofFloat(view, "elevation", 0f)
                        .setDuration(duration));
        sla.addState(new int[]{android.R.attr.enabled},
                ObjectAnimator.ofFloat(view, "elevation", elevation)
                        .setDuration(duration));

        // An empty state set matches anything, so a disabled view drops to 0 at once.
        sla.addState(new int[0],
                ObjectAnimator.ofFloat(view, "elevation", 0f)
                        .setDuration(0));
        view.setStateListAnimator(sla);
    }
}
