/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev640283.app692965;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable
{
    final Podcast27182 podcast;

    TrackInfoFailure(Podcast27182 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
