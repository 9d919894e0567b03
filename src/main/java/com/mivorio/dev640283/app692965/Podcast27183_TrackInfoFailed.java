package com.mivorio.dev640283.app692965;

import android.widget.Toast;

final class Podcast27183_TrackInfoFailed implements Runnable
{

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		// The progress dialog is dismissed first, so it does not stay up behind the message.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Podcast27183_TrackInfoFailed(Podcast27183 inPodcast)
	{
		podcast = inPodcast;
	}

	final Podcast27183 podcast;
}
