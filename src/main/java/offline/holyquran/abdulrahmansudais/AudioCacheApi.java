/*
 * Read-only view of the audio cache that a list uses to draw each entry's progress and download
 * state.
 */
package offline.holyquran.abdulrahmansudais;

/**
 * What a list needs from the audio cache to show each entry.
 */
public interface AudioCacheApi {

    /**
     * The saved playback position in ms.
     */
    int getProgress(String key);

    CacheItem.CacheStatus getStatus(String key);
}
