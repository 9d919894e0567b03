/*
 * A Runnable that shows the track-info dialog for one item. It removes dialog 3, clears and hides
 * the earlier info, and fills the title and description from the item with the other fields blank.
 * Then it refreshes the views and shows dialog 2.
 */
package com.mivorio.dev640283.app692965;

final class Podcast27180_ShowItemInfo implements Runnable {
    final Podcast27180 podcast;
    final AudioItem item;

    Podcast27180_ShowItemInfo(Podcast27180 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast27180.clearTrackInfoDialog(podcast);
        Podcast27180.hideTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast27180.updateTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
