/*
 * A listener for a lookup about one AudioItem: a result is passed with the item to showTrackInfo,
 * while an error only stores its HTML on the podcast when its type is -3 or -1, and other types
 * are dropped.
 */
package com.mivorio.dev640283.app692965;

final class StatsListener implements AudioListeners.Listener
{
    final Podcast27182 podcast;
    final AudioItem item;

    StatsListener(Podcast27182 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult stats)
    {
        podcast.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String lastBadHtml, int errorType)
    {
        switch (errorType)
        {
            case -3:
            case -1:
                podcast.lastBadHtml = lastBadHtml;
                break;
            default:
                return;
        }
    }

}
