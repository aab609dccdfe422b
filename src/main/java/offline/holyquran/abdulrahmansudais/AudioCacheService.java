/*
 * Keeps the download records of one named audio cache as the current AudioCacheMap and drives the
 * other services that fill, save and load such maps, with every reply arriving as an in-process
 * local broadcast. Start commands and direct method calls on the bound service reach the same
 * methods: downloadFile and cancelDownload start FileDownloader, startSave starts AudioCacheSaver,
 * loadFile and preloadFile start AudioCacheLoader, and downloads tagged with another cache name
 * are passed on to AudioCacheUpdater. Four inner receivers turn those replies into item statuses
 * on the current map and re-broadcast them as AudioCache events. Maps are shared by name through a
 * static registry, and a save is due when the last item change is later than the start of the last
 * confirmed save. A foreground download notification stays up while activeDownloads is above zero.
 */
package offline.holyquran.abdulrahmansudais;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one current map at a time, named by currentName. Methods reached through the binder check
 * currentMap for null because onDestroy clears it. The receivers read it without a check: they are
 * unregistered before it is cleared, and every assignment in this class sets a non-null map.
 */
public class AudioCacheService
extends Service
implements AudioCacheApi {
    /**
     * Set only in onCreate. The item listener made in the constructor sends through it, so that
     * listener is attached to the map in onCreate, after this field exists.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * An empty name means the current map has no file to be saved under. startSave ignores it, and
     * setCurrentFile then carries the current entries over into the first file chosen.
     */
    private String currentName = "";
    /**
     * A name waiting to be loaded once the running save ends. Each saver reply for the tracked
     * save loads it and clears it, and loadFile clears it when that name is loaded directly.
     */
    private String queuedName = "";
    private AudioCacheMap currentMap;
    /**
     * Stamped by each item status change and by each load or merge reply. hasChanges compares it
     * with lastSavedTime.
     */
    private long lastChangedTime;
    /**
     * Moved forward only by a SAVED reply for the tracked save, and then to savingStartTime, not
     * to the time of the reply.
     */
    private long lastSavedTime;
    private long savingStartTime;
    /**
     * Name of the save in flight, or "" when none is. Saver replies carrying any other name are
     * ignored.
     */
    private String savingFileName;
    /**
     * Name of the normal load in flight, or "" when none is. Preloads never set it, so their
     * CANCELLED and ERROR replies fall through without effect.
     */
    private String loadingFileName;
    /**
     * Source URIs that have a download request out or were seen starting. It is created on first
     * add and set back to null whenever it empties, so isPending checks it for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts foreground notification requests and untracked downloads seen starting; each
     * terminal reply for a tracked download lowers it, and it is clamped at 0.
     */
    private int activeDownloads;
    /**
     * Optional extra receiver of item status changes. It is called after the STATUS_CHANGE
     * broadcast and only when non-null.
     */
    private StatusListener listener;
    private NotificationManager notificationManager;
    /**
     * A single builder is reused for the start notification and every progress update, so each
     * build overwrites the content text and progress of the last one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with the local
     * broadcast manager.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Given to every map this service creates or adopts, so that a map's delete outcome becomes a
     * DELETED or ERROR broadcast from this service.
     */
    private AudioCacheMap.DeleteListener mapListener;
    /**
     * Given to every map this service makes current, so each status change marks the cache as
     * changed and is broadcast.
     */
    private StatusListener itemListener;
    /**
     * Static, so the registry outlives any one service instance in the process and is kept through
     * onDestroy. It is created on the first registerMap. A name maps to at most one map;
     * registering again replaces the entry.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The listeners are built before the map because the map takes mapListener at construction.
     * The status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        // deleted true sends DELETED with the URI and path. false sends an ERROR keyed by the URI,
        // carrying the unable-to-delete message with the path filled in.
        this.mapListener = (uri, path, deleted) -> {
            if (deleted) {
                this.broadcastDeleted(uri, path);
            } else {
                this.broadcastErrorFor(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        };
        // Gives the instance a usable map from construction on, so currentMap is non-null before
        // any file is chosen.
        this.currentMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.mapListener);
        // Stamping lastChangedTime here is what makes hasChanges true after any status change. The
        // STATUS_CHANGE broadcast carries the enum constant name and the item key.
        this.itemListener = (key, status) -> {
            this.lastChangedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("offline.holyquran.abdulrahmansudais.extra.STATUS", status.name());
            intent.putExtra("offline.holyquran.abdulrahmansudais.extra.FILE", key);
            this.broadcastManager.sendBroadcast(intent);
            if (this.listener != null) {
                this.listener.onStatusChanged(key, status);
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this same instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // one given to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // the download notification stays quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared AudioCacheMap.EMPTY instance, so listeners are
        // never attached to that shared map.
        if (this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY) {
            this.currentMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.mapListener);
        }
        // Attached here rather than in the constructor because the listener sends through
        // broadcastManager, which exists only from this point.
        this.currentMap.statusListener = this.itemListener;
        // Each receiver is created and registered only while its field is null, so it is never
        // registered twice.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("offline.holyquran.abdulrahmansudais.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("offline.holyquran.abdulrahmansudais.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("offline.holyquran.abdulrahmansudais.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("offline.holyquran.abdulrahmansudais.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("offline.holyquran.abdulrahmansudais.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if every category it carries is listed there. The
            // broadcasts sent in this class carry the default category, so every filter lists it
            // too.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("offline.holyquran.abdulrahmansudais.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("offline.holyquran.abdulrahmansudais.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("offline.holyquran.abdulrahmansudais.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Starts with no save in flight, so the first startSave for any name is not
                // skipped.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("offline.holyquran.abdulrahmansudais.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("offline.holyquran.abdulrahmansudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("offline.holyquran.abdulrahmansudais.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("offline.holyquran.abdulrahmansudais.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // Starts with no load in flight, so the first loadFile for any name is not
                // skipped.
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("offline.holyquran.abdulrahmansudais.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("offline.holyquran.abdulrahmansudais.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("offline.holyquran.abdulrahmansudais.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are removed first so that no reply changes state during teardown.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing the saving name here keeps the saveIfChanged call below from being skipped
            // as a duplicate of a save still in flight.
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must come before currentMap is cleared, because the save hands the current map to the
        // saver under currentName. Its reply is not received, since the saver receiver is already
        // gone.
        this.saveIfChanged();
        if (this.currentMap != null) {
            // The map may stay in the static registry after this instance dies. Detaching the
            // listeners stops it from calling back into a destroyed service.
            this.currentMap.statusListener = null;
            this.currentMap.deleteListener = null;
        }
        this.currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START needs no branch: it only starts the service, and the instance state set up in
        // onCreate does the rest.
        String action = intent.getAction();
        if (!action.equals("offline.holyquran.abdulrahmansudais.AudioCache.action.START")) {
            if (action.equals("offline.holyquran.abdulrahmansudais.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current cache name. When both are
                // empty, startSave ignores the request.
                if ((fileName == null || fileName.length() == 0) && this.currentName != null && this.currentName.length() > 0) {
                    fileName = this.currentName;
                }
                // With ONLY_IF_CHANGED the save runs only if an item changed after the last
                // confirmed save started. Without the flag it always runs.
                if (!intent.getBooleanExtra("offline.holyquran.abdulrahmansudais.extra.ONLY_IF_CHANGED", false) || this.hasChanges()) {
                    this.saveFile(fileName);
                }
            } else if (action.equals("offline.holyquran.abdulrahmansudais.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME");
                // Same fallback as for saving. loadFile then drops an empty name, or a name whose
                // load is already in flight.
                if ((fileName == null || fileName.length() == 0) && this.currentName != null && this.currentName.length() > 0) {
                    fileName = this.currentName;
                }
                this.loadFile(fileName);
            } else if (!action.equals("offline.holyquran.abdulrahmansudais.AudioCache.action.SET_ITEM")) {
                if (action.equals("offline.holyquran.abdulrahmansudais.AudioCache.action.DOWNLOAD")) {
                    String fromUri = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("offline.holyquran.abdulrahmansudais.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("offline.holyquran.abdulrahmansudais.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("offline.holyquran.abdulrahmansudais.extra.AUTOPLAY_INTENT");
                    // AUTOPLAY_INTENT may be absent. downloadFile then sends the downloader no
                    // autoplay intent.
                    this.downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
                } else if (action.equals("offline.holyquran.abdulrahmansudais.AudioCache.action.DELETE")) {
                    String fromUri = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI");
                    // The URI is used as the map key. deleteCachedFile does nothing when that key
                    // is not cached.
                    this.deleteCachedFile(fromUri);
                }
            }
        }
        // Not sticky: a killed service is not recreated until
        // another start request arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * The capacity handed to every AudioCacheMap this service constructs.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The broadcast helpers below all send in-process only and add the default category, so
     * listeners must list that category in their filters.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI", uri);
        intent.putExtra("offline.holyquran.abdulrahmansudais.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI", uri);
        intent.putExtra("offline.holyquran.abdulrahmansudais.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI", uri);
        intent.putExtra("offline.holyquran.abdulrahmansudais.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, so receivers cannot tie this error to any item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("offline.holyquran.abdulrahmansudais.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * key identifies the item in FILE; error is a readable message, for example a resource string
     * with the path filled in.
     */
    final void broadcastErrorFor(String key, String error) {
        Intent intent = new Intent();
        intent.setAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("offline.holyquran.abdulrahmansudais.extra.ERROR_MESSAGE", error);
        intent.putExtra("offline.holyquran.abdulrahmansudais.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void loadFile(String fileName) {
        // Skips empty names, and also skips a name whose load is already in flight. The same name
        // can only be loaded again after its reply clears loadingFileName.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            this.startService(loadIntent);
            // A direct load of the queued name cancels the queue, so the next saver reply does not
            // start the same load again.
            if (fileName.equals(this.queuedName)) {
                this.queuedName = "";
            }
        }
    }

    private void saveFile(String fileName) {
        // Saves the current map under the given name whether or not anything changed, subject only
        // to the checks in startSave.
        this.startSave(fileName, this.currentMap);
    }

    private void saveIfChanged() {
        if (this.hasChanges()) {
            // Uses currentName, so an unnamed cache is never saved this way.
            this.startSave(this.currentName, this.currentMap);
        }
    }

    /**
     * With a live instance the check runs at once. Otherwise a SAVE_CACHE start with
     * ONLY_IF_CHANGED is sent, built on the application context so the caller's context is not
     * held, and the started instance applies the change check in onStartCommand.
     */
    static void requestSave(Context ctx, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent saveIntent = new Intent("offline.holyquran.abdulrahmansudais.AudioCache.action.SAVE_CACHE", null, ctx.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.ONLY_IF_CHANGED", true);
            ctx.startService(saveIntent);
        }
    }

    private boolean hasChanges() {
        // Example: a change at 2000 after a save that started at 1500 gives true. Once a save that
        // started at 2500 is confirmed, lastSavedTime is 2500 and the result is false. A fresh
        // instance has both at 0, which gives false.
        return this.lastChangedTime > this.lastSavedTime;
    }

    /**
     * If no map is registered under fileName, an asynchronous load fills one; meanwhile a fresh
     * empty map is registered, or with saveCurrent the current map, whose entries the loaded map
     * then takes in. Otherwise the registered map is reused and takes over this service's
     * listeners.
     */
    private void selectFile(String fileName, boolean saveCurrent) {
        // An empty name finds nothing here, so it takes the first branch.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap == null) {
            if (!saveCurrent || this.currentMap == null) {
                this.currentMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.mapListener);
            }
            this.currentMap.statusListener = this.itemListener;
            AudioCacheService.registerMap(fileName, this.currentMap);
            this.loadFile(fileName);
        } else {
            cacheMap.deleteListener = this.mapListener;
            cacheMap.statusListener = this.itemListener;
            // The identity check keeps a map from being merged into itself when the registry
            // already holds the current map.
            if (saveCurrent && this.currentMap != null && cacheMap != this.currentMap) {
                cacheMap.merge(this.currentMap);
            }
            this.currentMap = cacheMap;
        }
        // Set right away, not when the load finishes. The LOADED reply acts only when its name
        // equals currentName, so a later switch to another name makes an older load reply be
        // ignored.
        this.currentName = fileName;
    }

    private void addPending(String downloadKey) {
        // Created lazily and dropped again whenever it empties, to match the null checks in
        // isPending and in the receivers.
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(downloadKey);
    }

    final boolean isPending(String downloadKey) {
        // False for a null key or an empty set.
        return this.pendingDownloads != null && downloadKey != null && this.pendingDownloads.contains(downloadKey);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Ongoing and alert-once, so the notification cannot be swiped away and repeated
            // progress updates make no sound.
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        // Counted before the notification is shown. Each later terminal reply for a tracked
        // download lowers the count, and at zero the service leaves the foreground.
        ++this.activeDownloads;
        // Uses the same id as the progress updates in FileDownloaderReceiver, so those updates
        // replace this notification's content instead of adding another.
        this.startForeground(R.id.audio_download_notification, notification);
    }

    private void startSave(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            // A second save under the name already being saved is dropped. A save under another
            // name goes ahead and replaces savingFileName, after which replies for the earlier
            // save are ignored.
            if (fileName.equals(this.savingFileName)) {
                return;
            }
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, so the name resolves
            // to this map from then on.
            AudioCacheService.registerMap(fileName, cacheMap);
            saverIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            // Recorded so that a confirmed save marks as saved only the changes made before it
            // began.
            this.savingStartTime = System.currentTimeMillis();
            // ContextCompat starts a foreground service on Android O and later and a plain service
            // before that.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Loads a named file only to fold it into the current cache: the MERGE_AND_DELETE reply path
     * merges it, deletes its file and marks it not found. Names already marked not found, and the
     * current name, are skipped.
     */
    public final void preloadFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sp = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(this.currentName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME", fileName);
                loadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.MERGE_AND_DELETE", true);
                // loadingFileName is not set, so a normal load of another name can run alongside
                // this one.
                this.startService(loadIntent);
            }
        }
    }

    /**
     * The flag is persisted per name under "notfound_" plus the name, and preloadFile then never
     * loads that name again. apply() writes it asynchronously.
     */
    private static void markNotFound(Context ctx, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Empty names and the current name are ignored. A named cache is registered and saved before
     * the switch. An unnamed one is adopted, entries and all, by the new name through
     * selectFile(fileName, true). With no map a fresh one is selected.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.currentMap != null) {
                if (fileName.equals(this.currentName)) {
                    return;
                }
                if (this.currentName != null && this.currentName.length() > 0) {
                    AudioCacheService.registerMap(this.currentName, this.currentMap);
                    this.saveFile(this.currentName);
                } else {
                    this.selectFile(fileName, true);
                    return;
                }
            }
            this.selectFile(fileName, false);
        }
    }

    /**
     * The item accessors from here to getStatus forward to the current map. When the map is null
     * they do nothing or return a neutral value: -1 for progress, "" for paths and names, false
     * for checks, CacheItem.empty() for an item and NONE for a status.
     */
    public final void updateItem(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (this.currentMap != null) {
            this.currentMap.update(fromUri, progress, status);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (this.currentMap != null) {
            this.currentMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final int getProgress(String fromUri) {
        if (this.currentMap != null) {
            return this.currentMap.getProgress(fromUri);
        }
        return -1;
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (this.currentMap != null) {
            this.currentMap.setStatus(fromUri, status);
        }
    }

    public final boolean requestDownload(String sourceUri, boolean autoplay) {
        // A plain request: the cache is checked first, and there is no autoplay intent.
        return this.downloadFile(sourceUri, false, autoplay, null);
    }

    public final boolean downloadFile(String sourceUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already out or seen downloading returns true without a second request or a second
        // count.
        if (this.isPending(sourceUri)) {
            return true;
        }
        if (this.currentMap != null && sourceUri != null && sourceUri.length() > 0) {
            // The cache shortcut needs both the record and the file on disk. A record whose file
            // is gone falls through to a fresh download. overwrite skips this shortcut.
            if (!overwrite && this.currentMap.isCached(sourceUri)) {
                String path = this.currentMap.getFilePath(sourceUri);
                if (new File(path).exists()) {
                    this.currentMap.setStatus(sourceUri, CacheItem.CacheStatus.READY);
                    this.broadcastAlreadyInCache(sourceUri, path);
                    return true;
                }
            }
            // An unwritable storage location returns false with the item status left unchanged.
            if (StorageUtils.isWritable()) {
                // Setting QUEUED stamps the cache as changed and broadcasts the new status through
                // the item listener.
                this.currentMap.setStatus(sourceUri, CacheItem.CacheStatus.QUEUED);
                new File(this.currentMap.getDirectory()).mkdirs();
                String saveName = this.currentMap.createFileName(sourceUri);
                // The new file name is stored first, so getFilePath below already returns the
                // target path built from it.
                this.currentMap.setFileName(sourceUri, saveName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI", sourceUri);
                downloadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.TO_PATH", this.currentMap.getFilePath(sourceUri));
                downloadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.AUTOPLAY", autoplay);
                // The reply echoes this name back. FileDownloaderReceiver compares it with
                // currentName to tell downloads for this cache from downloads for another one.
                downloadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.AUDIO_CACHE_FILENAME", this.currentName);
                downloadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite. The overwrite parameter only
                // decides whether the cache shortcut above is skipped.
                downloadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.OVERWRITE", false);
                ArrayList<String> unaccepted = new ArrayList<String>();
                // A text/html response is listed as unacceptable for an audio download.
                unaccepted.add("text/html");
                downloadIntent.putStringArrayListExtra("offline.holyquran.abdulrahmansudais.extra.UNACCEPTABLE_MIME_TYPES", unaccepted);
                // The foreground notification is raised only for a request that goes out, so each
                // count has a terminal reply to lower it.
                Notification notification = this.getNotificationBuilder().setContentText("").build();
                // Order: count and show the notification, start the downloader, then mark the URI
                // pending. The DOWNLOADING reply then sees it pending and does not count it again.
                this.showForegroundNotification(notification);
                this.startService(downloadIntent);
                this.addPending(sourceUri);
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String sourceUri) {
        if (this.currentMap != null && sourceUri != null && sourceUri.length() > 0) {
            CacheItem.CacheStatus status = this.currentMap.getStatus(sourceUri);
            // Only queued or running downloads are cancelled. The outcome arrives as a CANCELLED
            // broadcast, and its handler lowers the count.
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("offline.holyquran.abdulrahmansudais.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI", sourceUri);
                cancelIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.AUDIO_CACHE_FILENAME", this.currentName);
                this.startService(cancelIntent);
            }
        }
    }

    public final boolean deleteCachedFile(final String key) {
        // Requires writable storage and a cached record. Otherwise false is returned and nothing
        // changes.
        if (this.currentMap != null && key != null && key.length() > 0 && StorageUtils.isWritable() && this.currentMap.isCached(key)) {
            final String path = this.currentMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                // Deletion runs as an asynchronous task, and the callback reaches back into the
                // map that held the file when it finishes.
                if (new File(path).exists()) {
                    // Captured so the callback updates the map that held the file, even if another
                    // map has become current by the time the task ends.
                    final AudioCacheMap cacheMap = this.currentMap;
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback(){

                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(key, false);
                                // After deletion the item stays in the map as READY but not
                                // downloaded.
                                cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                            } else {
                                AudioCacheService.this.broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // The file is already gone, so the record is cleared at once and no DELETED
                    // broadcast is sent.
                    this.currentMap.setDownloaded(key, false);
                    this.currentMap.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
            // True whenever the guards above pass, including when the path is empty and nothing
            // else happens.
            return true;
        }
        return false;
    }

    public static AudioCacheMap getCacheMap(String name) {
        // Null for an empty name or before anything has been registered.
        if (name != null && name.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(name);
        }
        return null;
    }

    public static void registerMap(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                // A null map removes the entry for the name. Empty names are ignored either way.
                if (map != null) {
                    cacheMaps.put(name, map);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    public final String getCacheDirectory() {
        if (this.currentMap != null) {
            return this.currentMap.getDirectory();
        }
        return "";
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (this.currentMap != null) {
            this.currentMap.setDownloaded(fromUri, downloaded);
        }
    }

    public final CacheItem getItem(String name) {
        if (this.currentMap != null) {
            return this.currentMap.getItem(name);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String name) {
        if (this.currentMap != null) {
            return this.currentMap.contains(name);
        }
        return false;
    }

    public final boolean isCached(String name) {
        if (this.currentMap != null) {
            return this.currentMap.isCached(name);
        }
        return false;
    }

    public final String getFilePath(String name) {
        if (this.currentMap != null) {
            return this.currentMap.getFilePath(name);
        }
        return "";
    }

    public final String getFileName(String urlString) {
        if (this.currentMap != null) {
            return this.currentMap.getFileName(urlString);
        }
        return "";
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String name) {
        if (this.currentMap != null) {
            return this.currentMap.getStatus(name);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Handles AudioCacheLoader replies. A normal load affects the service only when its name is
     * still current. A preload (MERGE_AND_DELETE) is merged into the current cache and its file is
     * then deleted.
     */
    public class AudioCacheLoaderReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("offline.holyquran.abdulrahmansudais.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // The flag is echoed back by the loader and marks a reply to preloadFile
                    // rather than to loadFile.
                    boolean mergeAndDelete = intent.getBooleanExtra("offline.holyquran.abdulrahmansudais.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // A merge of the current file into itself is skipped, and so is one while
                        // the current cache has no name to save the merged entries under.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentName)
                                && AudioCacheService.this.currentName != null && AudioCacheService.this.currentName.length() > 0) {
                            // Reads the map registered under the loaded name. When nothing is
                            // registered, no merge happens and no LOADED broadcast is sent.
                            AudioCacheMap loadedMap = AudioCacheService.getCacheMap(fileName);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    // The loaded map takes over this service's listeners and
                                    // absorbs the current entries, then becomes the current map
                                    // under the current name. Its own name is dropped from the
                                    // registry below.
                                    loadedMap.deleteListener = AudioCacheService.this.mapListener;
                                    loadedMap.statusListener = AudioCacheService.this.itemListener;
                                    if (loadedMap != AudioCacheService.this.currentMap && AudioCacheService.this.currentMap != null) {
                                        loadedMap.merge(AudioCacheService.this.currentMap);
                                    }
                                    AudioCacheService.this.currentMap = loadedMap;
                                    AudioCacheService.registerMap(AudioCacheService.this.currentName, AudioCacheService.this.currentMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file sits. That file is
                                // deleted asynchronously.
                                File cacheFile = AudioCacheService.this.getFileStreamPath(fileName);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback(){

                                        @Override
                                        public void onResult(boolean success) {
                                            // the merged cache file is dropped whatever the outcome
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Marked not found so that preloadFile never merges the same name
                                // twice.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the change time makes the next saveIfChanged write the
                            // merged entries under the current name.
                            AudioCacheService.this.lastChangedTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentName)) {
                        // With saveCurrent true, selectFile adopts the map registered under this
                        // name, with this service's listeners, and merges the current entries into
                        // it when it is a different map.
                        AudioCacheService.this.selectFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.queuedName)) {
                            AudioCacheService.this.queuedName = "";
                        }
                        AudioCacheService.this.lastChangedTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        // Cleared last, so the same name can be loaded again after this.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("offline.holyquran.abdulrahmansudais.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME");
                // Only the load in flight is reported as cancelled. Preload replies never match,
                // because preloads do not set loadingFileName.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("offline.holyquran.abdulrahmansudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME");
                boolean shouldDelete = intent.getBooleanExtra("offline.holyquran.abdulrahmansudais.extra.MERGE_AND_DELETE", false);
                // A preload of a missing file only marks the name, and stays silent. A missing
                // file on a normal load is reported as a bare error.
                if (shouldDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("offline.holyquran.abdulrahmansudais.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME");
                boolean shouldDelete = intent.getBooleanExtra("offline.holyquran.abdulrahmansudais.extra.MERGE_AND_DELETE", false);
                // Preload errors are ignored. A normal load's error clears loadingFileName so the
                // name can be retried.
                if (!shouldDelete && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in another cache file. Only keys
     * still pending here lower the download count.
     */
    public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("offline.holyquran.abdulrahmansudais.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("offline.holyquran.abdulrahmansudais.extra.AUTOPLAY", false);
                    // The autoplay intent is sent before the download broadcast. A cancelled
                    // PendingIntent is skipped.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("offline.holyquran.abdulrahmansudais.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException canceledException) {
                                // the autoplay target no longer accepts the intent
                            }
                        }
                    }
                    // The key is taken off the pending set and the count is lowered once. At zero
                    // the count is clamped, a changed cache is saved and the notification is
                    // removed.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // Not tracked here, so only the broadcast is sent and the count is left
                        // unchanged.
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("offline.holyquran.abdulrahmansudais.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.KEY");
                // A cancel only matters here for a tracked key, whose count and pending entry it
                // releases.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("offline.holyquran.abdulrahmansudais.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.KEY");
                // Same release as a cancel. No error broadcast is sent from this reply.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Only the save in flight counts. Each of its outcomes clears
     * savingFileName and then starts any queued load.
     */
    public class AudioCacheSaverReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("offline.holyquran.abdulrahmansudais.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME");
                // lastSavedTime is set only on a confirmed save, so a cancelled or failed save
                // leaves hasChanges true. It is the time the save started, so changes made while
                // it ran stay unsaved.
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Example: a save starts at 1500, an item changes at 1800 and the reply comes
                    // at 2000. lastSavedTime becomes 1500, which is less than 1800, so hasChanges
                    // stays true.
                    AudioCacheService.this.lastSavedTime = AudioCacheService.this.savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFileName = "";
                    // A name queued while the save ran is loaded only now, with no save in flight.
                    if (AudioCacheService.this.queuedName != null && AudioCacheService.this.queuedName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedName);
                        AudioCacheService.this.queuedName = "";
                    }
                }
            } else if ("offline.holyquran.abdulrahmansudais.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // lastSavedTime is left as it was, so the changes still count as unsaved.
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedName != null && AudioCacheService.this.queuedName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedName);
                        AudioCacheService.this.queuedName = "";
                    }
                }
            } else if ("offline.holyquran.abdulrahmansudais.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // The error broadcast has an empty FILE extra, so the failed save name is not
                    // passed on.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedName != null && AudioCacheService.this.queuedName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedName);
                        AudioCacheService.this.queuedName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply applies to the current map when it is tagged with
     * the current cache name or when the map already knows the URL. Downloads tagged with another
     * name are also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.AUDIO_CACHE_FILENAME");
            // Example: currentName "a" and a reply tagged "a" gives true. A reply tagged "b" gives
            // false, and it then acts on this cache only through a URL already in the current map.
            boolean thisCache = fileName != null && fileName.equals(AudioCacheService.this.currentName);
            if ("offline.holyquran.abdulrahmansudais.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI");
                // currentMap is read without a null check because this receiver is unregistered
                // before onDestroy clears the map.
                if (url != null && url.length() > 0 && (thisCache || AudioCacheService.this.currentMap.contains(url))) {
                    String toPath = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.TO_PATH");
                    AudioCacheService.this.currentMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                    // Also tracks downloads this instance did not start, counting them here so
                    // their end reply lowers only what was raised.
                    if (!AudioCacheService.this.isPending(url)) {
                        ++AudioCacheService.this.activeDownloads;
                    }
                    // Adding after the check above makes a repeated DOWNLOADING reply for the same
                    // URL count only once.
                    AudioCacheService.this.addPending(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI", url);
                    downloadingIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // A separate if, not an else: the actions differ, so at most one of the two branches
            // runs for any reply.
            if ("offline.holyquran.abdulrahmansudais.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (thisCache || AudioCacheService.this.currentMap.contains(key)) {
                        String path = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.TO_PATH");
                        // The file is marked present and the status set to DOWNLOADED, which
                        // stamps the cache as changed.
                        AudioCacheService.this.currentMap.setDownloaded(key, true);
                        AudioCacheService.this.currentMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("offline.holyquran.abdulrahmansudais.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("offline.holyquran.abdulrahmansudais.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException canceledException) {
                                    // the autoplay target no longer accepts the intent
                                }
                            }
                        }
                        // Computed before the key is removed from the pending set, since isPending
                        // is false afterwards.
                        boolean release = thisCache || AudioCacheService.this.isPending(key);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        // Releases one count for a tracked download. The last release saves a
                        // changed cache and takes the service out of the foreground.
                        if (release) {
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also knew the key. A reply tagged "b" while
                    // "a" is current both updates the current map and has "b" updated.
                    if (!thisCache) {
                        String path = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.TO_PATH");
                        // the download belongs to another cache file; let the updater record it there
                        if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updater = new Intent("offline.holyquran.abdulrahmansudais.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras, autoplay ones included, are
                                // passed on. The three entries below are set explicitly.
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("offline.holyquran.abdulrahmansudais.extra.AUDIO_CACHE_FILENAME", fileName);
                            updater.putExtra("offline.holyquran.abdulrahmansudais.extra.KEY", key);
                            updater.putExtra("offline.holyquran.abdulrahmansudais.extra.PATH", path);
                            // Started as a foreground service on Android O and later, through
                            // ContextCompat.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("offline.holyquran.abdulrahmansudais.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI");
                // Progress only refreshes the notification: the map, the pending set and the count
                // are left unchanged.
                if (key != null && key.length() > 0 && (thisCache || AudioCacheService.this.currentMap.contains(key))) {
                    long progressBytes = intent.getLongExtra("offline.holyquran.abdulrahmansudais.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("offline.holyquran.abdulrahmansudais.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.TO_PATH");
                    String shortName = "";
                    if (path != null) {
                        shortName = path;
                        // Keeps the text after the last occurrence of the first searched
                        // character, or of the second if the first is absent. With neither present
                        // the whole path is shown.
                        int lastIndex = shortName.lastIndexOf(47);
                        if (lastIndex < 0) {
                            lastIndex = shortName.lastIndexOf(92);
                        }
                        if (lastIndex >= 0) {
                            shortName = shortName.substring(lastIndex + 1);
                        }
                    }
                    // The byte counts are cast to int to fit setProgress. Reusing the foreground
                    // notification's id replaces its content in place.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(shortName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("offline.holyquran.abdulrahmansudais.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI");
                if (key != null && key.length() > 0 && (thisCache || AudioCacheService.this.currentMap.contains(key))) {
                    // Setting CANCELLED stamps the cache as changed. The release below runs only
                    // for this cache's downloads or for tracked keys.
                    AudioCacheService.this.currentMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                    if (thisCache || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("offline.holyquran.abdulrahmansudais.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI");
                if (key != null && key.length() > 0 && (thisCache || AudioCacheService.this.currentMap.contains(key))) {
                    // The item is marked ERROR. The broadcast carries the downloader's message
                    // when it has one and is a bare error otherwise, and the count is then
                    // released as for a cancel.
                    AudioCacheService.this.currentMap.setStatus(key, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastErrorFor(key, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (thisCache || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
