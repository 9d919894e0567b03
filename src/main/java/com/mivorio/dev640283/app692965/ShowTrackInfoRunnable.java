/*
 * Two Runnables, one for Podcast27181 and one for Podcast27184, show the track info dialog for an
 * AudioItem using only its title and description. Each removes dialog 3, blanks the artist, album,
 * year and shoutcast fields, refreshes the views, marks track info as showing and shows dialog 2.
 */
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
	
	
	@Override
	public final void run() 
	{
		podcast.removeDialog(3);
		podcast.dismissLoadingDialog();

		podcast.prepareTrackInfoDialog();
		
		podcast.trackInfoTitle = item.title;
		// These fields are blanked so that values from a previously shown track do not stay in the
		// dialog.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		podcast.refreshTrackInfoViews();
		// Set before showDialog so the flag is already true while the dialog is being created.
		podcast.showingTrackInfo = true;
		
		podcast.showDialog(2);
	}
}

final class ShowTrackInfoRunnable implements Runnable {

    final Podcast27184 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Podcast27184 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner-side steps here are static helpers on Podcast27184 that take the owner,
        // whereas the other runnable calls instance methods.
        Podcast27184.clearTrackInfoRequest(owner);
        Podcast27184.logTrackInfoShown(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Podcast27184.refreshTrackInfoView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
