package com.mivorio.dev640283.app692965;

import android.widget.Toast;

final class Podcast27180$18 implements Runnable {
    final Podcast27180 podcast;

    Podcast27180$18(Podcast27180 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Closes dialog 3. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
