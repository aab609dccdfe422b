/*
 * Writes a cache map that AudioCacheService holds in memory back to its private file, on the
 * service's worker thread. From Android O the service runs in the foreground while it saves, under
 * a low-importance channel that is hidden on the lock screen and shows no badge. Like the loader,
 * it keeps the current CancelSignal in a volatile field so that onDestroy can stop a save, and a
 * cancelled save leaves the old file intact. The result is named in the action of the reply
 * broadcast.
 */
package offline.holyquran.abdulrahmansudais;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the map AudioCacheService registered under extra.FILENAME to that
 * private file, and answers by local broadcast: SAVED, CANCELLED or ERROR, each with FILENAME.
 * It is started as a foreground service, so it goes into the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final String CHANNEL_ID = "audio_cache";
    private LocalBroadcastManager broadcastManager;
    private boolean foreground;
    private volatile CacheTask task;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O, so older versions skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: from O on, it must call startForeground in time.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            // The flag is set before startForeground, so onDestroy and onHandleIntent know they
            // must leave the foreground.
            foreground = true;
            startForeground(R.id.audio_cache_saver_notification, notification);
        }
        // The superclass queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        CacheTask running = task;
        if (running != null) {
            running.cancel();
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR stays the reply when no map is registered under the name, or when the write
        // throws.
        String reply = "ERROR";
        if (map != null) {
            CacheTask signal = new CancelSignal();
            task = signal;
            try {
                map.save(this, fileName, signal);
                // A save that returned early on a cancel wrote nothing, and is reported as
                // CANCELLED.
                reply = signal.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            task = null;
        }
        Intent result = new Intent("offline.holyquran.abdulrahmansudais.AudioCacheSaver.broadcast." + reply);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(result);
        // The notification is removed once the reply has been sent.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }
}
