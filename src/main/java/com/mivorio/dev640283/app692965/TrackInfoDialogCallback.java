/*
 * Fills the track info fields of a Podcast27181 from a TrackInfo lookup and shows dialog 2. The
 * title and description come from the AudioItem, while artist, album and year come from the lookup
 * when one was returned.
 */
package com.mivorio.dev640283.app692965;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
	final Podcast27181 podcast;
	final AudioItem item;
	
	
	TrackInfoDialogCallback(Podcast27181 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) 
	{
		podcast.removeDialog(3);
		podcast.dismissLoadingDialog();
		
		podcast.trackInfoTitle = item.title;
		
		// A null result still shows the dialog, with those three fields blanked rather than left
		// from an earlier track.
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		podcast.refreshTrackInfoViews();
		
		podcast.showingTrackInfo = true;
		
		// Unlike Podcast27181ShowTrackInfo, this prepares the dialog after the fields are set and
		// the views are refreshed.
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
