/*
 * Runs the player screen Audioplayer_1613508170_dcb4548f8b with Robolectric against the
 * AudioService that a Device object holds. Views, menu items and dialogs are clicked as a user
 * would click them, and device.runUntil polls until screen and service agree; its result is
 * asserted true. Each test begins with open or openOn, which wait for the first row. row, text,
 * shown and marked read what is on screen, while longPress and infoDialog drive the row context
 * menu and the track info dialog. Loopback HttpServers serve stream stats pages, and tearDown
 * destroys a still-live activity before shutting the Device down.
 */
package offline.holyquran.abdulrahmansudais;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio player as a user runs it, on the device's AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = new Device();
    /**
     * Taken once when the test object is built, so the same service spans every screen opened in
     * one test.
     */
    private final AudioService service = device.service(AudioService.class);
    private ActivityController<Audioplayer_1613508170_dcb4548f8b> controller;
    private Audioplayer_1613508170_dcb4548f8b activity;

    @After
    public void tearDown() {
        // Its receivers leave the app's LocalBroadcastManager, which outlives the test.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        device.shutDown();
    }

    private void open() {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(Audioplayer_1613508170_dcb4548f8b.class).setup();
        activity = controller.get();
        // The list fills in later, so this waits until the service has a playlist and row 0
        // exists.
        assertTrue(device.runUntil(() -> service.getPlaylist() != null && row(0) != null));
    }

    private View row(int position) {
        // getChildAt counts laid-out children, which equals the track position only while the list
        // is not scrolled.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(activity.findViewById(id), id);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean marked(int position) {
        return row(position).findViewById(R.id.row_marker).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Long-presses a row and picks the context menu's choice with that title. */
    private void longPress(int position, String choice) {
        // The row's context menu is shown as an AlertDialog whose list items are MenuItems; the
        // first whose title matches is clicked, and the test fails if none does.
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (choice.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("No " + choice);
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each share is read once.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private int iconOf(int id) {
        // The resource id the drawable was created from, compared with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsATappedTrackAndFollowsItsControls() {
        open();
        assertEquals("Al-Fatihah", text(row(0), R.id.row_title));
        assertEquals("Surah 112, The Sincerity", text(row(1), R.id.row_description));
        assertEquals("An-Nas", text(row(2), R.id.row_title));
        assertEquals("No track", text(R.id.track_title));

        row(0).performClick();
        // All conditions sit in one poll so they must hold at the same moment.
        assertTrue(device.runUntil(() -> service.isPlaying() && text(R.id.track_title).equals("Al-Fatihah")
                && marked(0)));
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals("0:03", text(R.id.time_total));
        // The seek bar's maximum is the track length in milliseconds.
        assertEquals(Device.TRACK_MILLIS, seekBar.getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Progress of at least 1000 together with "0:01" shows the playback clock is moving.
        assertTrue(device.runUntil(() -> seekBar.getProgress() >= 1000 && text(R.id.time_current).equals("0:01")));

        click(R.id.pause);
        assertTrue(device.runUntil(() -> service.isPaused() && shown(R.id.play)));
        // While paused, time_current is hidden and shown again in turn; these two waits see both
        // changes.
        assertTrue(device.runUntil(() -> !shown(R.id.time_current)));
        assertTrue(device.runUntil(() -> shown(R.id.time_current)));
        click(R.id.play);
        assertTrue(device.runUntil(() -> service.isPlaying() && shown(R.id.pause)));

        click(R.id.next);
        assertTrue(device.runUntil(() -> service.isPlaying() && text(R.id.track_title).equals("Al-Ikhlas")
                && marked(1) && !marked(0)));
        click(R.id.prev);
        assertTrue(device.runUntil(() -> service.isPlaying() && text(R.id.track_title).equals("Al-Fatihah")));

        // The listener is called with fromUser true, as a drag to 2000 ms would call it; the label
        // reads "0:02" at once and the service position follows.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(device.runUntil(() -> service.getPosition() >= 2000));

        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Al-Fatihah", sharedText());

        shadowOf(activity).clickMenuItem(R.id.stop);
        assertTrue(device.runUntil(() -> service.isStopped() && shown(R.id.play)));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
        open();
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        // The shuffle icon's colour filter in sequential mode, kept to compare with later filters.
        Object sequential = shuffle.getColorFilter();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(sequential, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(sequential, shuffle.getColorFilter());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // Each click on the repeat indicator moves ONE_TRACK, then ALL_TRACKS, then OFF;
        // ALL_TRACKS and OFF share an icon.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(icons[i], iconOf(R.id.indicator_repeat));
        }
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));

        // The menu shows the modes checked, also on a new screen (they are kept).
        controller.pause().stop().destroy();
        open();
        PopupMenu popup = new PopupMenu(activity, row(0));
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, popup.getMenu());
        activity.onPrepareOptionsMenu(popup.getMenu());
        assertTrue(popup.getMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(popup.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void longPressShowsTrackInfoAndShares() {
        open();
        longPress(1, "Track info");
        // The dialog can appear after background work, so its showing is polled.
        assertTrue(device.runUntil(() -> infoDialog() != null));
        Dialog info = infoDialog();
        assertEquals("Al-Ikhlas", text(info.findViewById(R.id.title_text), R.id.title_text));
        assertEquals("Surah 112, The Sincerity", text(info.findViewById(R.id.description_text), R.id.description_text));
        // A non-stream track shows no stream stats heading.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

        longPress(2, "Share");
        assertEquals("Listening to An-Nas", sharedText());
    }

    /** The track info dialog when it is showing, else null. */
    private Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only if it is showing and holds title_text, which tells it
        // apart from the context menu.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    /** Closes the track info dialog; it is prepared again when shown next, as on a device. */
    private void ok(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal take effect; removeDialog then makes the next showDialog build
        // the dialog afresh with the new track.
        shadowOf(Looper.getMainLooper()).idle();
        activity.removeDialog(Audioplayer_1613508170_dcb4548f8b._AS_DIALOG_SHOW_TRACK_INFO);
    }

    /** Opens the player on the service's playlist of these tracks (the screen adopts it). */
    private void openOn(String type, String... tracks) {
        // Arguments alternate file and title; an odd last argument is dropped by the halving, and
        // every track gets the same type.
        String[] titles = new String[tracks.length / 2];
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = tracks[2 * i];
            titles[i] = tracks[2 * i + 1];
            types[i] = type;
        }
        // Descriptions are an array of nulls of the same length.
        service.setPlaylist(new Playlist.PlaylistBuilder("Audioplayer_1613508170_dcb4548f8b/playlist_0", null)
                .addTracks(files, titles, new String[titles.length], types).build());
        open();
        // Waits until row 0 shows the first given title, which means the new playlist is on
        // screen.
        assertTrue(device.runUntil(() -> text(row(0), R.id.row_title).equals(titles[0])));
    }

    private static HttpServer host(int status, String page, AtomicInteger requests) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is served, and every request is counted; a length of -1 sends no body when
        // the page is empty.
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void streamStatsAreShownAndABadStatsPageIsNotAskedAgain() throws IOException {
        AtomicInteger statsAsked = new AtomicInteger();
        // The expected dialog reads the comma fields as listeners 5, on the air 1, peak 9, maximum
        // 100, unique 4, bitrate 128 and title Surah Al-Mulk.
        HttpServer onAir = host(200, "<html><body>5,1,9,100,4,128,Surah Al-Mulk</body></html>", new AtomicInteger());
        // A 404 with an empty body; statsAsked counts how often this page is requested.
        HttpServer noStats = host(404, "", statsAsked);
        String quiet = "http://127.0.0.1:" + noStats.getAddress().getPort() + "/stream";
        try {
            openOn("stream", "http://127.0.0.1:" + onAir.getAddress().getPort() + "/stream", "Radio",
                    quiet, "Quiet", "http://127.0.0.1:1/stream", "Down");
            longPress(0, "Track info");
            assertTrue(device.runUntil(() -> infoDialog() != null));
            Dialog info = infoDialog();
            assertEquals("Radio\n\nSurah Al-Mulk", text(info.findViewById(R.id.title_text), R.id.title_text));
            assertEquals("The stream is on the air\nListeners: 5 (4 unique)\nPeak listeners: 9\n"
                    + "Maximum listeners: 100\nBitrate: 128 kbps", text(info.findViewById(R.id.shoutcast_text), R.id.shoutcast_text));
            ok(info);

            longPress(1, "Track info");
            assertTrue(device.runUntil(() -> infoDialog() != null));
            assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
            // After the 404, the screen keeps the quiet stream's address in lastBadStatsUri.
            assertEquals(quiet, activity.lastBadStatsUri);
            ok(infoDialog());
            longPress(1, "Track info");
            assertTrue(device.runUntil(() -> infoDialog() != null));
            // Showing the info for quiet a second time makes no new request, so the count stays 1.
            assertEquals(1, statsAsked.get());
            ok(infoDialog());

            // A stream that cannot be reached now may be asked again later.
            longPress(2, "Track info");
            assertTrue(device.runUntil(() -> infoDialog() != null));
            // The failed connection leaves lastBadStatsUri naming quiet rather than the third
            // stream.
            assertEquals(quiet, activity.lastBadStatsUri);
        } finally {
            onAir.stop(0);
            noStats.stop(0);
        }
    }

    @Test
    public void trackInfoWithItsTrackLostIsToldUnavailable() {
        open();
        // As when the progress dialog comes back after a restart, with its track no longer known.
        activity.showDialog(Audioplayer_1613508170_dcb4548f8b._AS_DIALOG_HTTP_METADATA_TASK);
        assertTrue(device.runUntil(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void setsTheSoundsAfterAskingForThePermissions() throws IOException {
        // MODE_ERRORED makes write settings count as not allowed, so the screen first asks with
        // its permission message and then opens ACTION_MANAGE_WRITE_SETTINGS for a result.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        longPress(0, "Set as notification sound");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                text(ask.findViewById(android.R.id.message), android.R.id.message));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Write settings is allowed before the result comes back; the screen then asks for
        // WRITE_EXTERNAL_STORAGE, which is granted in the shadow and reported through the
        // callback.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, "al_fatihah.mp3");

        // Once granted, the others are set at once.
        longPress(1, "Set as ringtone");
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, "al_ikhlas.mp3");
        longPress(2, "Set as alarm sound");
        assertSoundSet(RingtoneManager.TYPE_ALARM, "an_nas.mp3");
    }

    private void allowWriteSettings(int mode) {
        // Sets the app-op mode for this process's uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Waits for the sound of the type to be set, then checks that it is the whole track. */
    private void assertSoundSet(int type, String asset) throws IOException {
        // Polls until a sound of the type is set, then compares the bytes read back through the
        // content resolver with the bundled asset, so a partial copy fails.
        assertTrue(device.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream copy = app.getContentResolver().openInputStream(sound);
             InputStream original = app.getAssets().open("Audioplayer_1613508170_dcb4548f8b/playlist_0/" + asset)) {
            assertArrayEquals(readAll(original), readAll(copy));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1, appending only the bytes each call filled.
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    @Test
    public void keepsPlayingWhenLeftAndShowsItOnReturn() {
        open();
        row(2).performClick();
        assertTrue(device.runUntil(service::isPlaying));
        // The screen is destroyed while An-Nas plays; after 200 ms the service still plays and
        // keeps a foreground notification.
        controller.pause().stop().destroy();
        device.runFor(200);
        assertTrue(service.isPlaying());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        open();
        // A new screen picks up the running track and shows the pause button without any click.
        assertTrue(device.runUntil(() -> text(R.id.track_title).equals("An-Nas") && shown(R.id.pause)));
        assertEquals("0:03", text(R.id.time_total));
    }
}
