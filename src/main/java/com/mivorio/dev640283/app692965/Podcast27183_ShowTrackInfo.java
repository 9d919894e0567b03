/*
 * Callback that follows the same steps as Podcast27183_ShowItemInfo, but when a track lookup
 * finishes it takes artist, album and year from the TrackInfo. It falls back to empty strings when
 * the lookup returns null, while title and description still come from the AudioItem.
 */
package com.mivorio.dev640283.app692965;

final class Podcast27183_ShowTrackInfo implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		podcast.trackInfoTask = null; podcast.pendingTrackInfoItem = null;
		podcast.trackInfoTitle = audioItem.title;
		if(trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

	Podcast27183_ShowTrackInfo(Podcast27183 inPodcast, AudioItem audioItem)
	{
		podcast = inPodcast;
		this.audioItem = audioItem;
	}

	final Podcast27183 podcast;
	final AudioItem audioItem;


}
