/*
 * Holds fixed cache policy switches as methods that always return true, so callers branch on them
 * with no stored configuration.
 */
package offline.holyquran.abdulrahmansudais;

/**
 * The download cache's fixed settings, read by the screens' cache sync.
 */
public final class CacheSettings {

    /**
     * The private constructor blocks instances, so only the static methods are used.
     */
    private CacheSettings() {
    }

    /**
     * Downloaded files stay and keep counting as downloaded while they exist.
     */
    public static boolean shouldKeepDownloads() {
        return true;
    }

    /**
     * Entries left QUEUED (by a download that never ran, e.g. before a restart) are requested
     * again; otherwise they stay queued and cannot be downloaded from the list.
     */
    public static boolean shouldResumeDownloads() {
        return true;
    }
}
