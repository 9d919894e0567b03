/*
 * Listens for a track lookup made for one AudioItem. A result is passed with the item to
 * podcast.showTrackInfo, while an error only records the response text in podcast.lastHtml, and
 * only for codes -1 and -3.
 */
package com.mivorio.dev640283.app692965;

final class TrackLookupListener implements AudioListeners.Listener 
{
	final Podcast27181 podcast;
	final AudioItem item;
	
	
	TrackLookupListener(Podcast27181 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	
	@Override
	public final void onResult(final LookupResult stats) 
	{
		podcast.showTrackInfo(item, stats);
	}


	@Override
	public final void onError(final String data, final int errorCode) 
	{
		// Keep the server's response text for these error codes.
		switch (errorCode)
		{
			case -3:
			case -1:
				// Any other code leaves lastHtml unchanged and shows nothing.
				podcast.lastHtml = data;
				break;
		}
	}
}
