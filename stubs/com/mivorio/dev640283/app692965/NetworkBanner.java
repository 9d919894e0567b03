// Stand-in for the ad network's banner: a plain placeholder bar with the word "Ad"
// (stubs/res/layout/ad_placeholder_banner.xml).
package com.mivorio.dev640283.app692965;

import android.app.Activity;
import android.view.View;

final class NetworkBanner extends AbstractSlideBanner {

    @Override
    protected int getLayoutId() {
        return R.layout.ad_placeholder_banner;
    }

    @Override
    protected boolean canShow() {
        return true;
    }

    @Override
    protected boolean onViewInflated(Activity activity, View view) {
        return true;
    }
}
