/*
 * Runnable that fills the host's track-info fields from an AudioItem alone, taking title and
 * description and leaving the other fields blank. It also clears any pending lookup, resets the
 * scroll position, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev640283.app692965;

final class Podcast27183_ShowItemInfo implements Runnable
{

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.trackInfoTask = null; podcast.pendingTrackInfoItem = null;
		podcast.trackInfoTitle = audioItem.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

	Podcast27183_ShowItemInfo(Podcast27183 inPodcast, AudioItem audioItem)
	{
		podcast = inPodcast;
		this.audioItem = audioItem;
	}

	final Podcast27183 podcast;
	final AudioItem audioItem;
}
