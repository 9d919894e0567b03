package com.mivorio.dev640283.app692965;

final class Podcast27185$16 implements TrackInfoCallback
{
  final Podcast27185 this$0;
  final AudioItem val$item;

  Podcast27185$16(Podcast27185 podcast, AudioItem item)
  {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is closed before dialog 2 opens.
    this.this$0.removeDialog(3);
    this.this$0.cancel_loading();
    this.this$0.trackInfoTitle = this.val$item.title;
    // When trackInfo is null, the fields are blanked so values from an earlier item are not shown.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateView();
    // Set before showDialog so the dialog is built in track-info mode.
    this.this$0.showingTrackInfo = true;
    this.this$0.reuseDialog();
    this.this$0.showDialog(2);
  }
}
