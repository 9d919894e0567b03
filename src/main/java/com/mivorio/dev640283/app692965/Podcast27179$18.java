package com.mivorio.dev640283.app692965;

import android.widget.Toast;

final class Podcast27179$18 implements Runnable {
    final Podcast27179 podcast;

    Podcast27179$18(Podcast27179 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Closes dialog 3. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
