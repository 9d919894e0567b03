// Stand-in for the ad network's interstitial: it never has an ad loaded, so showInterstitial runs
// the pending action at once.
package com.mivorio.dev640283.app692965;

import android.app.Activity;

final class NetworkInterstitial extends InterstitialHelperBase {

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected int getAdState() {
        return AdState.RUN_ON_CLOSE;
    }

    @Override
    protected boolean show(Activity a) {
        return isLoaded() && canShow(a);
    }

    @Override
    protected boolean canShow(Activity a) {
        return a != null;
    }
}
