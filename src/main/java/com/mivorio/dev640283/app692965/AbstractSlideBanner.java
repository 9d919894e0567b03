/*
 * Shows a slide-in banner whose layout and setup come from a subclass, then can hide it after a
 * delay. show() inflates getLayoutId() only when canShow() allows it, lets onViewInflated()
 * configure the view, and adds it to the given container. For TOP or BOTTOM docking, and only if
 * BannerHelper.HideAnimation allows it, a 500 ms slide-out is scheduled 20 seconds later. The
 * activity hooks do nothing here and are left for subclasses to override.
 */
package com.mivorio.dev640283.app692965;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class AbstractSlideBanner {

    BannerListener listener = null;

    boolean shown = false;

    private boolean dismissed = false;


    protected abstract int getLayoutId();


    protected abstract boolean canShow();


    protected void onActivityResumed(Activity activity) { }


    protected void onActivityStopped(Activity activity) { }


    protected void onActivityAttached(Activity activity) { }


    /**
     * Configure an inflated view
     *
     * @param view The inflated view
     */
    protected abstract boolean onViewInflated(Activity activity, View view);


    /**
     * Returns true only when the activity and container are non-null, canShow() is true, and
     * inflation yields a view. The view is added whether onViewInflated returns true or false, and
     * the hide is scheduled only after addView.
     */
    public boolean show(final Activity activity, ViewGroup viewGroup, int dock) {
        boolean result = false;
        
        if ((activity != null) && (viewGroup != null)) {
            LayoutInflater inflater = activity.getLayoutInflater();
            int layout = getLayoutId();

            View v = null;
            if (canShow() && (inflater != null)) {
                // With a null root, layout params declared on the layout's root element are not
                // applied, so addView gives the view the container's default params.
                v = inflater.inflate(layout, null);
                if (v != null) {
                    onViewInflated(activity, v);
                }
            }
            if (v != null) {
                viewGroup.addView(v);
                result = true;

                final View viewFinal = v;

                // After 20 seconds the banner slides out of view
                switch (dock) {
                    case BannerHelper.Dock.BOTTOM:
                        if (BannerHelper.HideAnimation.isAllowed(activity)) {
                            // Slides downwards
                            Handler handler = new Handler();

                            // Y moves from 0 to 1.0 of the view's own height, so the banner ends
                            // one full height below where it started.
                            TranslateAnimation showAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 1.0f);
                            showAnim.setDuration(500);
                            showAnim.setInterpolator(new AccelerateInterpolator(1.0f));
                            showAnim.setAnimationListener(new HideViewListener(viewFinal));

                            // The Handler is tied to the calling thread's looper, so show must run
                            // on a thread that has one; the animation starts 20000 ms after show
                            // returns.
                            handler.postDelayed(new StartAnimationTask(viewFinal, showAnim), 20000);
                        }
                        break;
                    case BannerHelper.Dock.TOP:
                        if (BannerHelper.HideAnimation.isAllowed(activity)) {
                            // Slides upwards
                            Handler handler = new Handler();

                            // Y ends at -1.0 of the view's height, so the banner finishes one full
                            // height above its start.
                            TranslateAnimation showAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, -1.0f);
                            showAnim.setDuration(500);
                            showAnim.setInterpolator(new AccelerateInterpolator(1.0f));
                            showAnim.setAnimationListener(new HideViewListener(viewFinal));

                            handler.postDelayed(new StartAnimationTask(viewFinal, showAnim), 20000);
                        }
                        break;
                    // Any other dock value leaves the banner on screen with no hide scheduled.
                    default:
                        break;
                }
            }
        }
        
        return result;
    }

}
