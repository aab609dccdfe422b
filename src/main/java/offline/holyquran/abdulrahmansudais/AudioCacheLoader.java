/*
 * Loads one saved cache map on the service's worker thread and hands it to AudioCacheService. Each
 * intent creates a fresh map and a CancelSignal, and the signal is kept in the volatile task field
 * so that onDestroy, on the main thread, can cancel a load in progress. The outcome is named in
 * the broadcast action, and the caller's MERGE_AND_DELETE flag is echoed back unchanged so that
 * the receiver can decide what to do with the loaded map.
 */
package offline.holyquran.abdulrahmansudais;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads a cache map file (extra.FILENAME) from private storage into a new
 * AudioCacheMap, registers it with AudioCacheService under that name, and answers by local
 * broadcast: LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;
    private volatile CacheTask task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load that is still running.
        CacheTask running = task;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME");
        String reply;
        AudioCacheMap map = new AudioCacheMap();
        CacheTask signal = new CancelSignal();
        // Published before the load starts, so a cancel from onDestroy can reach it.
        task = signal;
        try {
            map.load(this, fileName, signal);
            // A cancelled load may have read only some entries, so the partial map is not
            // registered.
            if (signal.isCancelled()) {
                reply = "CANCELLED";
            } else {
                // Registered before LOADED goes out: its receiver reads the registry.
                AudioCacheService.registerMap(fileName, map);
                reply = "LOADED";
            }
        } catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        // Cleared once the load ends, so a later onDestroy has nothing to cancel.
        task = null;
        Intent result = new Intent("offline.holyquran.abdulrahmansudais.AudioCacheLoader.broadcast." + reply);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME", fileName);
        result.putExtra("offline.holyquran.abdulrahmansudais.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("offline.holyquran.abdulrahmansudais.extra.MERGE_AND_DELETE", false));
        broadcastManager.sendBroadcast(result);
    }
}
