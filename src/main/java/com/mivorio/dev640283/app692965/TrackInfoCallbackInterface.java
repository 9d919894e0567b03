package com.mivorio.dev640283.app692965;

/**
 * Told the tags AssetInfoTask or RemoteInfoTask read. GAPS-model §5.5 puts this interface at the
 * end of TrackInfoCallback.java, whose class (Podcast27184TrackInfoCallback) needs Podcast27184 and
 * so stays out of the build until Podcast27184 comes in; until then the interface is declared here.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
