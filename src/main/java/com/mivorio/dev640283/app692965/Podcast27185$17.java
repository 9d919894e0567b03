package com.mivorio.dev640283.app692965;

final class Podcast27185$17 implements Runnable
{
  final Podcast27185 this$0;
  final AudioItem val$item;

  Podcast27185$17(Podcast27185 podcast, AudioItem item)
  {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.cancel_loading();
    this.this$0.reuseDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateView();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
