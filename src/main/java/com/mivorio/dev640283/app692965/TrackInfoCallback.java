/*
 * Fills in the owning screen's track details once a tag lookup for an audio item finishes, then
 * shows them.
 */
package com.mivorio.dev640283.app692965;

final class Podcast27184TrackInfoCallback implements TrackInfoCallback {

    final Podcast27184 owner;
    final AudioItem item;

    Podcast27184TrackInfoCallback(Podcast27184 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    /**
     * Title and description always come from the item; when no tags arrived, artist, album and
     * year become empty strings. Dialog 3 is removed and clearTrackInfoRequest runs before the
     * view is refreshed and dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Podcast27184.clearTrackInfoRequest(owner);
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Podcast27184.refreshTrackInfoView(owner);
        owner.showingTrackInfo = true;
        Podcast27184.logTrackInfoShown(owner);
        owner.showDialog(2);
    }
}

/** Told the tags AssetInfoTask or RemoteInfoTask read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
