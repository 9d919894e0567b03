package com.mivorio.dev640283.app692965;

/**
 * How an episode is played by default: streamed, or downloaded first and played from the cache.
 */
public enum PlaybackMode { STREAM, DOWNLOAD }
