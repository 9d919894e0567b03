package com.mivorio.dev640283.app692965;

/**
 * The tags of an audio file; each may be null.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
    String comment;
}
