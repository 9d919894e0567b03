package com.mivorio.dev640283.app692965;

import android.widget.Toast;

// Class Podcast27183$18

final class Podcast27183$18 implements Runnable
{

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. The progress dialog is dismissed first, so it does
		// not stay up behind the message.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}

	Podcast27183$18(Podcast27183 inPodcast)
	{
		podcast = inPodcast;
	}

	final Podcast27183 podcast;
}
