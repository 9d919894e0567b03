/*
 * Holds one view and one animation so that starting the animation can be handed around as a
 * Runnable; run starts it on the view.
 */
package com.mivorio.dev640283.app692965;

import android.view.View;
import android.view.animation.Animation;

/** Starts an animation on a view when run. */
final class StartAnimationTask implements Runnable {

    private final View view;

    private final Animation animation;

    StartAnimationTask(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
