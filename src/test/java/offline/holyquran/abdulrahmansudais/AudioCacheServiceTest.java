/*
 * Runs the audio download cache under Robolectric against a loopback HttpServer that serves fixed
 * bodies. runUntil takes each intent the app starts and hands it to one ServiceController per
 * cache service class, and the receiver records every local broadcast in order so that last can
 * search them. Most tests send START, name the map file with setCurrentFile, then send DOWNLOAD,
 * DELETE, SAVE_CACHE or cancel calls and wait on broadcasts or statuses. The map registry outlives
 * a service instance, so tearDown clears both file names from it. The gate latch lets one test
 * hold a download half way through.
 */
package offline.holyquran.abdulrahmansudais;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache as a screen drives it: intents to AudioCacheService, its local broadcasts,
 * and its helper services run here as the system would run them, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix for every action, extra and service class name used here.
     */
    private static final String P = "offline.holyquran.abdulrahmansudais.";
    /**
     * SHARED and LEGACY are map file names in the app's private files, and both are unregistered
     * in tearDown.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String LEGACY = "Podcast_1613508193_334a25352d_cache.dat";
    /**
     * Short class names that runUntil builds and starts itself; any other started service is only
     * recorded in otherStarts.
     */
    private static final List<String> CACHE_SERVICES = Arrays.asList("AudioCacheService", "FileDownloader",
            "AudioCacheLoader", "AudioCacheSaver", "AudioCacheUpdater");
    /**
     * long.mp3 announces 5 * MIB = 5,242,880 bytes and sends them in two halves of 2,621,440.
     */
    private static final int MIB = 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by short class name, so repeated starts reach the same instance, as they would on a
     * device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every received broadcast, oldest first; last searches it from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Single-count latch; long.mp3 waits on it until the cancel test or tearDown releases it.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * A cached pool gives each request its own thread, so a long.mp3 handler blocked on the gate
     * does not hold up other requests.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    /**
     * Raised on every start so each startCommand gets a new, increasing id: 1, 2, 3 and so on.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 20000 zero bytes, so the downloaded file length and the final PROGRESS_BYTES are both
        // expected to be 20000.
        server.createContext("/ep.mp3", x -> reply(x, 200, "audio/mpeg", new byte[20000]));
        server.createContext("/page.html", x -> reply(x, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // Status 500 with body "down"; the error test expects "500" in the broadcast message.
        server.createContext("/gone.mp3", x -> reply(x, 500, "text/plain", "down".getBytes()));
        server.createContext("/long.mp3", x -> {
            // Half of it, then the rest once the test opens the gate.
            x.sendResponseHeaders(200, 5 * MIB);
            try (OutputStream out = x.getResponseBody()) {
                out.write(new byte[5 * MIB / 2]);
                out.flush();
                gate.await();
                out.write(new byte[5 * MIB / 2]);
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        server.setExecutor(serverThreads);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // CATEGORY_DEFAULT is added so that broadcasts carrying that category still match;
        // broadcasts with no category match either way.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED",
                "CANCELLED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADED", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheUpdater.broadcast.CANCELLED"}) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releasing the gate first lets a long.mp3 handler that is still waiting return before the
        // server stops.
        gate.countDown();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        serverThreads.shutdownNow();
        // Both names are cleared from AudioCacheService's static registry, which would otherwise
        // carry entries into the next test.
        AudioCacheService.registerMap(SHARED, null);
        AudioCacheService.registerMap(LEGACY, null);
    }

    /**
     * Sends headers with the exact body length, then the body; closing the response stream ends
     * the exchange.
     */
    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Hands each service start to its service (one instance per class, as the system keeps it),
     * runs the main looper, and repeats until done.
     */
    private void runUntil(Callable<Boolean> done) throws Exception {
        // A 20-second deadline; after it the assertTrue below fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Intent next;
            // Drains every queued start before idling the looper; starts made while a command runs
            // are picked up on the next pass.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // The short class name comes with a leading dot, as in ".FileDownloader"; removing
                // dots gives the key used in CACHE_SERVICES.
                String name = next.getComponent().getShortClassName().replace(".", "");
                if (!CACHE_SERVICES.contains(name)) {
                    otherStarts.add(next);
                    continue;
                }
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    // Built and created with the first intent for that class only; later intents
                    // reuse the same controller.
                    service = Robolectric.buildService(Class.forName(P + name).asSubclass(Service.class), next).create();
                    services.put(name, service);
                }
                // Flags 0 and a new start id, as a system start would pass.
                service.withIntent(next).startCommand(0, ++startId);
            }
            // Idling the main looper delivers posted work and local broadcasts before done is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A short sleep gives worker and server threads time to move on between passes.
            Thread.sleep(5);
        }
    }

    /**
     * Precondition: AudioCacheService has been started at least once, or the map holds no
     * controller for it.
     */
    private AudioCacheService cache() {
        return (AudioCacheService) services.get("AudioCacheService").get();
    }

    private void send(String action, String uri) throws Exception {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        // A single pass: the start is delivered and the looper idled once, without waiting for any
        // background work.
        runUntil(() -> true);
    }

    /**
     * The last broadcast with this action whose FROM_URI, FILE or FILENAME is the value.
     */
    private Intent last(String action, String value) {
        // Searching from the end returns the newest match; comparing against three extras lets one
        // helper find broadcasts keyed by URL or by file name. value must not be null.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            Intent intent = broadcasts.get(i);
            if (intent.getAction().equals(P + action) && (value.equals(intent.getStringExtra(P + "extra.FROM_URI"))
                    || value.equals(intent.getStringExtra(P + "extra.FILE"))
                    || value.equals(intent.getStringExtra(P + "extra.FILENAME")))) {
                return intent;
            }
        }
        return null;
    }

    private boolean heard(String action, String value) {
        return last("AudioCache.broadcast." + action, value) != null;
    }

    @Test
    public void downloadsThenAnswersAlreadyInCacheAndDeletes() throws Exception {
        String url = base + "/ep.mp3";
        send("START", null);
        cache().setCurrentFile(SHARED);
        // AudioService is not in CACHE_SERVICES, so the autoplay start lands in otherStarts, where
        // the test checks its action.
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        runUntil(() -> heard("DOWNLOADED", url));

        String path = last("AudioCache.broadcast.DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH");
        assertEquals(20000, new File(path).length());
        // The last progress report covers the whole 20000-byte body.
        assertEquals(20000, last("FileDownloader.broadcast.PROGRESS", url).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals("DOWNLOADED", last("AudioCache.broadcast.STATUS_CHANGE", url).getStringExtra(P + "extra.STATUS"));
        runUntil(() -> !otherStarts.isEmpty());
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // A cached file is answered at once and puts the service in the foreground no more.
        send("DOWNLOAD", url);
        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE", url).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        send("DELETE", url);
        runUntil(() -> heard("DELETED", url));
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(url));
    }

    @Test
    public void cancelEndsCancelledAndTheQueueGoesOn() throws Exception {
        String slow = base + "/long.mp3";
        // The query string gives a distinct cache key, while the server still answers it at
        // /ep.mp3.
        String queued = base + "/ep.mp3?queued";
        String next = base + "/ep.mp3";
        send("START", null);
        cache().setCurrentFile(SHARED);
        send("DOWNLOAD", slow);
        // Waits until at least 2 MiB have arrived, which the first 2.5 MiB half allows while the
        // gate is still shut, so the slow download is mid-transfer.
        runUntil(() -> {
            Intent progress = last("FileDownloader.broadcast.PROGRESS", slow);
            return progress != null && progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0) >= 2 * MIB;
        });

        // queued is cancelled before it can start and slow while it is running; next is then
        // queued and the gate opened so the slow handler can finish.
        send("DOWNLOAD", queued);
        cache().cancelDownload(queued);
        cache().cancelDownload(slow);
        send("DOWNLOAD", next);
        gate.countDown();
        // Any final status ends the wait, so a wrong result fails on the assertions below rather
        // than as a timeout.
        runUntil(() -> EnumSet.of(CacheItem.CacheStatus.DOWNLOADED, CacheItem.CacheStatus.CANCELLED,
                CacheItem.CacheStatus.ERROR).contains(cache().getStatus(next)));

        assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getStatus(slow));
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getStatus(queued));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getStatus(next));
        // A cancel broadcasts no ERROR and leaves no partial file at the item's path.
        assertNull(last("AudioCache.broadcast.ERROR", slow));
        assertFalse(new File(cache().getFilePath(slow)).exists());
    }

    @Test
    public void serverErrorOrHtmlEndsAsErrorWithItsMessage() throws Exception {
        send("START", null);
        cache().setCurrentFile(SHARED);
        // Each URL is paired with text its ERROR_MESSAGE must contain: the status code for the 500
        // reply and the content type for the HTML page.
        String[][] cases = {{base + "/gone.mp3", "500"}, {base + "/page.html", "text/html"}};
        for (String[] c : cases) {
            send("DOWNLOAD", c[0]);
            runUntil(() -> cache().getStatus(c[0]) == CacheItem.CacheStatus.ERROR);

            Intent error = last("AudioCache.broadcast.ERROR", c[0]);
            // The message itself is passed as the assertion message, so a failure prints the
            // actual text.
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE"), error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(c[1]));
            assertFalse(cache().isCached(c[0]));
        }
    }

    @Test
    public void downloaderHandedAFolderNamesTheFileAfterItsSource() throws Exception {
        String url = base + "/ep.mp3";
        // FileDownloader is started directly with a folder as TO_PATH; the expected name is the
        // URL's last path segment, ep.mp3.
        File folder = new File(app.getCacheDir(), "episodes");
        folder.mkdirs();
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", folder.getPath()));
        runUntil(() -> last("FileDownloader.broadcast.DOWNLOADED", url) != null);

        assertEquals(new File(folder, "ep.mp3").getPath(),
                last("FileDownloader.broadcast.DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void updaterCancelledWhileItSavesAnotherCacheEndsCancelled() throws Exception {
        // The other cache's file is a pipe, so the updater's save waits at it until the test reads.
        String other = "other_cache.dat";
        String url = base + "/ep.mp3";
        File pipe = app.getFileStreamPath(other);
        pipe.getParentFile().mkdirs();
        // mkfifo must exist on the host and exit with 0; the named pipe replaces the map file the
        // updater will write.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Built outside runUntil, so this updater is not in the services map and tearDown does not
        // destroy it.
        ServiceController<AudioCacheUpdater> updater = Robolectric.buildService(AudioCacheUpdater.class).create();
        Intent set = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", other).putExtra(P + "extra.KEY", url)
                .putExtra(P + "extra.PATH", "/sdcard/ep.mp3");
        // onHandleIntent runs on its own thread because the save blocks at the pipe.
        Thread worker = new Thread(() -> updater.get().onHandleIntent(set));
        worker.start();
        // Opening the pipe for writing blocks until the worker opens it for reading to load the
        // map.
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write(new byte[4]); // the cache as it was: no entries
        }
        // Polls the worker's stack until it is inside openFileOutput, so the cancel arrives while
        // the save is under way.
        while (!Arrays.toString(worker.getStackTrace()).contains("openFileOutput")) {
            Thread.sleep(5);
        }
        // CANCEL and destroy reach the updater while it is blocked; reading the pipe afterwards
        // lets the save go on and the worker end.
        updater.withIntent(new Intent(P + "AudioCacheUpdater.action.CANCEL")).startCommand(0, 1);
        updater.destroy();
        Files.readAllBytes(pipe.toPath());
        worker.join();
        // One pass delivers the updater's CANCELLED broadcast to the receiver.
        runUntil(() -> true);

        assertTrue(last("AudioCacheUpdater.broadcast.CANCELLED", url) != null);
    }

    @Test
    public void downloadBeforeTheFileIsNamedIsSavedAndLoadedAfterRestart() throws Exception {
        String url = base + "/ep.mp3";
        // The download starts before START and before any map file is named.
        send("DOWNLOAD", url);
        runUntil(() -> heard("DOWNLOADED", url));
        cache().setCurrentFile(SHARED);
        runUntil(() -> heard("ERROR", ""));
        // SAVED is matched by its file name, SHARED.
        send("SAVE_CACHE", null);
        runUntil(() -> heard("SAVED", SHARED));

        // A new process: the service and the map registry start over.
        services.remove("AudioCacheService").destroy();
        AudioCacheService.registerMap(SHARED, null);
        send("START", null);
        cache().setCurrentFile(SHARED);
        runUntil(() -> heard("LOADED", SHARED));

        assertTrue(cache().isCached(url));
        assertTrue(new File(cache().getFilePath(url)).exists());
    }

    @Test
    public void legacyCacheFileIsMergedIntoTheSharedOneOnceItIsNamedAndRemoved() throws Exception {
        String old = "http://example.com/old.mp3";
        // The legacy map is built and saved with AudioCacheMap itself, before any service runs.
        AudioCacheMap legacy = new AudioCacheMap();
        legacy.setDownloaded(old, true);
        legacy.setFileName(old, "old.mp3");
        legacy.save(app, LEGACY, new CancelSignal());

        send("START", null);
        // Before the cache has a name, the legacy file is loaded but kept, not merged.
        cache().preloadFile(LEGACY);
        // The loader reports LOADED, yet the entry is not cached and the legacy file stays on
        // disk.
        runUntil(() -> last("AudioCacheLoader.broadcast.LOADED", LEGACY) != null);
        assertFalse(cache().isCached(old));
        assertTrue(app.getFileStreamPath(LEGACY).exists());

        cache().setCurrentFile(SHARED);
        cache().preloadFile(LEGACY);
        // After the cache is named, the same preload both reports LOADED and deletes the legacy
        // file.
        runUntil(() -> heard("LOADED", LEGACY) && !app.getFileStreamPath(LEGACY).exists());
        assertTrue(cache().isCached(old));
        send("SAVE_CACHE", null);
        runUntil(() -> heard("SAVED", SHARED));

        // A fresh map loaded from SHARED shows that the merged entry was written to disk.
        AudioCacheMap shared = new AudioCacheMap();
        shared.load(app, SHARED, new CancelSignal());
        assertTrue(shared.isCached(old));
    }
}
