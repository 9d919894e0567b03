/*
 * A callback that shows track info for one AudioItem in dialog 2: the title and description come
 * from the item, and the artist, album and year come from the TrackInfo, or are empty strings when
 * it is null. Unlike ShowTrackInfoTask, it calls windDown after filling the fields and before
 * showing the dialog.
 */
package com.mivorio.dev640283.app692965;

final class TrackInfoReceiver implements TrackInfoCallback
{
    final Podcast27182 podcast;
    final AudioItem item;

    TrackInfoReceiver(Podcast27182 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        podcast.removeDialog(3);
        podcast.showPlayOptions();
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null)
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
        podcast.trackInfoDescription = item.description;
        podcast.fillTrackInfoFields();
        podcast.showingTrackInfo=true;
        podcast.windDown();
        podcast.showDialog(2);
    }
}
