/*
 * Background download service: requests arrive as intents and run one at a time on the
 * IntentService worker thread. Each request reports through local broadcasts: DOWNLOADING, then
 * PROGRESS, then DOWNLOADED, ERROR or CANCELLED, with the request's own extras copied onto each.
 * onStartCommand sees every intent first, on the main thread, so a CANCEL action can stop the
 * running download at once by setting the shared volatile flags, or be parked in queuedCancels for
 * a request still waiting. onHandleIntent reads the request and checks parked cancels, then
 * downloadFile resolves the target, holds a Wi-Fi lock and hands a ProgressListener to
 * HttpDownloader.
 */
package offline.holyquran.abdulrahmansudais;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Per-download callback given to HttpDownloader. It carries its own cancelled flag, so
     * onStartCommand and onDestroy can stop the transfer it belongs to.
     */
    final class ProgressListener implements HttpDownloader.ProgressCallback {
        private Intent intent;
        /**
         * Written from the main thread (onStartCommand, onDestroy) and read on the worker thread
         * during the transfer, hence volatile.
         */
        volatile boolean cancelled;
        /**
         * Stays 0 until setTotalBytes is called, so any PROGRESS broadcast sent before then
         * carries a total of 0.
         */
        private long totalBytes;
        private String uri;

        ProgressListener(String uri, Intent intent) {
            this.uri = uri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer size is 5% of the total, but never below 2 MiB. For a total of 104857600
            // bytes, 5% is 5242880 (5 MiB), which is used. For 10485760 bytes, 5% is 524288, so 2
            // MiB is used; the same happens while the total is still 0.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel, no further PROGRESS broadcasts go out, and the true return value
            // hands the cancel back to the downloader.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // The originating request's extras go in first, so the three keys put next win
                    // on any name clash.
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }

    /**
     * The listener of the current download. It is replaced for each request and stays set after
     * that request ends.
     */
    volatile ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public static final String BROADCAST_PREFIX =
            "offline.holyquran.abdulrahmansudais.FileDownloader.broadcast";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + ".CANCELLED";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + ".DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + ".DOWNLOADING";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    public static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + ".PROGRESS";

    public static final String ACTION_CANCEL = "offline.holyquran.abdulrahmansudais.FileDownloader.action.CANCEL";

    public static final String EXTRA_ACCEPT_HEADER = "offline.holyquran.abdulrahmansudais.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "offline.holyquran.abdulrahmansudais.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "offline.holyquran.abdulrahmansudais.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "offline.holyquran.abdulrahmansudais.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "offline.holyquran.abdulrahmansudais.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "offline.holyquran.abdulrahmansudais.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "offline.holyquran.abdulrahmansudais.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "offline.holyquran.abdulrahmansudais.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "offline.holyquran.abdulrahmansudais.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * The state of the request on the worker thread. onStartCommand reads it on the main thread to
     * match cancels, and all three values are overwritten at the start of each request.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    /** Cancels for requests still in the queue: each URI with the timestamp of its cancel. */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<String, Long>();

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the target file, or null when either path is null or the transfer throws IOException
     * (after an ERROR broadcast). An existing target with overwrite false is returned untouched,
     * with no transfer and no DOWNLOADING broadcast. The IllegalArgumentException for an unnamed
     * directory target is not caught here and leaves onHandleIntent.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
        Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        File downloadedFile = null;

        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // When the target is a directory, a file name guessed from the source address is
            // appended to it. If no name can be found, an exception is thrown.
            if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, fileName);
            }

            if (overwrite || !toFile.exists()) {
                WifiManager.WifiLock wifiLock =
                        ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                                WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // The lock is not reference-counted, so the single release in finally
                        // frees it. An acquire that throws UnsupportedOperationException is logged
                        // and the download goes on without the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String downloadPath = toFile.getAbsolutePath();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, downloadPath);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // The listener is stored in the field before the transfer starts, so a cancel
                    // arriving mid-download reaches it. It gets a copy of the request intent.
                    progressListener = new ProgressListener(fromUri, new Intent(intent));
                    HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

                    downloadedFile = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), intent);
                } finally {
                    // isHeld guards the release for the case where acquire threw.
                    if (wifiLock != null && wifiLock.isHeld())
                        wifiLock.release();
                }
            } else {
                downloadedFile = toFile;
            }
        }

        return downloadedFile;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set, so a transfer still running on the worker thread stops at its next
        // progress call.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; here it only keeps the queue's start ids.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // The flag is reset for each request, because a cancel of the previous request leaves it
        // true.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A cancel that came while this request waited in the queue ends it before it starts.
        Long cancelledAt = (fromUri != null) ? queuedCancels.remove(fromUri) : null;
        // The entry is removed even when it does not apply, so a stale cancel is used up by the
        // first request for that URI. For example, with a parked cancel at 500 and a request at
        // 800, 500 >= 800 fails and the download runs.
        if (cancelledAt != null && cancelApplies(cancelledAt, timestamp)) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is missing.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                    overwrite, intent);

            // This is checked after downloadFile returns, so a cancel turns even a finished
            // transfer into CANCELLED. A failed transfer that was also cancelled sends ERROR and
            // then CANCELLED.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }

            if (downloadedFile != null) {
                // Broadcast downloaded file.
                String downloadedPath = downloadedFile.getAbsolutePath();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, downloadedPath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            // Reached when either extra is missing, so fromUri may be null in this ERROR
            // broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * A cancel applies if either timestamp is 0 or the cancel is not older than the request. With
     * a request at 1000, a cancel at 999 is ignored and a cancel at 1000 applies.
     */
    private static boolean cancelApplies(long cancelTime, long requestTime) {
        return cancelTime == 0 || requestTime == 0 || cancelTime >= requestTime;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // Compared with the timestamp of the running or last handled request, which
                    // stays set after that request ends.
                    boolean matchesTimestamp = cancelApplies(timestamp, this.timestamp);
                    // A null URI cancels whatever is running, and an empty URI is ignored
                    // entirely. A matching URI whose cancel is older than the request falls
                    // through and is parked.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && matchesTimestamp)) {
                        // The download stops at its next progress call and onHandleIntent reports
                        // CANCELLED once; queued downloads still run.
                        cancelled = true;
                        if (progressListener != null)
                            progressListener.cancelled = true;
                    } else if (fromUri.length() > 0) {
                        // Not the running request: a queued one is cancelled when its turn comes.
                        queuedCancels.put(fromUri, timestamp);
                    }
                }
            }
        }
        // Every intent, CANCEL included, is handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
