/*
 * Runs the same save, load and expand script against three playlist manager services by calling
 * onHandleIntent directly, so each step completes before the next starts. Each manager has its own
 * action prefix, while all of them read extras under the one EXTRA prefix. The in-memory playlist
 * is reached through each class's static setter and getter, passed in as method references.
 * Replies are gathered as broadcasts and compared in order once the main looper is idled.
 */
package offline.holyquran.abdulrahmansudais;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Each manager through its intents: save, load (fresh, stale, missing) and expand. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extras use this shared prefix; actions and broadcasts use the manager's own prefix.
     */
    private static final String EXTRA = "offline.holyquran.abdulrahmansudais.PlaylistManager.extra.";

    private void roundTrip(String prefix, Consumer<Intent> manager, Consumer<Playlist> setPlaylist,
                           Supplier<Playlist> getPlaylist) throws Exception {
        final List<String> replies = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Added so that replies carrying the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // 10 is the length of "broadcast.". For example, prefix +
                // "broadcast.PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                replies.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        Playlist playlist = AudioServiceTest.twoTracks("al_ikhlas.mp3");
        // A value that must survive the save and load round trip.
        playlist.activityClassName = "offline.holyquran.abdulrahmansudais.Screen";

        // Loading a file not yet written gives the first reply, NOT_FOUND.
        manager.accept(load("missing.json", 86400000L, prefix));
        setPlaylist.accept(playlist);
        manager.accept(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        // Cleared so the next load has to come from the saved file, not from memory.
        setPlaylist.accept(null);
        // 86400000 ms is one day; the file was just written, so it counts as fresh and loads.
        manager.accept(load("list.json", 86400000L, prefix));
        Playlist loaded = getPlaylist.get();
        // Ages the file past the 5 ms limit of the next load, which must then report STALE.
        Thread.sleep(20);
        manager.accept(load("list.json", 5L, prefix));
        // An empty base playlist for the expand step to fill.
        setPlaylist.accept(new Playlist.PlaylistBuilder(AudioServiceTest.ID, "Base").build());
        // All four arrays are the same platform string array, so each entry gives one track's
        // file, title, description and type. SAVE_AFTER_EXPANDING accounts for the final
        // PLAYLIST_SAVED.
        manager.accept(new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // LocalBroadcastManager delivers through the main looper, so replies stays empty until
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED STALE, "
                + "PLAYLIST_EXPANDED, PLAYLIST_SAVED]", replies.toString());
        // loaded is the playlist from the fresh load; its second item keeps the uri that twoTracks
        // was given.
        assertEquals(2, loaded.size());
        assertEquals("al_ikhlas.mp3", loaded.getItem(1).uri);
        assertEquals(AudioServiceTest.ID, loaded.audioFolder);
        assertEquals(playlist.activityClassName, loaded.activityClassName);
        // The same suffix is expected for all three managers, because roundTrip is shared.
        assertEquals("Audioplayer_1613508170_dcb4548f8b", loaded.classNameSuffix);
        String[] phoneTypes = RuntimeEnvironment.getApplication().getResources().getStringArray(android.R.array.phoneTypes);
        // One track per array entry, with titles taken from the same array.
        assertEquals(phoneTypes.length, getPlaylist.get().size());
        assertEquals(phoneTypes[0], getPlaylist.get().getItem(0).title);
    }

    private static Intent load(String file, long maxAge, String prefix) {
        return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void audioPlayerManager() throws Exception {
        Audioplayer_1613508170_dcb4548f8b_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1613508170_dcb4548f8b_PlaylistManager.class).create().get();
        roundTrip(Audioplayer_1613508170_dcb4548f8b_PlaylistManager.getPrefix(), manager::onHandleIntent,
                Audioplayer_1613508170_dcb4548f8b_PlaylistManager::setPlaylist,
                Audioplayer_1613508170_dcb4548f8b_PlaylistManager::getPlaylist);
        // The status after the script's last step, checked for this manager only.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1613508170_dcb4548f8b_PlaylistManager.getStatus(manager));
    }

    @Test
    public void secondAudioPlayerManager() throws Exception {
        Audioplayer_1614504529_6e220c96e5_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1614504529_6e220c96e5_PlaylistManager.class).create().get();
        roundTrip(Audioplayer_1614504529_6e220c96e5_PlaylistManager.getPrefix(), manager::onHandleIntent,
                Audioplayer_1614504529_6e220c96e5_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1614504529_6e220c96e5_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void podcastManager() throws Exception {
        Podcast_1613508193_334a25352d_PlaylistManager manager =
                Robolectric.buildService(Podcast_1613508193_334a25352d_PlaylistManager.class).create().get();
        // This manager exposes its prefix through getActionPrefix rather than getPrefix.
        roundTrip(Podcast_1613508193_334a25352d_PlaylistManager.getActionPrefix(), manager::onHandleIntent,
                Podcast_1613508193_334a25352d_PlaylistManager::setCurrentPlaylist,
                Podcast_1613508193_334a25352d_PlaylistManager::getCurrentPlaylist);
    }
}
