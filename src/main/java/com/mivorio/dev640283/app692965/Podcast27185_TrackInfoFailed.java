/*
 * When run, closes dialog 3 and then shows the unable_to_get_track_info string to the user as a
 * long toast on the activity.
 */
package com.mivorio.dev640283.app692965;

import android.widget.Toast;

final class Podcast27185_TrackInfoFailed implements Runnable
{
  final Podcast27185 podcast;

  Podcast27185_TrackInfoFailed(Podcast27185 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
