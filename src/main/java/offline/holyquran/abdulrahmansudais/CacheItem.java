/*
 * Holds one cache record as public fields that callers read and change directly. The nested status
 * enum ties each state to a string resource that is looked up only when a label is shown.
 */
package offline.holyquran.abdulrahmansudais;

import android.content.Context;

/**
 * One entry of the audio cache, keyed by its source URI in an AudioCacheMap: its status, the
 * playback position in ms, whether its file is downloaded, and the name of that file.
 */
public class CacheItem {

    /**
     * Status of a cache entry. Names travel as strings in broadcasts and in the cache file.
     */
    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        READY(R.string.cache_status_ready),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        PLAYING(R.string.cache_status_playing),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        STREAMING(R.string.cache_status_streaming);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The status text shown to the user.
         */
        public String getLabel(Context context) {
            // Looks the resource up through the given context, so the label follows that context's
            // current locale.
            return context.getString(labelId);
        }
    }

    public boolean downloaded;
    /**
     * A name in the cache directory, or an absolute path; null before a download is requested.
     */
    public String fileName;
    /**
     * Starts at NONE, so a fresh entry shows no cache activity until a status is assigned.
     */
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    /**
     * A new entry that is in no map.
     */
    public static CacheItem empty() {
        // Every field keeps its default: not downloaded, no file name, status NONE and progress 0.
        return new CacheItem();
    }
}
