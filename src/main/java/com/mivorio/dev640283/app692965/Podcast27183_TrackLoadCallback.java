/*
 * Listener for one AudioItem's lookup: a result goes to the host's showTrackInfo together with
 * that item. Error codes -3 and -1 store the message in lastBadHtml, and any other code is
 * ignored.
 */
package com.mivorio.dev640283.app692965;

final class Podcast27183_TrackLoadCallback implements AudioListeners.Listener
{

	@Override
	public final void onResult(final LookupResult stats)
	{
		 podcast.showTrackInfo(audioItem, stats);
	}

	@Override
	public final void onError(String message, int code)
	{
		switch(code){
			case -3:
			case -1:
				podcast.lastBadHtml = message;
				break;
		}
	}

	Podcast27183_TrackLoadCallback(Podcast27183 inPodcast, AudioItem audioItem)
	{
		podcast = inPodcast;
		this.audioItem = audioItem;
	}

	final Podcast27183 podcast;
	final AudioItem audioItem;


}
