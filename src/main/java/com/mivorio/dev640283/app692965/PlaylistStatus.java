package com.mivorio.dev640283.app692965;

/**
 * What a playlist manager is doing or last did with its list. Stored by name in the manager's
 * shared preferences and sent by name in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
