/*
 * When run, closes dialog 3 and then shows the unable_to_get_track_info string to the user as a
 * long toast on the activity.
 */
package com.mivorio.dev640283.app692965;

import android.widget.Toast;

final class Podcast27179_TrackInfoFailed implements Runnable {
    final Podcast27179 podcast;

    Podcast27179_TrackInfoFailed(Podcast27179 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Closes dialog 3.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
