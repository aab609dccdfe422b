/*
 * Used to check external storage before the cache writes its files.
 */
package offline.holyquran.abdulrahmansudais;

import android.os.Environment;

/**
 * External storage, where the cache keeps its downloaded files.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isWritable() {
        // A read-only mount returns false, and so does a missing or removed card.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
