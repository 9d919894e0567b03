package com.mivorio.dev640283.app692965;

import android.app.Activity;

/** Where a banner docks, and whether it may slide out. */
final class BannerHelper {

    static final class Dock {
        static final int TOP = 0;
        static final int BOTTOM = 1;
    }

    static final class HideAnimation {
        static boolean isAllowed(Activity activity) {
            return true;
        }
    }

    private BannerHelper() {
    }
}
