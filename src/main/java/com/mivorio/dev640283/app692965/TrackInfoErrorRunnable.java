/*
 * Two Runnables, for Podcast27181 and Podcast27184, close dialog 3 and show a long toast saying
 * track info could not be fetched, using the activity as the toast's context.
 */
package com.mivorio.dev640283.app692965;

import android.widget.Toast;

final class Podcast27181TrackInfoError implements Runnable 
{
	final Podcast27181 podcast;
	
	
	Podcast27181TrackInfoError(Podcast27181 podcast)
	{
		this.podcast = podcast;
	}
	
	
	@Override
	public final void run()
	{
		// Unlike the success paths, neither runnable touches the track info fields or the
		// showingTrackInfo flag.
		podcast.removeDialog(3);
		
		final Toast toast = Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}

final class TrackInfoErrorRunnable implements Runnable {

    final Podcast27184 owner;

    TrackInfoErrorRunnable(Podcast27184 podcast) {
        owner = podcast;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast t = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        t.show();
    }
}
