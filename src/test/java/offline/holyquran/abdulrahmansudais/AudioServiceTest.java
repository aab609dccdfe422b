/*
 * Drives AudioService directly: onStartCommand is called with PLAY, PAUSE, NEXT and other actions,
 * the main looper is idled, and each local broadcast is reduced to a short event string so that a
 * test can compare the sequence. ShadowMediaPlayer reports every source as 3000 ms long, so idling
 * the looper for 3100 ms plays a track to its end and exercises the repeat modes. The last test
 * shows that a play request for a playlist not yet loaded first goes through the playlist manager
 * service.
 */
package offline.holyquran.abdulrahmansudais;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Playlist id for twoTracks, also sent as EXTRA_PLAYLIST_ID in the last test.
     */
    static final String ID = "Audioplayer_1613508170_dcb4548f8b/playlist_0";
    /**
     * One string per broadcast in order of arrival, cleared by assertEvents.
     */
    private final List<String> events = new ArrayList<String>();
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(duration, preparationDelay): every source lasts 3000 ms and prepares at once,
        // hence getDuration() is 3000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The action suffix after its last dot; a state change becomes the state name such
                // as "Playing", and other events get their extra appended, as in "TRACK_CHANGED 1"
                // or "ERROR Unable to play Two".
                String name = action.substring(action.lastIndexOf('.') + 1);
                if (name.equals("STATE_CHANGED")) {
                    name = intent.getStringExtra(AudioService.EXTRA_STATE);
                } else if (name.equals("TRACK_CHANGED")) {
                    name += " " + intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1);
                } else if (name.equals("ERROR")) {
                    name += " " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                } else if (name.equals("POSITION_CHANGED")) {
                    name += " " + intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1);
                }
                events.add(name);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "ERROR", "POSITION_CHANGED"}) {
            filter.addAction("offline.holyquran.abdulrahmansudais.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        // The receiver is registered before the service is created, so no broadcast from creation
        // on is missed.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * The first track is always al_fatihah.mp3 titled Al-Fatihah; the second is the given file
     * titled Two, and both are typed asset.
     */
    static Playlist twoTracks(String second) {
        return new Playlist.PlaylistBuilder(ID, "Test")
                .addTracks(new String[]{"al_fatihah.mp3", second}, new String[]{"Al-Fatihah", "Two"},
                        new String[]{"", ""}, new String[]{"asset", "asset"})
                .build();
    }

    /**
     * A negative index leaves EXTRA_TRACK_INDEX out of the intent.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        // onStartCommand is called directly rather than through startService, then the looper is
        // idled so that posted broadcasts arrive.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * POSITION_CHANGED events are left out because their number depends on timing; clearing
     * afterwards makes each call see only the newest events.
     */
    private void assertEvents(String... expected) {
        List<String> seen = new ArrayList<String>();
        for (String event : events) {
            if (!event.startsWith("POSITION_CHANGED")) {
                seen.add(event);
            }
        }
        assertEquals(java.util.Arrays.asList(expected), seen);
        events.clear();
    }

    @Test
    public void playsTheFirstBundledTrackInTheForeground() {
        service.setPlaylist(twoTracks("al_ikhlas.mp3"));

        send(service.getPlayAction(), 0);

        assertEvents("TRACK_CHANGED 0", "Preparing", "Playing");
        assertTrue(service.isPlaying());
        assertEquals("Al-Fatihah", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        // The foreground notification title is the track title followed by " (Playing)".
        assertEquals("Al-Fatihah (Playing)",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle().toString());
    }

    @Test
    public void pauseSeekNextPreviousAndStopEachBroadcast() {
        service.setPlaylist(twoTracks("al_ikhlas.mp3"));
        send(service.getPlayAction(), 0);
        events.clear();

        send(service.getPauseAction(), -1);
        assertEvents("Paused");
        send(service.getPlayAction(), -1);
        assertEvents("Playing");
        // seekTo is called directly, so the looper is idled by hand; the last raw event is read
        // because assertEvents drops position events.
        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("POSITION_CHANGED 1500", events.get(events.size() - 1));
        assertEquals(1500, service.getPosition());
        send(service.getNextAction(), -1);
        assertEvents("TRACK_CHANGED 1", "Preparing", "Playing");
        assertEquals("al_ikhlas.mp3", service.getCurrentItem().uri);
        send(service.getPreviousAction(), -1);
        assertEvents("TRACK_CHANGED 0", "Preparing", "Playing");
        send(service.getStopAction(), -1);
        assertEvents("Stopped");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void movesOnAtATracksEndByTheRepeatMode() {
        Playlist playlist = twoTracks("al_ikhlas.mp3");
        service.setPlaylist(playlist);

        // ONE_TRACK: 3100 ms passes the 3000 ms end, and track 1 starts again.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 1);
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEvents("TRACK_CHANGED 1", "Preparing", "Playing");

        // ALL_TRACKS wraps from the last track, index 1, back to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEvents("TRACK_CHANGED 0", "Preparing", "Playing");

        // With repeat OFF, NEXT moves to index 1; that track's end stops playback and the index
        // stays at 1.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send(service.getNextAction(), -1);
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEvents("Stopped");
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatFailsToOpenBroadcastsAnError() {
        // missing.mp3 is not among the assets, so opening track 1 fails and the message names its
        // title, Two.
        service.setPlaylist(twoTracks("missing.mp3"));

        send(service.getPlayAction(), 1);

        assertEvents("ERROR Unable to play Two");
        assertTrue(service.isStopped());
        assertEquals(1, service.errorCount);
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThroughItsManagerFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manager is built as a service; its static setPlaylist followed by SAVE writes the
        // playlist to p.json.
        Audioplayer_1613508170_dcb4548f8b_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1613508170_dcb4548f8b_PlaylistManager.class).create().get();
        Audioplayer_1613508170_dcb4548f8b_PlaylistManager.setPlaylist(twoTracks("al_ikhlas.mp3"));
        manager.onHandleIntent(new Intent(Audioplayer_1613508170_dcb4548f8b_PlaylistManager.getPrefix() + "action.SAVE")
                .putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.FILENAME", "p.json"));
        // The play request names the playlist, the manager's prefix and a PendingIntent that
        // starts the manager's load of p.json.
        Intent play = new Intent(service.getPlayAction())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, ID)
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audioplayer_1613508170_dcb4548f8b_PlaylistManager.getPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1,
                        Audioplayer_1613508170_dcb4548f8b_PlaylistManager.createLoadIntent(context, "p.json"), 0));

        service.onStartCommand(play, 0, 1);
        // Right after the request the service still has no playlist; the load intent it fires is
        // taken from the started-service queue and run through the manager by hand, then idling
        // delivers the playlist and playback starts at track 1.
        assertNull(service.getPlaylist());
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(service.getPlaylist());
        assertEquals(ID, service.getPlaylist().id);
        assertEvents("TRACK_CHANGED 1", "Preparing", "Playing");
    }
}
