/*
 * A Runnable that shows track info built only from an AudioItem: after removing dialog 3, showing
 * play options and calling windDown, it sets the title and description from the item, clears the
 * other fields and shows dialog 2.
 */
package com.mivorio.dev640283.app692965;

final class ShowTrackInfoTask implements Runnable
{
    final Podcast27182 podcast;
    final AudioItem item;

    ShowTrackInfoTask(Podcast27182 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.showPlayOptions();
        podcast.windDown();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.fillTrackInfoFields();
        podcast.showingTrackInfo=true;
        podcast.showDialog(2);
    }
}
