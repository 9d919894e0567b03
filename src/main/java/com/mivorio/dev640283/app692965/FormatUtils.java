package com.mivorio.dev640283.app692965;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
final class FormatUtils {

    private FormatUtils() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on; e.g. 95000 ms gives "1:35". */
    static String formatTime(long millis) {
        return formatDuration(millis / 1000);
    }

    /** The same format for a length in seconds. */
    static String formatDuration(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** The pattern with its two %s filled by the sizes done and total, e.g. "1.2 MB" and "3.4 MB". */
    static String formatProgress(Context context, long doneBytes, long totalBytes, String pattern) {
        return String.format(pattern, Formatter.formatShortFileSize(context, doneBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** The pattern with its one %s filled by the size. */
    static String formatSize(Context context, long bytes, String pattern) {
        return String.format(pattern, Formatter.formatShortFileSize(context, bytes));
    }

    /** Bytes as kilobytes, the unit progress bars count in. */
    static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}
