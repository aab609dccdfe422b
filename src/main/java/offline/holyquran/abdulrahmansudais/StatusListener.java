/*
 * Implementers are called with a cache entry's key each time its status changes.
 */
package offline.holyquran.abdulrahmansudais;

/**
 * Told when the status of a cache entry changes; the key is the entry's source URI.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
