package com.mivorio.dev640283.app692965;

final class Podcast27181ShowTrackInfo implements Runnable 
{
	final Podcast27181 podcast;
	final AudioItem item;
	
	
	Podcast27181ShowTrackInfo(Podcast27181 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	
	/**
	 * Shows dialog 2 with only the item's title and description. It blanks the fields that an
	 * earlier lookup may have filled.
	 */
	@Override
	public final void run() 
	{
		podcast.removeDialog(3);
		podcast.dismissLoadingDialog();

		podcast.prepareTrackInfoDialog();
		
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		podcast.refreshTrackInfoViews();
		podcast.showingTrackInfo = true;
		
		podcast.showDialog(2);
	}
}
