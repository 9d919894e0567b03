/*
 * A Runnable that starts the given intent from the given activity when run, so the launch can wait
 * behind an interstitial.
 */
package com.mivorio.dev640283.app692965;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen once the interstitial lets it. */
final class AdLaunchAction implements Runnable {

    private final Activity activity;

    private final Intent intent;

    AdLaunchAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
