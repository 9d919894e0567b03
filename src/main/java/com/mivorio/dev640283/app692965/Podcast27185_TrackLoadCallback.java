/*
 * Passes a track lookup result for one audio item to the podcast's asynchronous display; errors
 * with code -1 or -3 store their message in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev640283.app692965;

final class Podcast27185_TrackLoadCallback implements AudioListeners.Listener
{
  final Podcast27185 podcast;
  final AudioItem item;

  Podcast27185_TrackLoadCallback(Podcast27185 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    switch (code)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.podcast.lastBadHtml = message;
  }

  @Override
  public final void onResult(LookupResult result)
  {
    this.podcast.showTrackInfoAsync(this.item, result);
  }
}
