package com.mivorio.dev640283.app692965;

/** When an interstitial runs its pending action. */
final class AdState {
    static final int RUN_BEFORE_SHOW = 0;
    static final int RUN_AFTER_SHOW = 1;
    static final int RUN_ON_CLOSE = 2;
    static final int RUN_ON_CLOSE_OR_DISMISS = 3;

    private AdState() {
    }
}
