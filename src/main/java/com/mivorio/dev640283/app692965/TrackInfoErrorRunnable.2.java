package com.mivorio.dev640283.app692965;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Podcast27184 owner;

    TrackInfoErrorRunnable(Podcast27184 podcast) {
        owner = podcast;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner serves as the toast's Context.
        Toast t = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        t.show();
    }
}
