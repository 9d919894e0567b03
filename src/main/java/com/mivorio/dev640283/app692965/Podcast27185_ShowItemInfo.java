/*
 * When run, closes dialog 3, cancels loading and reuses the dialog, then fills the track fields
 * from the item's title and description only, refreshes the view and opens dialog 2.
 */
package com.mivorio.dev640283.app692965;

final class Podcast27185_ShowItemInfo implements Runnable
{
  final Podcast27185 podcast;
  final AudioItem item;

  Podcast27185_ShowItemInfo(Podcast27185 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.cancel_loading();
    this.podcast.reuseDialog();
    this.podcast.trackInfoTitle = this.item.title;
    // Artist, album, year and shoutcast are blanked so values from an earlier item are not shown.
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.updateView();
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
