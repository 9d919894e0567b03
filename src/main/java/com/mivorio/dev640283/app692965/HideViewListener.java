/*
 * Animation listener that sets its view to GONE when the animation ends, so a slide-out leaves the
 * view out of layout; start and repeat do nothing.
 */
package com.mivorio.dev640283.app692965;

import android.view.View;
import android.view.animation.Animation;

/** Hides a view when its animation ends. */
final class HideViewListener implements Animation.AnimationListener {

    private final View view;

    HideViewListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
