package com.mivorio.dev640283.app692965;

final class Podcast27185$15 implements AudioListeners.Listener
{
  final Podcast27185 this$0;
  final AudioItem val$item;

  Podcast27185$15(Podcast27185 podcast, AudioItem item)
  {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Codes -1 and -3 fall through to store the message in lastBadHtml. Any other code returns
    // with no change.
    switch (code)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.this$0.lastBadHtml = message;
  }

  @Override
  public final void onResult(LookupResult result)
  {
    // The lookup result and its item are passed on to the activity to show.
    this.this$0.showTrackInfoAsync(this.val$item, result);
  }
}
