/*
 * Fills the podcast screen's track-info fields from the audio item and the tags read for it, after
 * removing dialog 3 and stopping the loading, then shows dialog 2.
 */
package com.mivorio.dev640283.app692965;

final class Podcast27185_ShowTrackInfo implements TrackInfoCallback
{
  final Podcast27185 podcast;
  final AudioItem item;

  Podcast27185_ShowTrackInfo(Podcast27185 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.cancel_loading();
    this.podcast.trackInfoTitle = this.item.title;
    // A null trackInfo sets artist, album and year to "" rather than null; the title and
    // description always come from the item.
    if (trackInfo != null)
    {
      this.podcast.trackInfoArtist = trackInfo.artist;
      this.podcast.trackInfoAlbum = trackInfo.album;
      this.podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.updateView();
    this.podcast.showingTrackInfo = true;
    this.podcast.reuseDialog();
    this.podcast.showDialog(2);
  }
}
