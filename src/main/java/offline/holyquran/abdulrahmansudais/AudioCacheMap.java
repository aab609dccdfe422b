/*
 * Keeps the cache's entries in an access-ordered LinkedHashMap: every get and put moves an entry
 * to the recent end, and removeEldestEntry evicts the least recently touched entry once the size
 * exceeds capacity, deleting its file and telling deleteListener. Setters create missing entries
 * through obtain, so writing any field of an unknown key adds it and may evict another entry.
 * Status changes are reported to statusListener outside the lock. load and save share one binary
 * record format: a count, then for each entry the key, status name, progress, downloaded flag and
 * file name, with an empty string standing for no name.
 */
package offline.holyquran.abdulrahmansudais;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: source URI to CacheItem. It holds at most its capacity of entries; the least
 * recently used one goes first, and its downloaded file with it. The downloaded files live in one
 * directory on external storage; the map itself is saved to a file in private storage.
 * Used from the main thread and from worker threads, so every access holds the map's lock.
 */
public class AudioCacheMap {

    /**
     * Told when dropping an entry deleted (or failed to delete) its downloaded file.
     */
    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /**
     * A placeholder that is never given listeners.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Called by setStatus after the lock is released, so a listener may call back into the map.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The third argument true selects access order, so even getProgress or getStatus counts as
        // a use when choosing what to evict; containsKey does not.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Eviction happens only inside put, one entry at a time; with capacity 2, putting
                // a third key removes the entry used longest ago.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Entries never downloaded, or with no file name, are dropped without touching
                // storage; the listener hears only about attempted deletions, with deleted false
                // when File.delete fails.
                if (item.downloaded && item.fileName != null) {
                    String path = toPath(item.fileName);
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Folds the given map's entries into this one; on a key in both, the given map's entry wins.
     */
    public void merge(AudioCacheMap other) {
        // Copied under the other map's lock and added under this one, so the two locks are never
        // held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll goes through put, so merged entries become the most recent and can evict this
            // map's older entries, deleting their files.
            items.putAll(copy);
        }
    }

    /**
     * Callers must hold the map's lock; every setter goes through here.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Progress is set under the lock, then setStatus takes the lock again and may notify, so the
     * two writes are not one atomic step.
     */
    public void update(String key, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        setStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * The saved playback position in ms; 0 for an unknown key.
     */
    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    /**
     * Tells the status listener when the status changes.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            // Setting the same status again changes nothing and sends no notification.
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // The listener runs after the synchronized block ends, so its code never runs under this
        // map's lock.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The entry itself, or an empty one (in no map) for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        // Gives an empty string rather than null when no name is stored.
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * Records a file outside the naming of this map, by its absolute path.
     */
    public synchronized void setPath(String key, String absolutePath) {
        obtain(key).fileName = absolutePath;
    }

    /**
     * The path of a key's file, or of a file name, in the cache directory; never null.
     */
    public synchronized String getFilePath(String keyOrName) {
        CacheItem item = items.get(keyOrName);
        // An unknown key is taken as a file name: getFilePath("a.mp3") gives the cache directory
        // plus "/a.mp3", while an absolute stored name comes back unchanged.
        return toPath(item != null && item.fileName != null ? item.fileName : keyOrName);
    }

    private String toPath(String name) {
        // Absolute names come from setPath and are used as they are; plain names are resolved
        // inside getDirectory().
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The directory of the downloaded files, on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "offline.holyquran.abdulrahmansudais").getAbsolutePath();
    }

    /**
     * A name for the URI's file, from the URI, that no entry uses and no file in the directory has.
     */
    public synchronized String createFileName(String uri) {
        // Example: when "track.mp3" is taken by an entry or by a file, the loop tries track-1.mp3,
        // then track-2.mp3, and so on. The name is not reserved: until setFileName records it,
        // another call can return the same one.
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; isTaken(name); n++) {
            name = base + "-" + n + extension;
        }
        return name;
    }

    private boolean isTaken(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return new File(getDirectory(), name).exists();
    }

    /**
     * Reads the entries of a private file into this map, stopping early once the task is
     * cancelled. A missing file throws FileNotFoundException.
     */
    public synchronized void load(Context context, String fileName, CacheTask task) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, which the loader reports
        // apart from other I/O errors. The whole load holds the lock, so other threads wait until
        // it ends.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // A cancel stops between entries and leaves the entries read so far in the map.
            // Entries are added to the ones already present, not swapped in for them, and put may
            // evict once the capacity is passed.
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.downloaded = in.readBoolean();
                String name = in.readUTF();
                // An empty stored name becomes null again, the reverse of save writing null as an
                // empty string.
                item.fileName = name.length() > 0 ? name : null;
                items.put(key, item);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the entries to a private file; a cancelled save leaves the file as it was.
     */
    public void save(Context context, String fileName, CacheTask task) throws IOException {
        // The entries are serialized into memory first, so the file is opened only after the whole
        // map has been written out; a cancel returns before openFileOutput and leaves the old file
        // untouched.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Only the serialization holds the lock; the slower file write happens after it is
        // released.
        synchronized (this) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (task.isCancelled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.fileName != null ? item.fileName : "");
            }
        }
        FileOutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            file.write(bytes.toByteArray());
        } finally {
            file.close();
        }
    }
}
