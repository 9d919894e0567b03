package com.mivorio.dev640283.app692965;

/**
 * A live stream's server figures, read from a Shoutcast status line: current listeners, server
 * status, peak, maximum, unique listeners, bitrate, then the song playing.
 */
class LookupResult {

    private static final LookupResult EMPTY = new LookupResult();

    /** Not 0 while the server is up. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    /** The shared "no figures" result; compare it by identity. */
    static LookupResult empty() {
        return EMPTY;
    }

    /**
     * The figures of a status line such as "12,1,40,500,30,128,Artist - Song", or null when the
     * line has fewer than seven fields or a figure is not a number. The song may hold commas.
     */
    static LookupResult parse(String line) {
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        LookupResult result = new LookupResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }

    /** Never null; "" when the server names no song. */
    String getSongTitle() {
        return songTitle;
    }
}
