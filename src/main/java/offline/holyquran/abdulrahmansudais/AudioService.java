/*
 * Owns one MediaPlayer and the playlist a screen handed it, and turns start intents into playback.
 * A PLAY goes through playFromIntent, which may first request the playlist through a PendingIntent
 * and wait for a PLAYLIST_LOADED broadcast. playTrack then builds a fresh player, picks an asset,
 * a cached download or the uri itself, and prepares it asynchronously; onPrepared starts it and
 * enters the foreground. The state field is the single source of truth: setState copies it into
 * the playlist and broadcasts it, and a main-thread Handler sends the position every second while
 * playing. At completion the playlist advances or playback stops; any error stops playback and
 * broadcasts.
 */
package offline.holyquran.abdulrahmansudais;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands it ({@link #setPlaylist}) with MediaPlayer, driven by the
 * intents below, and tells the screens what happens by local broadcasts. Bundled tracks are read
 * from the assets ({@code <audio folder>/<uri>}), remote and live ones by URL. While it plays it
 * runs in the foreground with a notification (now playing, play/pause, stop).
 *
 * <p>Actions: {@code …audio.action.START} (bind), {@code PLAY} (extras TRACK_INDEX, PLAYER_TYPE,
 * SEEK_TO, and for a playlist the service may not hold PLAYLIST_ID, PLAYLIST_MANAGER_PREFIX,
 * TITLE, PLAYLIST_LOAD_INTENT), {@code PAUSE}, {@code STOP}, {@code NEXT}, {@code PREVIOUS},
 * {@code REWIND}. Broadcasts: {@code …broadcast.STATE_CHANGED},
 * {@code POSITION_CHANGED}, {@code NOW_PLAYING_TEXT_CHANGED}, {@code TRACK_CHANGED}, {@code ERROR}.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    private static final String PREFIX = "offline.holyquran.abdulrahmansudais.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_URL = PREFIX + "extra.URL";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_FILE = PREFIX + "extra.FILE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** Launch extras of the notification's screen. */
    static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Position broadcasts go out once per second, and only while the state is Playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /** Names are sent in the STATE extra and read back with valueOf. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public enum FocusState { FOCUSED, UNFOCUSED }

    /** The last playlist a manager handed over (on its worker thread), for the rebuild. */
    private static volatile Playlist handedOver;

    /** 0 = audio player, 2 = podcast; sent with each state broadcast. */
    public int playerType;
    /** Failed tracks since a screen last reset it. */
    public int errorCount;
    /** Index of the track now playing (or last played). */
    public int trackIndex = -1;
    /**
     * Assigned only in setState, which also broadcasts it, so every change reaches the screens.
     */
    PlaybackState state = PlaybackState.Stopped;
    FocusState focusState = FocusState.UNFOCUSED;
    AudioFocusHelper focusListener;
    PlaybackController controller;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only between startPlayback and releasePlayer; getPosition, getDuration, pause and
     * resume check it before touching the player.
     */
    private boolean prepared;
    /**
     * Set for each track in playTrack: true for a non-local item with no downloaded copy.
     */
    private boolean streaming;
    /**
     * A seek asked for before the player could seek; startPlayback applies it once and then resets
     * it to 0.
     */
    private int pendingSeek;
    private boolean active;
    /**
     * Set on a transient focus loss, or through setAutoResume, so the next focus gain resumes a
     * paused track.
     */
    private boolean autoResume;
    /**
     * Tracks whether startForeground is in effect, so stopForeground and notification updates run
     * only when needed.
     */
    private boolean foreground;
    private String notificationText = "";
    private AudioFocusRequest audioFocusRequest;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The PLAY intent kept while its playlist loads; the loaded receiver replays it.
     */
    private Intent pendingPlay;
    private BroadcastReceiver loadedReceiver;

    /**
     * Reschedules itself only while Playing. Pause and stop remove it, and every start removes any
     * pending copy before posting, so only one chain runs.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * Requests and abandons audio focus, and pauses or resumes playback as focus comes and goes.
     * Its methods return true on success.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        AudioFocusHelper(Context context) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        @TargetApi(Build.VERSION_CODES.O)
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @TargetApi(Build.VERSION_CODES.O)
        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int change) {
            // On a gain, only a pause made while autoResume was set is resumed; a pause from the
            // PAUSE action stays paused unless autoResume was already true.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                if (autoResume && state == PlaybackState.Paused) {
                    resume();
                }
                autoResume = false;
            } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
                focusState = FocusState.UNFOCUSED;
                autoResume = false;
                pause(true);
            } else if (isPlaying()) {
                // A transient loss: paused, and resumed when focus comes back.
                pause(true);
                autoResume = true;
            }
        }
    }

    /** What can be done to the prepared player. */
    static class PlaybackController {
        enum PlaybackAction { PLAY, PAUSE, STOP, SEEK_TO }

        private final MediaPlayer player;
        private final boolean seekable;

        PlaybackController(MediaPlayer player, boolean seekable) {
            this.player = player;
            this.seekable = seekable;
        }

        boolean supportsAction(PlaybackAction action) {
            // Only seeking depends on the source; live streams get a controller built with
            // seekable false.
            return action != PlaybackAction.SEEK_TO || seekable;
        }

        void seekTo(int millis) {
            player.seekTo(millis);
        }
    }

    // ---- Hand-over from the playlist managers (their worker thread) ----

    /** A manager loaded this playlist; a PLAY waiting for it takes it on PLAYLIST_LOADED. */
    static void onPlaylistLoaded(Playlist loaded) {
        handedOver = loaded;
    }

    /**
     * A manager expanded a playlist into this one. Nothing to do: the expanded playlist reaches
     * the service through its screen, and a rebuild waits for a loaded one.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    // ---- Service ----

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusListener = new AudioFocusHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service, through which screens call its
        // public methods directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // With no screen using it and nothing to play, the service ends.
        if (!active && state == PlaybackState.Stopped) {
            stopSelf();
        }
        // Returning false means later binds do not get an onRebind call.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent or START only makes sure the service runs; START_NOT_STICKY keeps the
        // system from restarting it with no intent after it is killed.
        if (action == null || ACTION_START.equals(action)) {
            return START_NOT_STICKY;
        }
        if (action.equals(getPlayAction())) {
            playFromIntent(intent);
        } else if (action.equals(getPauseAction())) {
            pause(false);
        } else if (action.equals(getStopAction())) {
            stopPlayback();
        } else if (action.equals(getNextAction()) || action.equals(getSkipAction())) {
            skip();
        } else if (action.equals(getPreviousAction())) {
            skipBack();
        } else if (action.equals(getRewindAction())) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player, audio focus and notification before the waiting receiver is
        // dropped.
        stopPlayback();
        if (loadedReceiver != null) {
            broadcastManager.unregisterReceiver(loadedReceiver);
            loadedReceiver = null;
        }
        super.onDestroy();
    }

    // ---- Actions (the soundboard has its own) ----

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Skipping is moving to the next track. */
    public String getSkipAction() {
        return ACTION_NEXT;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    // ---- Hooks ----

    /** The now-playing text changed; screens hear it by broadcast. */
    protected void onTitleChanged(String title) {
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, title));
    }

    /** A track is prepared: its uri and length in ms. */
    protected void onMetadataChanged(String mediaId, long duration) {
    }

    protected void onPlayStarted() {
    }

    protected void onPlayPaused() {
    }

    protected void onPlayStopped() {
    }

    protected void onPlayCompleted() {
    }

    /** The stopForeground flags when playback ends: the notification goes. */
    int getStopForegroundFlagsOnStop() {
        return STOP_FOREGROUND_REMOVE;
    }

    /** The stopForeground flags on a pause: the notification stays. */
    int getStopForegroundFlagsOnPause() {
        return STOP_FOREGROUND_DETACH;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest getAudioFocusRequest() {
        // Built once and cached, so requesting and abandoning focus pass the same object.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        // Asks only when not already focused; a refused request leaves focusState UNFOCUSED and
        // playback still goes on.
        if (focusState == FocusState.FOCUSED || focusListener == null) {
            return;
        }
        // From O the request object carries the attributes and the listener; before O the listener
        // and the music stream are passed directly.
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestFocus(getAudioFocusRequest())
                : focusListener.requestFocus(AudioManager.STREAM_MUSIC);
        if (granted) {
            focusState = FocusState.FOCUSED;
        }
    }

    void abandonAudioFocus() {
        if (focusState != FocusState.FOCUSED || focusListener == null) {
            return;
        }
        boolean done = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonFocus(getAudioFocusRequest())
                : focusListener.abandonFocus();
        if (done) {
            focusState = FocusState.UNFOCUSED;
        }
    }

    // ---- State for the screens ----

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // The outgoing playlist is marked Stopped and the incoming one takes the service's current
        // state; setting the same playlist again keeps its state.
        if (playlist != null && playlist != newPlaylist) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    void setState(PlaybackState newState) {
        // The playlist and the broadcast are updated on every call, even when the state is
        // unchanged; pause(false) relies on this to repeat the state.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcast(intent);
    }

    /** The item playing or last played; the empty item when there was none. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** Position in ms, -1 when unknown. */
    public int getPosition() {
        // Before onPrepared, or after a release, the player is never asked, because prepared is
        // false.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length in ms, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** The title of the track in hand, or the "no track" text. */
    public String getNowPlayingText() {
        String title = getTrackTitle();
        // A Stopped service shows the no-track text even while currentItem is still set.
        return hasTrack() && title.length() > 0 ? title : getString(R.string.no_track);
    }

    /** The bare title of the current track ("" for none), its uri when it has no title. */
    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** The track in hand comes over the network. */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    /** The track in hand comes from the device (an asset or a file). */
    public boolean isLocalPlayback() {
        return hasTrack() && !streaming;
    }

    public boolean hasTrack() {
        // Stopped counts as no track even when a player object exists, while Preparing counts as a
        // track.
        return player != null && state != PlaybackState.Stopped;
    }

    /** A screen uses the player; it is set before each command. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** Whether a pause for a passing loss of audio focus ends when focus returns. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public void seekTo(int millis) {
        // Before the player is prepared, and for a live stream, the position only goes into
        // pendingSeek; for a live stream it is dropped later, because startPlayback checks seeking
        // again.
        if (controller != null && controller.supportsAction(PlaybackController.PlaybackAction.SEEK_TO)) {
            controller.seekTo(millis);
            broadcastPosition(millis);
        } else {
            pendingSeek = millis;
        }
    }

    // ---- Playing ----

    /**
     * PLAY: the track at TRACK_INDEX (the playlist's current one when absent or -1), from SEEK_TO.
     * The paused track resumes; the playing one goes on. A PLAYLIST_ID the service does not hold
     * is first loaded through PLAYLIST_LOAD_INTENT.
     */
    void playFromIntent(Intent intent) {
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // Kept from the previous PLAY when the extra is absent.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A different or missing playlist is loaded first, and the same intent is replayed once
        // the manager hands the playlist over.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            requestPlaylist(intent, playlistId);
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            reportError(getString(R.string.error_no_playlist_to_play));
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (index < 0) {
            // Example: with no TRACK_INDEX and a valid current index of 3, track 3 plays; with an
            // invalid current index, track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // When TITLE differs from the item's title, the first track with exactly that title is
        // used; if none matches, the index stands.
        if (title != null && item != null && !title.equals(item.title)) {
            // The saved playlist may list the track elsewhere since the request was made.
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    item = playlist.getItem(i);
                    break;
                }
            }
        }
        // The track already in hand is not restarted: it may seek, and a paused one resumes. A
        // Preparing track also counts, and a seek asked for then becomes the pending seek.
        if (hasTrack() && index == trackIndex && getCurrentItem().isSameAs(item)) {
            playlist.setCurrentIndex(index);
            if (seekTo > 0) {
                seekTo(seekTo);
            }
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playTrack(index, seekTo);
    }

    /** Plays the web address in the URL extra (title in TITLE) as a one-track playlist. */
    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url == null || url.length() == 0) {
            return;
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null, null);
        builder.addTracks(new String[]{url}, new String[]{intent.getStringExtra(EXTRA_TITLE)},
                new String[]{null}, new String[]{null});
        // Replaces the playlist held before; setPlaylist marks the previous one Stopped.
        setPlaylist(builder.build());
        playTrack(0, 0);
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            resume();
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(true);
        }
    }

    /**
     * Pauses the playing track. A pause that finds nothing playing repeats the state for the
     * screens unless told to ignore it.
     */
    void pause(boolean ignoreIfStopped) {
        // Preparing counts as not playing, so a pause during preparation does nothing and the
        // track still starts once it is prepared.
        if (state != PlaybackState.Playing || !prepared) {
            if (!ignoreIfStopped) {
                setState(state);
            }
            return;
        }
        player.pause();
        handler.removeCallbacks(positionUpdater);
        setState(PlaybackState.Paused);
        notificationText = getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")";
        if (foreground) {
            // Leaves the foreground with the pause flags, which keep the notification, then
            // reposts it to show the paused text and the play button.
            stopForegroundBy(getStopForegroundFlagsOnPause());
            notifyNotification();
        }
        onPlayPaused();
    }

    /** Next track, by the shuffle mode. */
    void skip() {
        // When advance returns false, the current track goes on untouched.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex(), 0);
        }
    }

    /** Previous track, by the shuffle mode. */
    void skipBack() {
        if (playlist != null && playlist.size() > 0) {
            // Unlike skip, this always plays again; the playlist picks the previous index itself.
            playlist.moveToPrevious();
            playTrack(playlist.getCurrentIndex(), 0);
        }
    }

    /** Back to the start of the track. */
    void rewind() {
        if (hasTrack()) {
            seekTo(0);
        }
    }

    void stopPlayback() {
        handler.removeCallbacks(positionUpdater);
        // The player is released before focus is abandoned and the foreground is left. Stopped,
        // the empty title and onPlayStopped go out only on a real change of state, so a repeated
        // STOP sends nothing.
        releasePlayer();
        active = false;
        autoResume = false;
        abandonAudioFocus();
        if (foreground) {
            stopForegroundBy(getStopForegroundFlagsOnStop());
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            onTitleChanged("");
            onPlayStopped();
        }
    }

    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        // The previous player is released even when the new item is invalid, so a bad index ends
        // playback through reportError.
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        if (item == null || item.isInvalid()) {
            reportError(getString(R.string.error_playing_track, String.valueOf(index)));
            return;
        }
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = item;
        pendingSeek = seekTo;
        // A new MediaPlayer for each track; the old one was reset and released above.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                reportError(getString(R.string.error_playing_track, getTrackTitle()));
                return true;
            }
        });
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                player.setAudioAttributes(getAudioAttributes());
            } else {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            // Only downloadable items look in the cache; streaming is false for assets, for files
            // and for remote items found in the cache.
            String cached = item.isDownloadable() ? getCachedFilePath(item) : null;
            streaming = !item.isLocal() && cached == null;
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // Example: folder "audio" and uri "001.mp3" open assets/audio/001.mp3; an empty
                // folder uses the uri alone.
                String name = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor asset = getAssets().openFd(name);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // MediaPlayer holds its own reference once setDataSource returns, so the asset
                // descriptor is closed here.
                asset.close();
            } else {
                player.setDataSource(cached != null ? cached : item.uri);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure to open or set the source stops playback and broadcasts an error,
            // raising errorCount once.
            e.printStackTrace();
            reportError(getString(R.string.error_playing_track, getTrackTitle()));
            return;
        }
        // Focus is asked for before preparing, and the TRACK_CHANGED broadcast goes out before the
        // Preparing state.
        requestAudioFocus();
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        setState(PlaybackState.Preparing);
        onTitleChanged(getNowPlayingText());
        // Asynchronous, so a remote source does not block the main thread; onPrepared continues
        // from here.
        player.prepareAsync();
    }

    /**
     * A downloaded copy of a remote item to play instead of streaming, or null: the file that the
     * shared download cache holds for it.
     */
    String getCachedFilePath(AudioItem item) {
        // Uses the map registered as "audio_cache.dat"; until a loader has registered it the
        // result is null and items stream.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache == null || !cache.isCached(item.uri)) {
            return null;
        }
        String path = cache.getFilePath(item.uri);
        // An entry marked downloaded whose file is gone from storage also falls back to streaming.
        return new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        onMetadataChanged(getCurrentItem().uri, mp.getDuration());
        // The state becomes Playing before startPlayback actually starts the player.
        setState(PlaybackState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /** Starts the prepared player, in the foreground with the notification. */
    void startPlayback() {
        if (player == null) {
            return;
        }
        prepared = true;
        // Live streams get a controller that refuses seeks.
        controller = new PlaybackController(player, !getCurrentItem().type.isLiveStream());
        // A pending seek of 0 is skipped, which is the same as starting at the beginning.
        if (pendingSeek > 0 && controller.supportsAction(PlaybackController.PlaybackAction.SEEK_TO)) {
            player.seekTo(pendingSeek);
        }
        pendingSeek = 0;
        player.start();
        // Enters the foreground on every start, which also posts a fresh notification.
        goForeground();
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
        onPlayStarted();
    }

    private void resume() {
        // Does nothing before preparation; a Preparing track will start on its own once onPrepared
        // runs.
        if (!prepared) {
            return;
        }
        requestAudioFocus();
        player.start();
        setState(PlaybackState.Playing);
        notificationText = getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
        goForeground();
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
        onPlayStarted();
    }

    private void onTrackCompleted() {
        onPlayCompleted();
        // When the playlist yields a next track it plays from 0; otherwise playback stops and the
        // notification goes.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            stopPlayback();
        }
    }

    private void reportError(String message) {
        // Every error also stops playback, so the service is already Stopped when the ERROR
        // broadcast arrives.
        errorCount++;
        stopPlayback();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        // prepared and controller are cleared first, so no method touches the released player.
        prepared = false;
        controller = null;
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
    }

    // ---- Rebuild: a PLAY for a playlist the service does not hold ----

    private void requestPlaylist(Intent intent, final String playlistId) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (loadIntent == null || managerPrefix == null) {
            reportError(getString(R.string.error_no_playlist_to_play));
            return;
        }
        // Only one load waits at a time: a newer request replaces the earlier receiver and the
        // pending intent.
        if (loadedReceiver != null) {
            broadcastManager.unregisterReceiver(loadedReceiver);
        }
        pendingPlay = intent;
        loadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                // Both the broadcast's id and the handed-over playlist's id must match; loads of
                // other playlists are ignored and the receiver stays registered.
                Playlist candidate = handedOver;
                if (!playlistId.equals(loaded.getStringExtra(PREFIX + "PlaylistManager.extra.PLAYLIST_ID"))
                        || candidate == null || !playlistId.equals(candidate.id)) {
                    return;
                }
                broadcastManager.unregisterReceiver(this);
                loadedReceiver = null;
                handedOver = null;
                // Set before the replay, so playFromIntent now finds the id and skips the load.
                setPlaylist(candidate);
                Intent play = pendingPlay;
                pendingPlay = null;
                playFromIntent(play);
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadedReceiver, filter);
        try {
            // A cancelled PendingIntent ends the request as an error.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            reportError(getString(R.string.error_no_playlist_to_play));
        }
    }

    // ---- Broadcasts and notification ----

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition() {
        broadcastPosition(getPosition());
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, position)
                .putExtra(EXTRA_FILE, getCurrentItem().uri));
    }

    /** The notification's line, e.g. "Al-Fatihah (Playing)". */
    void setNotificationText(String text) {
        notificationText = text != null ? text : "";
        if (foreground) {
            notifyNotification();
        }
    }

    private void goForeground() {
        startForeground(NOTIFICATION_ID, buildNotification());
        foreground = true;
    }

    private void stopForegroundBy(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(flags);
        } else {
            stopForeground(flags == STOP_FOREGROUND_REMOVE);
        }
        foreground = false;
    }

    private void notifyNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
    }

    private Notification buildNotification() {
        // Preparing counts as playing, so the notification shows the pause action and is ongoing
        // while the track loads.
        boolean playing = state == PlaybackState.Playing || state == PlaybackState.Preparing;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(notificationText)
                .setContentText(playlist != null && playlist.title != null ? playlist.title : getString(R.string.app_name))
                .setOngoing(playing)
                .setOnlyAlertOnce(true);
        if (playing) {
            builder.addAction(R.drawable.ic_audio_pause, getString(R.string.audio_notification_pause),
                    serviceIntent(getPauseAction()));
        } else {
            builder.addAction(R.drawable.ic_audio_play, getString(R.string.audio_notification_play),
                    serviceIntent(getPlayAction()));
        }
        builder.addAction(R.drawable.ic_audio_stop, getString(R.string.audio_notification_stop),
                serviceIntent(getStopAction()));
        if (playlist != null && playlist.activityClassName != null) {
            // Opens the playlist's screen with the track index; SINGLE_TOP hands the intent to an
            // existing instance on top.
            Intent open = new Intent().setClassName(this, playlist.activityClassName)
                    .putExtra(EXTRA_AUTOPLAY_TRACK, trackIndex)
                    .putExtra(EXTRA_FROM_NOTIFICATION, true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with UPDATE_CURRENT keeps one content PendingIntent, whose extras are
            // replaced each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private PendingIntent serviceIntent(String action) {
        // The actions differ by intent action, so the shared request code 0 still gives a distinct
        // PendingIntent for each.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), 0);
    }
}
