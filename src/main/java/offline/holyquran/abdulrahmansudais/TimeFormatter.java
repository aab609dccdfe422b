/*
 * Stateless formatting helpers; times use Locale.US, so digits stay ASCII whatever the device
 * locale.
 */
package offline.holyquran.abdulrahmansudais;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Times as "m:ss" ("h:mm:ss" from an hour on), and download sizes for the status line.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String formatMillis(int millis) {
        // Drops the remainder under a second: 1999 ms gives "0:01".
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        // A negative time is shown as "0:00".
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600;
        // For 3725 s this gives 1 hour, 62 % 60 = 2 minutes and 5 seconds, so the result is
        // "1:02:05".
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills a pattern with two %s: the bytes done and the total, e.g. "1.2 MB", "3.4 MB". */
    public static String formatDownloadProgress(Context context, long done, long total, String pattern) {
        // String.format uses the default locale here, unlike the time formats.
        return String.format(pattern, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    /** Fills a pattern with one %s: the bytes done. */
    public static String formatDownloadedSize(Context context, long done, String pattern) {
        return String.format(pattern, Formatter.formatShortFileSize(context, done));
    }

    /** Bytes in KiB, so that progress and maximum of an int progress bar share one scale. */
    public static int scaleBytes(long bytes) {
        // Negative values become 0, and the result is capped at Integer.MAX_VALUE; 5242880 bytes
        // give 5120.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, bytes) / 1024L);
    }
}
