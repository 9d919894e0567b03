package com.mivorio.dev640283.app692965;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * The app's face to the ad network: the banner slot, the interstitial gate before a screen
 * opens, and the life-cycle hooks the screens call.
 */
final class AdHelper {

    private static InterstitialHelperBase interstitial;

    private static AbstractSlideBanner banner;

    private AdHelper() {
    }

    static void init() {
        interstitial = new NetworkInterstitial();
        banner = new NetworkBanner();
    }

    /** Shows the banner docked at the bottom of the given container. */
    static void loadBanner(Activity activity, ViewGroup adContainer) {
        banner.show(activity, adContainer, BannerHelper.Dock.BOTTOM);
    }

    /** Runs the action through the interstitial, which decides when it runs. */
    static void launch(Activity activity, Runnable action) {
        interstitial.showInterstitial(activity, action);
    }

    static void onActivityRestart() {
    }

    static void onActivityStopped(Activity activity) {
        banner.onActivityStopped(activity);
    }

    static void interstitialFinished() {
    }
}
