/*
 * Listens for one audio item's lookup: a result goes, with that item, to the activity's static
 * showTrackInfo, and an error keeps its html in lastHtml only for statuses -3 and -1.
 */
package com.mivorio.dev640283.app692965;

final class Podcast27180_TrackLoadCallback implements AudioListeners.Listener {
    final Podcast27180 podcast;
    final AudioItem item;

    /**
     * The item is fixed at construction, so each lookup needs a listener of its own.
     */
    Podcast27180_TrackLoadCallback(Podcast27180 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult result) {
        Podcast27180.showTrackInfo(podcast, item, result);
    }

    @Override
    public final void onError(String html, int httpStatus) {
        // Only statuses -3 and -1 store the html as lastHtml. Any other status leaves it
        // unchanged.
        switch (httpStatus) {
            case -3:
            case -1:
                podcast.lastHtml = html;
                break;
            default:
                break;
        }
    }
}
