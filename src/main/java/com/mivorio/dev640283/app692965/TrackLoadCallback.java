/*
 * Passes the outcome of an audio track lookup to the owning screen: a result goes to showTrackInfo
 * with the item, and an error keeps its HTML in lastHtml only for status -3 or -1, leaving it
 * unchanged for other codes.
 */
package com.mivorio.dev640283.app692965;

final class TrackLoadCallback implements AudioListeners.Listener {

    final Podcast27184 owner;
    final AudioItem item;

    TrackLoadCallback(Podcast27184 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void onResult(final LookupResult stats) {
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(final String html, final int status) {
        switch (status) {
            case -3:
            case -1:
                owner.lastHtml = html;
                break;
            default:
                break;
        }
    }

}
