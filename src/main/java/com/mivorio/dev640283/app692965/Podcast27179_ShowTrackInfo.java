/*
 * A callback that, once track info arrives, removes dialog 3 and fills the podcast's track-info
 * fields. The title and description come from the item; artist, album and year come from the info.
 * It then refreshes the views, hides the earlier info and shows dialog 2.
 */
package com.mivorio.dev640283.app692965;

final class Podcast27179_ShowTrackInfo implements TrackInfoCallback {
    final Podcast27179 podcast;
    final AudioItem item;

    Podcast27179_ShowTrackInfo(Podcast27179 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(3);
        Podcast27179.clearTrackInfoDialog(podcast);

        podcast.trackInfoTitle = item.title;
        // A null info gives empty strings, not nulls, for artist, album and year.
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;

        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast27179.updateTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        Podcast27179.hideTrackInfo(podcast);
        podcast.showDialog(2);
    }
}
