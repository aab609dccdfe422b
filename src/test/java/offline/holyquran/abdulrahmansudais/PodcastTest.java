/*
 * Runs the podcast list and episode screens against a local PodcastHost, with Device supplying
 * services and time. Screens are opened through start(), which records each controller so tearDown
 * can close them before the services are destroyed. The manager's LOADED and EXPANDED broadcasts
 * are gathered in managerReplies. The line latch holds episode bodies served by slowLine() until a
 * test opens it. Every wait goes through device.runUntil, so a condition that is never met fails
 * after ten seconds rather than hanging.
 */
package offline.holyquran.abdulrahmansudais;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import podcasthost.PodcastHost;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The podcast list and the episode screen as a user meets them, from the podcast host stand-in's
 * feed, on the device of {@link Device}.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

    private static final String P = "offline.holyquran.abdulrahmansudais.";
    /**
     * The receiver strips this prefix, so replies read as, for example, "PLAYLIST_EXPANDED".
     */
    private static final String MANAGER = P + "Podcast_1613508193_334a25352d.PlaylistManager.broadcast.";
    private static final String EP1 = "Episode 1: Al-Fatihah";
    private static final String EP2 = "Episode 2: Al-Ikhlas";
    private static final String EP1_URI = "http://example.com/podcast/episode1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> managerReplies = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Count 1: the slowLine handler blocks on it before writing a body. A CountDownLatch cannot be
     * reset, so once opened it stays open for the rest of the test.
     */
    private final CountDownLatch line = new CountDownLatch(1);
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            managerReplies.add(intent.getAction().substring(MANAGER.length()));
        }
    };
    private PodcastHost host;
    /**
     * Set only by slowLine(); null in tests that never call it.
     */
    private HttpServer slowHost;
    private Device device;

    @Before
    public void setUp() throws IOException {
        host = PodcastHost.start();
        device = new Device();
        IntentFilter filter = new IntentFilter(MANAGER + "PLAYLIST_LOADED");
        filter.addAction(MANAGER + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only loaded and expanded replies are recorded, so a failed or stale load leaves no trace
        // here.
        LocalBroadcastManager.getInstance(app).registerReceiver(managerReceiver, filter);
    }

    @After
    public void tearDown() {
        // Releases any server thread still waiting on the line before the servers are stopped.
        line.countDown();
        // Activities are destroyed before the services they may be bound to.
        closeAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(managerReceiver);
        device.shutDown();
        if (slowHost != null) {
            slowHost.stop(0);
        }
        host.stop();
        // Static state outlives the test instance, so each registration and the current playlist
        // are set to null for the next test.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast_1613508193_334a25352d_cache.dat", null);
        Podcast_1613508193_334a25352d_PlaylistManager.setCurrentPlaylist(null);
    }

    // ---- The jobs, as a user runs them ----

    @Test
    public void listShowsTheFeedKeepsItADayAndRefreshFetchesAgain() {
        Activity list = openList();
        // The first open fetches the feed, so the manager expands it.
        assertTrue(row(list, EP2) != null && row(list, "Episode 3: An-Nas") != null);
        assertEquals("[PLAYLIST_EXPANDED]", managerReplies.toString());

        // A second open within the day is answered from the saved playlist: LOADED, not EXPANDED.
        Activity again = openList();
        assertTrue(row(again, EP2) != null);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_LOADED]", managerReplies.toString());

        choose(again, R.id.refresh);
        // Refresh fetches again, so the third reply is another EXPANDED.
        assertTrue(device.runUntil(() -> managerReplies.size() == 3));
        assertEquals("PLAYLIST_EXPANDED", managerReplies.get(2));
        assertTrue(device.runUntil(() -> row(again, EP1) != null));
    }

    @Test
    public void episodeShowsItselfStreamsAndPauses() {
        Activity episode = openEpisode(openList(), EP1);
        assertEquals(EP1, text(episode, R.id.title_text));
        // EP1 is the last of the three tracks.
        assertEquals("3 of 3", text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("On the opening surah, recited in every prayer.", text(episode, R.id.description_text));
        // Before playing, the time comes from the feed: "0:04". Once playing it is the player's
        // 3000 ms, "0:03".
        assertEquals("0:04", text(episode, R.id.time_total));
        // The total time text must not share the controls' background colour.
        assertNotEquals(((ColorDrawable) episode.findViewById(R.id.music_controls).getBackground()).getColor(),
                ((TextView) episode.findViewById(R.id.time_total)).getCurrentTextColor());

        episode.findViewById(R.id.play).performClick();
        // The same instance the screen reached by binding, since Device keeps one instance per
        // class.
        AudioService player = device.service(AudioService.class);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertTrue(device.runUntil(() -> seekBar.getProgress() > 0 && !"0:00".equals(text(episode, R.id.time_current))));
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals("Playing", text(episode, R.id.status_text));
        assertEquals("0:03", text(episode, R.id.time_total));

        episode.findViewById(R.id.pause).performClick();
        assertTrue(device.runUntil(() -> "Paused".equals(text(episode, R.id.status_text))));
        assertTrue(player.isPaused());
    }

    @Test
    public void downloadFirstDownloadsThenPlaysTheFileWhichTheMenusRewindStopAndDelete() throws IOException {
        Activity list = openList();
        setDownloadFirst(list);
        Activity episode = openEpisode(list, EP1);
        // Opened after the list, so only episode bodies wait on the line.
        slowLine();

        episode.findViewById(R.id.play).performClick();
        // While the line is closed the download stays in progress and playback must not have
        // started.
        assertTrue(device.runUntil(() -> episode.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE));
        assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));
        assertFalse(device.service(AudioService.class).isPlaying());
        // Opening the line lets the body be written, so the download can finish.
        line.countDown();
        assertTrue(device.runUntil(() -> "Downloaded".equals(text(episode, R.id.status_text))));
        assertTrue(device.runUntil(() -> rowShows(list, EP1, "Downloaded")));

        AudioService player = device.service(AudioService.class);
        assertTrue(device.runUntil(() -> player.isPlaying() && player.getPosition() > 0));
        assertTrue(player.isLocalPlayback());
        assertTrue(player.getCachedFilePath(player.getCurrentItem())
                .startsWith(device.service(AudioCacheService.class).getCacheDirectory()));
        choose(episode, R.id.rewind);
        // Rewind must return the position to near zero, under 500 ms.
        assertTrue(player.getPosition() < 500);
        choose(episode, R.id.stop);
        assertTrue(device.runUntil(player::isStopped));

        // The delete item is on the long-press list of the buttons view, not on the options menu.
        choose(episode.findViewById(R.id.buttons), "Delete download");
        assertTrue(device.runUntil(() -> "Deleted".equals(text(episode, R.id.status_text))));
        assertFalse(device.service(AudioCacheService.class).isCached(EP1_URI));
    }

    @Test
    public void longPressCancelsADownloadAndDeletesOneFromTheList() throws IOException {
        Activity list = openList();
        setDownloadFirst(list);
        Activity episode = openEpisode(list, EP1);
        slowLine();
        episode.findViewById(R.id.play).performClick();
        assertTrue(device.runUntil(() -> text(episode, R.id.status_text).startsWith("Downloading")));

        // Cancelled while the body is still held. The line opens afterwards so the waiting server
        // thread can finish.
        choose(episode.findViewById(R.id.play), "Cancel download");
        line.countDown();
        assertTrue(device.runUntil(() -> "Download cancelled".equals(text(episode, R.id.status_text))));
        assertTrue(device.runUntil(() -> rowShows(list, EP1, "Download cancelled")));

        // The line is open for good now, so this second play downloads in full.
        episode.findViewById(R.id.play).performClick();
        assertTrue(device.runUntil(() -> rowShows(list, EP1, "Downloaded")));
        choose(row(list, EP1), "Delete download");
        assertTrue(device.runUntil(() -> !device.service(AudioCacheService.class).isCached(EP1_URI)));
    }

    // ---- The rules the jobs rest on ----

    @Test
    public void repeatAndShuffleButtonsCycleThroughTheModes() {
        // onClick is called directly with bare views, since the screen dispatches on the view id
        // alone.
        Podcast_1613508193_334a25352d list = (Podcast_1613508193_334a25352d) openList();
        View repeat = new View(list);
        repeat.setId(R.id.indicator_repeat);
        View shuffle = new View(list);
        shuffle.setId(R.id.indicator_shuffle);
        AudioService player = device.service(AudioService.class);
        List<Object> modes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            list.onClick(repeat);
            modes.add(player.getRepeatMode());
        }
        for (int i = 0; i < 2; i++) {
            list.onClick(shuffle);
            modes.add(player.getShuffleMode());
        }
        // Three presses cycle repeat ONE_TRACK, ALL_TRACKS, OFF; two presses toggle shuffle
        // SHUFFLE, SEQUENTIAL.
        assertEquals("[ONE_TRACK, ALL_TRACKS, OFF, SHUFFLE, SEQUENTIAL]", modes.toString());
    }

    @Test
    public void episodeReadsTheCacheRepliesByTheirOwnExtras() {
        Activity episode = openEpisode(openList(), EP1);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // An error names its episode by the FILE extra, here EP1's URI, and must be shown with its
        // message.
        broadcasts.sendBroadcast(new Intent(P + "AudioCache.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FILE", EP1_URI).putExtra(P + "extra.ERROR_MESSAGE", "disk full"));
        assertTrue(device.runUntil(() -> "Error: disk full".equals(text(episode, R.id.status_text))));

        // A cancel is matched by the FILENAME extra, the cache file name, not by an episode URI.
        broadcasts.sendBroadcast(new Intent(P + "AudioCache.broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        assertTrue(device.runUntil(() -> "Download cancelled".equals(text(episode, R.id.status_text))));
    }

    @Test
    public void downloadKeepsItsEpisodesOwnProgressWhileAnotherPlays() {
        Activity list = openList();
        Activity episode = openEpisode(list, EP1);
        episode.findViewById(R.id.play).performClick();
        AudioService player = device.service(AudioService.class);
        // Streams EP1 past one second, then pauses, so a nonzero position is held for comparison.
        assertTrue(device.runUntil(() -> player.getPosition() > 1000));
        episode.findViewById(R.id.pause).performClick();
        int first = player.getPosition();
        setDownloadFirst(list);

        Activity second = openEpisode(list, EP2);
        second.findViewById(R.id.play).performClick();
        String uri = "http://example.com/podcast/episode2.mp3";
        AudioCacheService cache = device.service(AudioCacheService.class);
        assertTrue(device.runUntil(() -> cache.isCached(uri)));
        // The second episode's download progress must be its own, not the position left over from
        // EP1.
        assertNotEquals(first, cache.getProgress(uri));
    }

    // ---- The user's part ----

    private Activity openList() {
        Activity list = start(Robolectric.buildActivity(Podcast_1613508193_334a25352d.class));
        // The list is usable only after the feed has filled the rows and EP1 is showing.
        assertTrue(device.runUntil(() -> row(list, EP1) != null));
        return list;
    }

    private Activity openEpisode(Activity list, String title) {
        row(list, title).performClick();
        // The click only records the intent, so the episode screen is built from it here.
        Intent intent = shadowOf(list).getNextStartedActivity();
        Activity episode = start(Robolectric.buildActivity(Podcast_1613508193_334a25352d_Episode.class, intent));
        // Gives the new screen time to bind and receive the current state.
        device.runFor(200);
        return episode;
    }

    private void closeAll() {
        for (ActivityController<?> screen : screens) {
            // Lifecycle order is pause, stop, destroy; the list is then cleared so no screen is
            // closed twice.
            screen.pause().stop().destroy();
        }
        screens.clear();
    }

    private <T extends Activity> T start(ActivityController<T> screen) {
        screens.add(screen);
        return screen.setup().get();
    }

    /** Ticks "download first" on the preferences screen, opened from the screen's menu. */
    private void setDownloadFirst(Activity screen) {
        choose(screen, R.id.preferences);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        PodcastPreferences preferences = start(Robolectric.buildActivity(PodcastPreferences.class, intent));
        RecyclerView rows = ((PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        rows.measure(0, 0);
        rows.layout(0, 0, 320, 480);
        // Row 0 is the download-first checkbox. The mode is then read through the app context, so
        // it applies to every screen.
        rows.getChildAt(0).performClick();
        assertEquals(PlayerMode.DOWNLOAD_FIRST, PodcastPreferences.getPlayerMode(app));
    }

    /** The row of the list that shows the title, or null. */
    private static View row(Activity list, String title) {
        // Only laid-out children are searched, so a row scrolled out of view gives null.
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (shows(recycler.getChildAt(i), title)) {
                return recycler.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean rowShows(Activity list, String title, String text) {
        View row = row(list, title);
        return row != null && shows(row, text);
    }

    private static boolean shows(View view, String text) {
        // Substring match, searched depth first through every nested TextView.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The options menu as the action bar holds it. */
    private static Menu menu(Activity screen) {
        View view = screen.getWindow().getDecorView();
        // Breadth first: views grows while it is walked, and the first Toolbar found supplies the
        // menu.
        List<View> views = new ArrayList<>();
        views.add(view);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof Toolbar) {
                return ((Toolbar) views.get(i)).getMenu();
            }
            for (int j = 0; views.get(i) instanceof ViewGroup && j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                views.add(((ViewGroup) views.get(i)).getChildAt(j));
            }
        }
        throw new AssertionError("no action bar");
    }

    /** Chooses a shown item of the options menu. */
    private void choose(Activity screen, int id) {
        MenuItem item = menu(screen).findItem(id);
        // A hidden item fails here with its title in the message, rather than being triggered.
        assertTrue(item.getTitle() + " shown", item.isVisible());
        assertTrue(menu(screen).performIdentifierAction(id, 0));
        // Lets the item's effects, such as started services, run before the caller checks them.
        device.runFor(100);
    }

    /** Long-presses the view and chooses the item so titled. */
    private void choose(View view, String title) {
        assertTrue(view.performLongClick());
        // The long press must have opened an AlertDialog with a list of items.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                device.runFor(100);
                return;
            }
        }
        // Reached only when no list item's text equals the title.
        fail("no " + title + " on long press");
    }

    // ---- The device's part ----

    /**
     * Serves the host's files over a slow line: an episode's body waits until the line opens.
     */
    private void slowLine() throws IOException {
        // Port 0 lets the OS choose a free loopback port.
        slowHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slowHost.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Serves files from stubs/host by request path, relative to the working directory. A
            // path with no file throws inside the handler.
            byte[] body = Files.readAllBytes(Paths.get("stubs/host", path));
            // The full length is sent and flushed before the wait, so the client sees the response
            // begin while the body is held.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.flush();
                line.await();
                out.write(body);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Each blocked handler occupies its own thread, so other requests are still answered while
        // it waits.
        slowHost.setExecutor(Executors.newCachedThreadPool());
        slowHost.start();
        // Sets the http.proxyPort system property to this server's port.
        System.setProperty("http.proxyPort", String.valueOf(slowHost.getAddress().getPort()));
    }
}
