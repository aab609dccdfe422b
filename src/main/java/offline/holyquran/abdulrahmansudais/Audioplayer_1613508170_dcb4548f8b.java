/*
 * Runs a screen that lists audio tracks named by resource arrays and controls a separately running
 * audio service that plays them. At creation the playlist is either built at once from four
 * resource arrays or requested from a playlist manager service. The manager answers with local
 * broadcasts that replace the playlist field and refresh the list. Binding to the audio service is
 * asynchronous, so most methods check for a null service, and the connection callback repeats the
 * playlist hand-off and any pending autoplay. Service broadcasts, a one-second progress task and a
 * blink timer keep the seek bar, time labels, title and play/pause buttons in step. Context menu
 * actions show track info dialogs, set a track as a system sound after a settings and storage
 * permission chain, share, and drive cache downloads.
 */
package offline.holyquran.abdulrahmansudais;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import offline.holyquran.abdulrahmansudais.AudioService.PlaybackState;
import offline.holyquran.abdulrahmansudais.Playlist.RepeatMode;
import offline.holyquran.abdulrahmansudais.Playlist.ShuffleMode;

/**
 * The adapter created in refreshList is passed this activity for its first three arguments, so the
 * adapter's item clicks and context menu requests arrive in onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audioplayer_1613508170_dcb4548f8b extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Taken from the binder in onServiceConnected; it is null until that callback runs and again
     * after onDestroy. Because binding finishes after onStart returns, every use either checks for
     * null or sits behind isPlayingThisPlaylist, which returns false while it is null.
     */
    private AudioService audioService;
    /**
     * The list this screen shows. It is replaced as a whole from three places: the service's own
     * copy when isSameAs matches at connection time, the manager's loaded or expanded list, or a
     * list built directly in onCreate. Code holding the old object must not assume it stays
     * current.
     */
    private Playlist playlist;
    /**
     * Both flags guard binding. onStart binds only when neither is set, playTrackAt binds when not
     * yet bound, and onStop unbinds and clears both when either is set, so a bind still in flight
     * is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. Several
     * branches compare it with the no_track string to decide whether a real title is showing, and
     * it is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Computed in onCreate from the track type and file arrays. When true, onStop saves the list
     * and onRestart reloads or re-expands it; when false the list is rebuilt from resources on
     * every creation and never saved.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the list and the service exist; refreshList and
     * the connection callback play index 0 and then clear it. onCreate resets it to false.
     */
    private boolean autoPlayPending;

    // View for track info dialog.
    private View trackInfoView;
    /**
     * The trackInfo fields below are the info dialog's model: callers fill them before showDialog,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation so the dialog returns with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be visible. onPrepareDialog leaves the views
     * untouched when it is false, and the OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose metadata the progress dialog is fetching. onContextItemSelected sets it before
     * showing that dialog, onPrepareDialog reads it to pick the fetch task, and showTrackInfo or a
     * failed asset open clears it. When non-null at save time it is stored as a parcelable, and
     * onCreate treats its return as a fetch still under way.
     */
    AudioItem gettingTrackItem;
    /**
     * Text reported by the last stats failure with ERROR_NO_PAGE or ERROR_BAD_PAGE; mayAskStats
     * refuses a uri equal to it. Declared volatile so a write made on one thread is seen by reads
     * on another.
     */
    volatile String lastBadStatsUri;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    // View elements for colors and styling.
    int activityIndex = -1;
    /**
     * Dominant swatch color that onToolbarSwatchReady applies to the control bar background.
     */
    private int toolbarColor;
    /**
     * Tint for play, pause, previous, next and the text labels; accentColor tints the shuffle and
     * repeat indicators. Both are recomputed by applyToolbarColors, but with white input and no
     * toolbar theme normalColor keeps this starting value.
     */
    private int normalColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    // For keeping track of permissions requests.
    private int pendingPermissionRequestCode = -1;
    /**
     * Together with pendingPermissionRequestCode, the request code and list position of a
     * set-as-sound action waiting on a permission; -1 in either means nothing is pending. They
     * survive the trip through the system settings screen and the permission dialog, and every
     * outcome, whether grant, refusal or cancel, resets both to -1.
     */
    private int pendingPermissionItemIndex = -1;

    // Set when the activity is retained across a configuration change.
    private boolean activityRetained;

    // Player mode read from the podcast preferences.
    private PlayerMode playerMode = PlayerMode.STREAM;

    // Toast for messages to the user.  This is stored as an instance
    // member so we can suppress multiple toasts.
    private Toast toast = null;

    // Cleared when the cache service disconnects.
    private AudioCacheApi cacheApi;

    // Cache service, once bound.
    private AudioCacheService audioCacheService;
    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    // Local broadcast receiver for playlist manager notifications.
    private PlaylistManagerReceiver playlistReceiver;

    // Local broadcast manager so we don't need to worry about other apps
    // receiving, or sending, broadcasts related to this app.
    private LocalBroadcastManager localBroadcastManager;

    // Playlist expansion progress indicator.
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * starts the spinner when it finds this set, and the flag is saved so a recreated screen
     * resumes the spinner.
     */
    private boolean refreshInProgress;

    // List viewer and playlist adapter.
    protected RecyclerView recyclerView;
    /**
     * Attached to the recycler in onCreate; saveListPosition reads the first visible row from it
     * and restoreListPosition scrolls it.
     */
    protected LinearLayoutManager layoutManager;

    // Determining whether to show action menu items.
    private boolean showRingtoneOption = true;
    /**
     * These flags gate both the creation of context and options menu entries and the handling of a
     * selected entry, so a selection for a disabled action is ignored even if it arrives.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Whether the options menu keeps its refresh item; set together with playlistExpandable in
     * onCreate and restored from saved state.
     */
    private boolean needRefreshAction;

    // Receiver for results of setting a track as ringtone, etc.
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * refreshList or the connection callback runs with both list and service present plays it and
     * resets it to -1, so the request is used once.
     */
    private int autoPlayTrack = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Screen rotation captured in onCreate from the default display.
     */
    private int displayRotation = -1;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by all instances of this screen; isParentReachable consults
     * it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1613508170_dcb4548f8b_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Hands the current list to the manager through its static setter, then starts the manager
     * with the SAVE action and the shared file name; the list travels through that setter rather
     * than in the intent. Completion arrives as a PLAYLIST_SAVED broadcast, which the receiver
     * accepts without further work.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
            "offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.action.SAVE", null,
            this, Audioplayer_1613508170_dcb4548f8b_PlaylistManager.class);
        saveIntent.putExtra(       // Where to save playlist data.
            "offline.holyquran.abdulrahmansudais.PlaylistManager.extra.FILENAME",
            PlaylistManager_FILENAME);
        Audioplayer_1613508170_dcb4548f8b_PlaylistManager.setPlaylist(playlist);  // Hand the playlist to the manager.
        startService(saveIntent);
    }

    /**
     * Asks the manager to read the saved list from the shared file, limited by maxAgeMillis. The
     * answer is a broadcast: PLAYLIST_LOADED installs the list, PLAYLIST_NOT_LOADED falls through
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
            "offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.action.LOAD", null,
            this, Audioplayer_1613508170_dcb4548f8b_PlaylistManager.class);
        loadIntent.putExtra(       // Where to load the playlist data from.
            "offline.holyquran.abdulrahmansudais.PlaylistManager.extra.FILENAME",
            PlaylistManager_FILENAME);
        loadIntent.putExtra(       // How long the saved playlist is valid.
            "offline.holyquran.abdulrahmansudais.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Requests a fresh build of the list. An empty base list carrying the fixed id, the current
     * shuffle and repeat modes and this class name goes to the manager through the static setter,
     * while the intent names the four resource arrays to read and asks for a save afterwards. The
     * spinner starts here and stops on PLAYLIST_EXPANDED or on an ERROR broadcast whose status is
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audioplayer_1613508170_dcb4548f8b_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1613508170_dcb4548f8b/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();  // Use existing shuffle mode.
        builder.repeatMode = getRepeatMode();    // Use existing repeat mode.
        builder.activityClassName = getClass().getName();
        // Hand the base playlist to the manager.
        Audioplayer_1613508170_dcb4548f8b_PlaylistManager.setPlaylist(builder.build());

        expandIntent.putExtra(     // Resource ID for list of asset files.
            "offline.holyquran.abdulrahmansudais.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audioplayer_1613508170_dcb4548f8b_track_files);
        expandIntent.putExtra(     // Resource ID for list of track titles.
            "offline.holyquran.abdulrahmansudais.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audioplayer_1613508170_dcb4548f8b_track_titles);
        expandIntent.putExtra(     // Resource ID for list of track descriptions.
            "offline.holyquran.abdulrahmansudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audioplayer_1613508170_dcb4548f8b_track_descriptions);
        expandIntent.putExtra(     // Resource ID for list of track types.
            "offline.holyquran.abdulrahmansudais.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audioplayer_1613508170_dcb4548f8b_track_types);
        expandIntent.putExtra(     // Where to save expanded playlist.
            "offline.holyquran.abdulrahmansudais.PlaylistManager.extra.FILENAME",
            PlaylistManager_FILENAME);
        expandIntent.putExtra(     // Save playlist after expanding.
            "offline.holyquran.abdulrahmansudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(expandIntent);
        startRefreshProgress();    // Show that the playlist will expand.
    }

    /**
     * Points the adapter at the current list, creating it on first use, scrolls back to the saved
     * row, then starts any requested track. Nothing plays unless both list and service exist; if
     * the service is not yet bound, the request waits for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audioplayer_1613508170_dcb4548f8b);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        boolean samePlaylist;
        // Start a requested track if the service is stopped, or paused on
        // a different playlist.
        if ((playlist != null) && (audioService != null)) {
            // An explicit track wins over autoPlayPending. Example: autoPlayTrack 3 while the
            // service is paused on another playlist plays track 3; paused on this playlist it
            // stays paused. Either way the index is cleared, so a later refresh will not start it
            // again. A playing service is never interrupted here.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playTrackAt(0);
                    }
                }

            } else {
                // With no request pending there is nothing to clear, so the method returns before
                // resetting autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Before onCreateOptionsMenu has run, the refresh item is null, so the request is parked in
     * refreshInProgress instead of being lost.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;  // Show animation later.
        }
    }

    /**
     * The flag is cleared even when the item is absent, which also cancels a parked request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * Rebuilds the seek bar and time display from the service. The bar is looked up on every call
     * because onStop nulls the field. When the service is missing or plays another list, all
     * controls reset to zero and no_track and the rows are redrawn; otherwise the bar range is the
     * track duration, position and length fall back to 0:00 when the service reports -1, and a
     * one-second progress tick is scheduled while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService == null) || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeLabel();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service title is copied only while no real title is showing, so a title already
            // set by a NOW_PLAYING_TEXT_CHANGED broadcast is not overwritten.
            if ((trackTitleView == null) || (statusText == null) ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String timeText;
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                timeText = TimeFormatter.formatMillis(seekPosition);
            } else {
                seekBar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTime(timeText);
            int trackLength = audioService.getDuration();
            timeText = "0:00";
            if (trackLength != -1) {
                timeText = TimeFormatter.formatMillis(trackLength);
            }
            setTotalTime(timeText);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener is installed on every call and replaces the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            // Only drags by the user count. Seeking goes to the service only when it plays this
            // list; otherwise the label follows the thumb but playback does not move.
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }

        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Caches the label after the first successful lookup; while the view is missing the text is
     * simply dropped.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view check, so the field holds the intended title even
     * while the view is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Reads the position on each run and re-posts itself after 1000 ms only while the service is
     * playing, so pausing or stopping ends the loop by itself. A position of -1 resets the label
     * to 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatMillis(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }

    };

    /**
     * Makes the current-time label blink in the paused state. Starting from timeVisible false, the
     * first tick hides the label and flips the flag, the second shows it again, and so on; the
     * interval is set inside IntervalTimer. showTimeLabel stops it and forces the label visible.
     */
    private IntervalTimer timeBlinker = new IntervalTimer(new Runnable() {

        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }

    });

    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Stops the blink only once the label has been found; before that there is nothing visible to
     * restore.
     */
    private void showTimeLabel() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Connection shared by the binds in onStart and playTrackAt and by the unbind in onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // The binder exposes the service through serviceReference; if get() yields null, the
            // checks that follow treat the service as absent.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;
            // The seek bar is refreshed first; a service paused on this list then starts the
            // blink.
            updateSeekBar();
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == PlaybackState.Paused)) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // Use the service's copy of the playlist if it is the same
            // playlist, otherwise give the service our playlist.
            if ((playlist != null) && (audioService != null)) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A service whose list is null or empty takes ours. A non-empty list that isSameAs
                // ours replaces our field, so both sides share one object; a different non-empty
                // list is left alone. Each hand-off resets errorCount and turns auto-resume off.
                if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        // Refresh the track list display.
                        PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay is repeated here because the list may have been ready before the
                // service connected, in which case refreshList could not start it.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn after binding because getShuffleMode and getRepeatMode can
            // fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * On connect, selects the shared cache file and preloads this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(
                "audio_cache.dat");
            audioCacheService.preloadFile(
                "Audioplayer_1613508170_dcb4548f8b_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheApi = null;
        }

    };

    /**
     * Performs option lookup for the name of the track type.
     * @param type The ringtone type.
     * @return Localized string representing the selected sound type.
     */
    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to localized names for toast messages.
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                // setTrackAsSound receives its type only from the three constants above, so any
                // other value here means a caller outside that path.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * Builds the share sentence for one item. With a title, any non-empty album, artist and year
     * follow in parentheses joined by comma and space; for example title T, no album, artist R and
     * year Y give T (R, Y), and with none of them the title stands alone. A web uri is appended
     * after a space. Without a title the uri alone is used. The result is wrapped in the
     * listening_to string, so a null item still yields that string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) &&
                    (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    String separator = ", ";
                    trackDescription = title + " (";
                    if (hasAlbum) {
                        trackDescription += album;
                        if (hasArtist) {
                            trackDescription += separator + artist;
                        }
                        if (hasYear) {
                            trackDescription += separator + year;
                        }
                    } else if (hasArtist) {
                        trackDescription += artist;
                        if (hasYear) {
                            trackDescription += separator + year;
                        }
                    } else if (hasYear) {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                } else {
                    trackDescription = title;
                }
                if (audioItem.hasWebUri()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += audioItem.uri;
                }
            } else {
                String name = audioItem.uri;
                if ((name != null) && (name.length() > 0)) {
                    trackDescription = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to,
            trackDescription);
    }

    /**
     * Sets the selected track as the sound for the given sound type
     * by handing it to the ringtone service.
     * @param trackId The index of the track in the playlist.
     * @param type The type of sound.
     */
    private void setTrackAsSound(int trackId, final int type) {

        // First check to see if we need external storage and can use it.
        if (!isExternalStorageMounted()) {
            // Nothing can be copied for the sound without mounted external storage, so this check
            // runs before any lookup.
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Validate the selected track.
        AudioItem item;
        // After storage, the code requires a list, a valid index, a non-live track and, for
        // ringtones only, telephony; each failure shows a long toast and returns before any
        // service starts.
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }
        item = null;
        if (playlist.isValidIndex(trackId)) {
            item = playlist.getItem(trackId);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(
                R.string.unable_to_set_live_stream,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs a phone radio; notification and alarm sounds are allowed
        // without one.
        if (!hasTelephony()) {
            if (type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Start a worker to copy the file for setting as the ringtone, etc.
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        // Copying is delegated to SetRingtoneService with the item, the list's audio folder and
        // the type; SetRingtoneReceiver below listens for its RINGTONE_SET and ERROR actions.
        ringtoneIntent.putExtra(       // AudioItem to set as the ringtone.
            "offline.holyquran.abdulrahmansudais.SetRingtoneService.AUDIO_ITEM",
            item);
        ringtoneIntent.putExtra(
            "offline.holyquran.abdulrahmansudais.SetRingtoneService.AUDIO_FOLDER",
            playlist.audioFolder);
        ringtoneIntent.putExtra(       // Transmit which type of ringtone.
            "offline.holyquran.abdulrahmansudais.SetRingtoneService.RINGTONE_TYPE",
            type);
        startService(ringtoneIntent);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("offline.holyquran.abdulrahmansudais.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("offline.holyquran.abdulrahmansudais.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Receives the manager's results. LOADED and EXPANDED install the new list, NOT_LOADED starts
     * an expansion, SAVED needs nothing, and ERROR stops the spinner when the status is
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Remember whether the service is playing from this playlist.
                boolean serviceOnThisPlaylist = false;
                // Computed against the old list before the field is replaced; a service with no
                // list counts as on this list, so it will receive the new one.
                if (audioService != null) {
                    serviceOnThisPlaylist = (audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist);
                }

                // Retrieve current modes so we can apply them to the
                // loaded playlist.
                RepeatMode restoreRepeat = getRepeatMode();
                // Modes are read before the swap because getShuffleMode and getRepeatMode may fall
                // back to the playlist field, which is about to change.
                ShuffleMode restoreShuffle = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1613508170_dcb4548f8b_PlaylistManager.getPlaylist();

                // If we got the playlist, update the UI.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore modes from user preferences or current state.
                    playlist.repeatMode = restoreRepeat;
                    playlist.shuffleMode = restoreShuffle;
                    syncServicePlaylist(playlist);

                    // Refresh UI and other visual elements.
                    Audioplayer_1613508170_dcb4548f8b.this.refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back so the saved file holds the restored modes.
                    savePlaylist();
                    if (serviceOnThisPlaylist) {
                        // serviceOnThisPlaylist can only be true when audioService was non-null above,
                        // so no null check is needed here.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // Runs after the list swap so the seek bar and the blink reflect whether the
                    // service is on the new list.
                    Audioplayer_1613508170_dcb4548f8b.this.updateSeekBar();
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == PlaybackState.Paused)) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if (
                    "offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // No saved playlist is available, so expand it now.
                expandPlaylist();

            } else if ("offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Remember whether the service is playing from this playlist.
                boolean serviceOnThisPlaylist = false;
                if (audioService != null) {
                    serviceOnThisPlaylist = (audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist);
                }

                // Retrieve current modes so we can apply them to the
                // expanded playlist.
                RepeatMode restoreRepeat = getRepeatMode();
                ShuffleMode restoreShuffle = getShuffleMode();

                Playlist expandedPlaylist = Audioplayer_1613508170_dcb4548f8b_PlaylistManager.getPlaylist();

                // If we got the playlist, update the UI.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Restore modes from user preferences or current state.
                    playlist.repeatMode = restoreRepeat;
                    playlist.shuffleMode = restoreShuffle;
                    syncServicePlaylist(playlist);

                    // Refresh UI and other visual elements.
                    Audioplayer_1613508170_dcb4548f8b.this.refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Runs whether or not a list arrived, so EXPANDED always ends the spinner. The
                // expanded list is not saved here because the expand request already asked the
                // manager to save after expanding.
                stopRefreshProgress();

            } else if ("offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // The playlist has been saved, nothing more to do.
            } else if ("offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // This local hides the statusText field. The extra must name a PlaylistStatus
                // constant, since valueOf throws on any other non-null string; only
                // ERROR_EXPANDING has an effect.
                String statusText = intent.getStringExtra(
                    "offline.holyquran.abdulrahmansudais.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status;
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Mirrors audio service broadcasts into the controls. Every broadcast is dropped unless the
     * bound service plays this list, so a service busy with another list never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("offline.holyquran.abdulrahmansudais.broadcast.STATE_CHANGED".equals(
                    action)) {
                // The state extra must name a PlaybackState constant for valueOf to succeed.
                String stateText = intent.getStringExtra(
                    "offline.holyquran.abdulrahmansudais.extra.STATE");
                intent.getIntExtra(
                    "offline.holyquran.abdulrahmansudais.extra.PLAYER_TYPE",
                    0);
                PlaybackState state = PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing already shows the pause button and zeroes the bar, so the controls
                    // react before audio starts. Playing rebuilds from the service, Paused swaps
                    // to play and starts the blink, and Stopped zeroes everything and blanks a
                    // real title but keeps no_track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            // The bar may have been nulled by onStop, so it is looked up again
                            // before zeroing.
                            seekBar = (SeekBar) findViewById(
                                R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showTimeLabel();
                        if ((statusText != null) &&
                                !statusText.equals(getString(
                                R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so per-row playback markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("offline.holyquran.abdulrahmansudais.broadcast.POSITION_CHANGED".equals(
                    action)) {
                int position;
                if (seekBar != null) {
                    // The position comes from the extra, default 0, and is shown without asking
                    // the service.
                    position = intent.getIntExtra(
                        "offline.holyquran.abdulrahmansudais.extra.SEEK_POSITION",
                        0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
            } else if ("offline.holyquran.abdulrahmansudais.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlaying = intent.getStringExtra(
                    "offline.holyquran.abdulrahmansudais.extra.NOW_PLAYING_TEXT");
                // Empty text means no track. Non-empty text arriving while the service is stopped
                // blanks the title instead, unless no_track is showing. Example: stopped, title
                // showing X, broadcast Y, result an empty title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() ==
                            PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(
                                getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("offline.holyquran.abdulrahmansudais.broadcast.TRACK_CHANGED".equals(
                    action)) {
            } else if ("offline.holyquran.abdulrahmansudais.broadcast.ERROR".equals(
                    action)) {
                // A non-null error message takes over the title line; a missing one leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra(
                    "offline.holyquran.abdulrahmansudais.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing with
     * back goes to the separate cancel listener.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).
            setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * From API 23 the user must allow writing system settings, checked with
     * Settings.System.canWrite; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of the set-as-sound chain when system settings are not writable. The pending code
     * and position are stored before the dialog opens. OK opens the system screen for this package
     * and the answer returns through onActivityResult with the settings request code; cancel or
     * back clears the pending pair.
     */
    private void requestSettingsPermission(final int whichToSet,
                                           int selectedItemIndex) {
        pendingPermissionRequestCode = whichToSet;
        pendingPermissionItemIndex = selectedItemIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:offline.holyquran.abdulrahmansudais"));
                        startActivityForResult(intent,
                            _MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingPermissionItemIndex = -1;
            }
        });
    }

    /**
     * Returns true unless the telephony manager exists and reports PHONE_TYPE_NONE, so a missing
     * manager counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telMan = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        if ((telMan == null) ||
            (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    /**
     * True only for the fully mounted state; read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * This is the second step after the settings check. If storage write permission is already
     * granted, the sound is set at once and the pending codes are cleared. Otherwise the result
     * arrives in onRequestPermissionsResult, which reads the index from
     * pendingPermissionItemIndex.
     */
    private void requestRingtonePermission(int requestCode,
                                           int selectedItemIndex) {
        // Stored before the check so onRequestPermissionsResult, which receives only the code, can
        // find the list position.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionItemIndex = selectedItemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation dialog comes first and its OK button issues
            // the request with the stored code; otherwise the request is issued at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(
                    R.string.file_save_permission_request);
                showPermissionDialog(msg,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(
                                        Audioplayer_1613508170_dcb4548f8b.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequestCode = -1;
                                    pendingPermissionItemIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequestCode = -1;
                            pendingPermissionItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Permission is already granted: the sound is set immediately and the pending pair
            // cleared, since no callback will arrive.
            switch (requestCode) {
                case _MY_PERMISSIONS_REQUEST_WRITE_RINGTONE:
                    setTrackAsSound(selectedItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case _MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION:
                    setTrackAsSound(selectedItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case _MY_PERMISSIONS_REQUEST_WRITE_ALARM:
                    setTrackAsSound(selectedItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionItemIndex = -1;
        }
    }

    /**
     * Shows the track info dialog for the given track, including
     * the listener statistics of a stream if available.
     */
    private void showTrackInfo(final AudioItem trackItem, final ListenerStats stats) {
        // Clears the task and item first so onSaveInstanceState no longer records a fetch as
        // running. The dialog work is posted to the handler because task callbacks call this
        // method. Stats count only when non-null and not the shared empty instance, compared by
        // reference. A non-empty server title goes below the track title after two line
        // separators, and artist, album and year are blanked so those sections hide.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(_AS_DIALOG_HTTP_METADATA_TASK);
                    String shoutcastData = "";
                    if ((stats != null) && (stats != ListenerStats.getEmptyStats())) {
                        String separator = System.getProperty(
                            "line.separator");
                        if (stats.getServerTitle().length() > 0) {
                            trackInfoTitle = trackItem.title +
                                separator + separator + stats.getServerTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // The status line reads online for any non-zero serverStatus and offline
                        // for zero; current and unique listeners, peak, maximum and bitrate follow
                        // one per line.
                        shoutcastData = getString(stats.serverStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners,
                                stats.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners,
                                stats.maxListeners) + separator +
                            getString(R.string.metadata_bitrate,
                                stats.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = shoutcastData;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(_AS_DIALOG_SHOW_TRACK_INFO);
                    mayAskStats(trackItem.uri);
                }
            });
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file the service
     * maps that name to exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the audio service, carrying over the
     * current track and state if the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new list to the playlist field before calling, so the isIdentical() test
        // below compares the service's list with the new one. If the service has no playlist, the
        // new one is handed over as is. If the service plays a different playlist, nothing changes
        // and the method returns without calling setPlaylist.
        if ((audioService != null) && (newPlaylist != null)) {
            // The service's list is fetched once and used for every comparison below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when the item at that index
                    // matches the item it is playing; otherwise the playing item is searched in
                    // the new list by item and then by uri. Example: index -1 while playing an
                    // item found at position 2 of the new list gives 2. Only a valid index is
                    // applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.sameItems(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever it had a list, including when
                // the lists are identical.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Legacy managed dialogs: this builds a dialog once per id and the framework reuses it,
     * calling onPrepareDialog before each show; removeDialog discards it so the next showDialog
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case _AS_DIALOG_SHOW_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills these views and
                // onSaveInstanceState reads the scroll offset from them.
                trackInfoView = inflater.inflate(
                    R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;

            case _AS_DIALOG_HTTP_METADATA_TASK:

                // Indeterminate progress shown while metadata is fetched; the fetch itself starts
                // in onPrepareDialog. Cancelling cancels the task, forgets the item and removes
                // the dialog so the next request starts clean.
                ProgressDialog progressDialog = null;
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(_AS_DIALOG_HTTP_METADATA_TASK);
                        }
                    }
                });
                break;

            default:

                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills the title and then five optional sections, artist, album, year,
     * stream stats and description. Each is a heading, rule and text shown together when the text
     * is non-empty and set to GONE otherwise; an empty title shows track_has_no_title instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case _AS_DIALOG_SHOW_TRACK_INFO:
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView == null) {
                    break;
                }
                android.view.View view;
                TextView label;
                label = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (label != null) {
                    if ((trackInfoTitle == null) ||
                            (trackInfoTitle.length() == 0)) {
                        label.setText(getString(R.string.track_has_no_title));
                    } else {
                        label.setText(trackInfoTitle);
                    }
                }
                view = trackInfoView.findViewById(R.id.artist_heading);
                android.view.View hrView = trackInfoView.findViewById(R.id.artist_line);
                label = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (hrView != null) {
                        hrView.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoArtist);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (hrView != null) {
                        hrView.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                hrView = trackInfoView.findViewById(R.id.album_line);
                label = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (hrView != null) {
                        hrView.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoAlbum);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (hrView != null) {
                        hrView.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                hrView = trackInfoView.findViewById(R.id.year_line);
                label = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (hrView != null) {
                        hrView.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoYear);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (hrView != null) {
                        hrView.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                hrView = trackInfoView.findViewById(R.id.shoutcast_line);
                label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (hrView != null) {
                        hrView.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoShoutcast);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (hrView != null) {
                        hrView.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                hrView = trackInfoView.findViewById(R.id.description_line);
                label = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (hrView != null) {
                        hrView.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoDescription);
                        label.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // before that the offset saved in onSaveInstanceState may exceed the
                            // measured content.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (hrView != null) {
                        hrView.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                break;
            // For the progress dialog this is where fetching starts, so each show begins one fetch
            // for gettingTrackItem. With no item the dialog is removed and a toast explains; a
            // live stream gets listener stats, an asset is read locally, and any other track goes
            // to RemoteMetadataTask.
            case _AS_DIALOG_HTTP_METADATA_TASK:
                final AudioItem trackItem = gettingTrackItem;
                if (trackItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(_AS_DIALOG_HTTP_METADATA_TASK);
                                // No track, so no info can be had.
                                Toast.makeText(Audioplayer_1613508170_dcb4548f8b.this,
                                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                }
                // For a live stream, listener statistics are fetched only when mayAskStats
                // accepts the uri. Otherwise the info dialog opens with empty statistics.
                if (trackItem.type.isLiveStream()) {
                    if (mayAskStats(trackItem.uri)) {
                        gettingTrackItem = trackItem;
                        // The stats task reports success through showTrackInfo; its failure
                        // callback only records the bad uri.
                        ShoutcastStatsTask streamTask = new ShoutcastStatsTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ListenerStats stats) {
                                showTrackInfo(trackItem, stats);
                            }

                            @Override
                            public void onTrackInfoFailed(String text, int code) {
                                // A stream whose server has no usable stats page is not asked again;
                                // after a network failure it is.
                                if ((code == TrackInfoTask.ERROR_NO_PAGE) || (code == TrackInfoTask.ERROR_BAD_PAGE)) {
                                    lastBadStatsUri = text;
                                }
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                        break;
                    }
                    // A uri refused by mayAskStats skips the network and opens the info dialog
                    // with the shared empty stats, so no stats section appears.
                    showTrackInfo(trackItem, ListenerStats.getEmptyStats());
                    break;
                }
                gettingTrackItem = trackItem;
                TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(ListenerStats stats) {
                        showTrackInfo(trackItem, stats);
                    }
                };
                // Asset tracks are opened from the app's assets. A non-empty audio folder is
                // prefixed, so folder a and uri t.mp3 give a/t.mp3. If openFd throws, the dialog
                // still opens with title, description and the uri in the stats section.
                if (trackItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(infoCallback);
                    trackInfoTask = assetTask;
                    try {
                        String trackFile = trackItem.uri;
                        String audioFolder = playlist.audioFolder;
                        if ((audioFolder != null) && !"".equals(audioFolder)) {
                            trackFile = audioFolder + "/" + trackFile;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        // Forgetting the task and item here keeps onSaveInstanceState from
                        // recording a fetch that already ended.
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(_AS_DIALOG_HTTP_METADATA_TASK);
                                    trackInfoTitle = trackItem.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = trackItem.uri;
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(_AS_DIALOG_SHOW_TRACK_INFO);
                                    mayAskStats(trackItem.uri);
                                }
                            });
                        }
                    }
                    break;
                }
                // Any other track is fetched by its uri.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(infoCallback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{trackItem.uri});
                break;
            default:
                break;
        }
    }

    /**
     * Checks the cache records of the playlist's tracks against the
     * cached files and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute; doInBackground reads the list and both services through
         * it on a worker thread.
         */
        Audioplayer_1613508170_dcb4548f8b activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set for any record rewritten; it is returned as the result and decides whether
            // onPostExecute redraws the rows.
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean keepDownloads = CacheSettings.shouldKeepDownloads();
                boolean resumeDownloads = CacheSettings.shouldResumeDownloads();
                // With the audio service bound, records are also aligned with playback; the branch
                // further below handles download records only.
                if (activity.audioService != null) {
                    boolean onThisPlaylist = activity.playlist.isSameAs(
                        activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem currentItem = onThisPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String trackFile = track.uri;
                        boolean isCurrent = track.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(trackFile)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackFile);

                            // Correct the record if a downloaded file
                            // is missing.
                            if (cacheItem.downloaded) {
                                if (!(keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(trackFile, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(trackFile, true);
                                } else {
                                    activity.audioCacheService.setStatus(trackFile, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued downloads are requested again only when resuming is enabled
                            // and the track is remote and not live. A PLAYING or STREAMING record
                            // for anything but the service's current track on this list becomes
                            // STOPPED.
                            if (resumeDownloads && (status == CacheItem.CacheStatus.QUEUED)) {
                                if (track.isRemote() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(track.uri, false);
                                }
                            } else if (((status == CacheItem.CacheStatus.PLAYING)
                                    || (status == CacheItem.CacheStatus.STREAMING))
                                    && (!onThisPlaylist || !isCurrent)) {
                                activity.audioCacheService.setStatus(trackFile, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record follows the service: playing while streaming
                        // gives STREAMING, playing otherwise PLAYING, paused PAUSED; in any other
                        // state the record is left as it is.
                        if (onThisPlaylist && isCurrent) {
                            CacheItem.CacheStatus newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheStatus.PAUSED;
                            }
                            activity.audioCacheService.setStatus(trackFile, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flag and DOWNLOADED status are
                    // reconciled, by the same rules as above.
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String trackFile = track.uri;
                        if (activity.audioCacheService.hasItem(trackFile)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackFile);
                            if (cacheItem.downloaded) {
                                if (keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(trackFile, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(trackFile, true);
                                } else {
                                    activity.audioCacheService.setStatus(trackFile, CacheItem.CacheStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // If we found any discrepancies the adapter will need
            // a notification.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground; nothing is redrawn after cancellation.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * A negative position, such as the recycler's no-position value, is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // Play the selected item.
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays one row. The index is set on the list first, the item is taken from the adapter, and
     * the list goes to the service before the play intent so the index refers to this list.
     * trackTitleView is dropped so the next title lookup finds the view again. When not yet bound,
     * the same intent is used to bind and the method returns; the connection callback then
     * refreshes the seek bar.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }
        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Each entry's item id carries the row position and its group the action, which is how
     * onContextItemSelected recovers both. The info entry needs a non-null item; the ringtone
     * entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(AUDIO_TRACK_INFO_GROUPID, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneOption) {
            if (hasTelephony()) {
                menu.add(SHOW_AS_RINGTONE_GROUPID, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (showNotificationOption) {
            menu.add(SHOW_AS_NOTIFICATION_GROUPID, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(SHOW_AS_ALARM_GROUPID, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(SHOW_AS_SHARE_GROUPID, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * When enabled, the share action is pinned to the toolbar with its icon; otherwise it is
     * removed. The refresh item is kept only when the list can be refreshed, and a spinner
     * requested earlier starts now that the item exists; otherwise the field is nulled so progress
     * calls skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action is only offered for expandable playlists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the current modes each time the menu opens; an unexpected
     * repeat mode shows as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(getShuffleMode() ==
                        ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int subItemId;
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        subItemId = R.id.repeat_mode_single;
                    } break;
                    case ALL_TRACKS: {
                        subItemId = R.id.repeat_mode_all;
                    } break;
                    case OFF: {
                        subItemId = R.id.repeat_mode_off;
                    } break;
                    default: {
                        subItemId = R.id.repeat_mode_off;
                    } break;
                }
                MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The position comes from pendingPermissionItemIndex, set before the request. Without a grant
     * nothing happens, and the pending pair is cleared on every path, including codes passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case _MY_PERMISSIONS_REQUEST_WRITE_RINGTONE: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionItemIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case _MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionItemIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case _MY_PERMISSIONS_REQUEST_WRITE_ALARM: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionItemIndex,
                        RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
            } break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionItemIndex = -1;
    }

    /**
     * Return from the system settings screen. If writing is now allowed and a request is pending,
     * the chain continues with the storage permission step; if not, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == _MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequestCode != -1) && (pendingPermissionItemIndex != -1)) {
                    requestRingtonePermission(pendingPermissionRequestCode,
                        pendingPermissionItemIndex);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the group id with the row position taken from the item id; an id of -1 goes to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The info entry only records the item and shows the progress dialog; the fetch begins in
        // onPrepareDialog.
        if (groupId == AUDIO_TRACK_INFO_GROUPID) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    gettingTrackItem = selectedItem;
                    showDialog(_AS_DIALOG_HTTP_METADATA_TASK);
                }
            }
            return true;
        }
        switch (groupId) {
            case SHOW_AS_RINGTONE_GROUPID: {
                if (!showRingtoneOption) {
                    break;
                }
                // Access to system settings is secured first; the storage permission step follows
                // either at once or after onActivityResult.
                if (canWriteSettings()) {
                    requestRingtonePermission(_MY_PERMISSIONS_REQUEST_WRITE_RINGTONE, position);
                } else {
                    requestSettingsPermission(_MY_PERMISSIONS_REQUEST_WRITE_RINGTONE, position);
                }
                } break;
            case SHOW_AS_NOTIFICATION_GROUPID: {
                if (!showNotificationOption) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(_MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION, position);
                } else {
                    requestSettingsPermission(_MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION, position);
                }
                } break;
            case SHOW_AS_ALARM_GROUPID: {
                if (!showAlarmOption) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(_MY_PERMISSIONS_REQUEST_WRITE_ALARM, position);
                } else {
                    requestSettingsPermission(_MY_PERMISSIONS_REQUEST_WRITE_ALARM, position);
                }
                } break;
            case SHOW_AS_SHARE_GROUPID: {
                if (!showShareOption) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        String shareText = describeTrack(selectedItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                ActivityRouter.getActivityName(this, activityIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                } break;
            // Starts a download of a remote non-live track that plays when done. The play intent
            // carries the row, player type, list id, manager prefix, title and a pending intent
            // that reloads the saved list, and is itself wrapped in a pending intent. Each pending
            // intent gets its own request code from RequestCodeGenerator, so it is not matched to
            // an existing one that differs only in extras. The bound cache service is called
            // directly; otherwise a DOWNLOAD intent starts it.
            case 11: {
                // Play the track from the cache, downloading it first if needed.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if ((selectedItem != null) && selectedItem.isRemote() &&
                            !selectedItem.type.isLiveStream()) {
                        int requestCode = RequestCodeGenerator.next();
                        Playlist localPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent startAudioServiceIntent = new Intent(
                            "offline.holyquran.abdulrahmansudais.audio.action.PLAY", null,
                            this, AudioService.class);
                        startAudioServiceIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.TRACK_INDEX",
                            position);
                        startAudioServiceIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.PLAYER_TYPE",
                            0);
                        if (localPlaylist != null) {
                            startAudioServiceIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.PLAYLIST_ID",
                                localPlaylist.id);
                        }
                        startAudioServiceIntent.putExtra(
                            "offline.holyquran.abdulrahmansudais.extra.PLAYLIST_MANAGER_PREFIX",
                            Audioplayer_1613508170_dcb4548f8b_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            startAudioServiceIntent.putExtra(
                                "offline.holyquran.abdulrahmansudais.extra.TITLE",
                                title);
                        }
                        Intent loadIntent = Audioplayer_1613508170_dcb4548f8b_PlaylistManager.createLoadIntent(this,
                            PlaylistManager_FILENAME);
                        startAudioServiceIntent.putExtra(
                            "offline.holyquran.abdulrahmansudais.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                RequestCodeGenerator.next(),
                                loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this,
                                requestCode, startAudioServiceIntent,
                                0);

                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "offline.holyquran.abdulrahmansudais.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI",
                                    selectedItem.uri);
                                downloadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.AUTOPLAY",
                                    true);
                                downloadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                } break;
            // Downloads a remote non-live track without playing it, through the bound cache
            // service or, when unbound, a DOWNLOAD intent with autoplay off.
            case 12: {
                // Download the track.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if ((selectedItem != null) && selectedItem.isRemote() &&
                            !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                "offline.holyquran.abdulrahmansudais.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI",
                                selectedItem.uri);
                            downloadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.AUTOPLAY",
                                false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.requestDownload(selectedItem.uri, false);
                        }
                    }
                }
                } break;
            // Needs the bound cache service; while it is unbound nothing happens.
            case 13: {
                // Cancel the download of the track.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                } break;
            case 14:
            case 15: {
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                } break;
            // Acts only when the row is the playing index of the service's own list, so a row of
            // this screen cannot pause audio from another list.
            case 16: {
                // Pause the track if it is the current one.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isPlayingIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(pauseIntent);
                }
                } break;
            case 17: {
                // Stop the track if it is the current one.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isPlayingIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                } break;
            // The playing row is rewound and its stored progress zeroed; any other row only has
            // its stored progress zeroed, which needs the cache service. Rows are redrawn only
            // when something changed.
            case 18: {
                // Reset the play position of the track.
                if ((audioService != null) && (playlist != null)) {
                    boolean stateChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayingIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                playlist.getItemKey(position), 0);
                        }
                        stateChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(position), 0);
                        stateChanged = true;
                    }
                    if (stateChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                } break;
            // Uses the bound cache service when present, otherwise a DELETE intent that starts it.
            case 19: {
                // Delete the cached copy of the track.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                "offline.holyquran.abdulrahmansudais.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI",
                                selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                } break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Items that set result to true stop here; the rest, including the shuffle items, which leave
     * it false, also go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(stopIntent);}
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }} break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }} break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }} break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Share text prefers the service's now-playing text, skipping empty or no_track, plus
            // the current item's web uri; with no service track it describes the list's current
            // item; if still empty it names this screen.
            case R.id.share:{
                    String shareText = "";
                    if ((audioService != null) && audioService.hasTrack()) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        if ((nowPlayingText == null) || (nowPlayingText.length() == 0) ||
                                nowPlayingText.equals(getString(R.string.no_track))) {
                        } else {
                            shareText = getString(R.string.listening_to, nowPlayingText);
                        }
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if ((currentTrack != null) && currentTrack.hasWebUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentTrack.uri;
                        }
                    } else if ((playlist == null) || (playlist.getCurrentIndex() == -1)) {
                    } else {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        shareText = describeTrack(selectedItem);
                    }
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to,
                            ActivityRouter.getActivityName(this, activityIndex));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                    result = true;
                }
                break;

            // Saves the scroll position first so refreshList can return to it when the expanded
            // list arrives.
            case R.id.refresh:

                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        // Returns the superclass object unchanged; only the flag is recorded.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Key names here must match the reads in onCreate. The scroll offset is read from the dialog's
     * view only while it is showing; otherwise it is not written and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Perform default processing.
        super.onSaveInstanceState(outState);

        // Remember which track is being interrogated.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        // Stored even when null, so a recreated screen keeps refusing the same stats uri.
        outState.putString("LastBad7Html", lastBadStatsUri);

        // Save track info dialog data.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            android.view.View view =
                trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save display state information.
        outState.putBoolean("StartProgressWhenActionReady",
            refreshInProgress);     // Progress wheel waiting to start.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
            playlistExpandable);
        // onCreate shows this text in the title again before the service reconnects.
        outState.putString("StatusText", statusText);

    }

    /**
     * Sets the mode on both our list and the service's. Turning shuffle on shuffles ours, and the
     * service's too unless isIdentical reports it as ours, so one order is not shuffled twice. The
     * mode is saved under PLAYLIST_MODE with commit, which writes before returning.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else if (!servicePlaylist.isIdentical(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The saved preference wins; loadShuffleMode returns null only when no preferences object
     * exists, and then the list, the service and SEQUENTIAL are tried in that order.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The service gets the mode through its own setter, then the list field and the saved
     * REPEAT_MODE follow.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Creates one Toast on first use and reuses it, so rapid taps replace the visible text instead
     * of queuing a toast each; empty or null messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One private preferences file under this name holds both modes, so any code reading it sees
     * the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("offline.holyquran.abdulrahmansudais.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * A missing key defaults to SEQUENTIAL; a stored string that is not a constant name makes
     * valueOf throw.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(savedMode);
        }
        return mode;
    }

    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("REPEAT_MODE",
                RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(savedMode);
        }
        return mode;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it normalColor; SEQUENTIAL and any other value
     * restore the shuffle icon with accentColor, so shuffle on stands out.
     */
    private void updateShuffleIndicator(ShuffleMode state) {
        ImageButton imageButton = (ImageButton) findViewById(
            R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        switch (state) {
            case SHUFFLE: {
                imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            } break;
            case SEQUENTIAL: {
                imageButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            } break;
            default: {
                imageButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            } break;
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, ALL_TRACKS and OFF the plain icon. Only OFF and unknown
     * values use accentColor; in ALL_TRACKS the later SRC_IN filter replaces the theme-color one,
     * so both repeating modes end tinted normalColor.
     */
    private void updateRepeatIndicator(RepeatMode state) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        switch (state) {
            case ONE_TRACK: {
                imageView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            } break;
            case ALL_TRACKS: {
                imageView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ScreenUtils.getAttributeColor(this,
                    R.attr.colorPrimary));
                imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            } break;
            case OFF: {
                imageView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            } break;
            default: {
                imageView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            } break;
        }
    }

    /**
     * True only when bound and our list isSameAs the service's; it gates the service receiver,
     * seeking, previous and next, and the pause button.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        return playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        activityRetained = false;
    }

    /**
     * Scrolls to the first row saved by saveListPosition in this activity's own preferences file,
     * row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int firstItem = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(firstItem);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the call returns -1,
     * plus the list's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == -1) {
            pos = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt("listIndex", pos);
            if (playlist != null) {
                editor.putString("playerState", playlist.playbackState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands our list to the service and starts it at the list's current index, or 0
        // without a list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                playIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.PLAYER_TYPE",
                    0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it plays this list; otherwise they
            // move the selection in our list and redraw rows without playing anything.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch (getRepeatMode()) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                } break;
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                } break;
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                } break;
                default: {
                } break;
            }
        }

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up controls and list, restores dialog and display state, reads the autoplay request,
     * then chooses the list source. If the manager is already loading or expanding, only the flags
     * are set and its later broadcast supplies the list; an expandable list is loaded from the
     * saved file; otherwise it is built from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1613508170_dcb4548f8b_activity_title);

        // Respond to player control button presses.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated from a stub; with NO_ID the inflated root keeps its own
        // id. Click handlers are attached to whichever buttons exist.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton= (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(
            R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(
            R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Get references to the view elements.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the recycler's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The screen's router index is looked up once; it is used only to name the screen in
        // fallback share text.
        if (activityIndex == -1) {
            activityIndex = ActivityRouter.getActivityIndex(this);
        }

        // Restore previous state if we are recreating the activity.
        boolean startLoadTask = false;
        boolean showDetails = false;
        // Restores what onSaveInstanceState wrote. A returned gettingTrackItem marks a fetch still
        // under way, which also lifts the saved-list age limit below.
        if (savedInstanceState != null) {
            showDetails = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showDetails;
            lastBadStatsUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                startLoadTask = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check whether a track should be played automatically.
        Intent intent = getIntent();
        if (intent != null) {
            // An absent extra gives -1, meaning no autoplay.
            autoPlayTrack =
                intent.getIntExtra(_AS_EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(_AS_EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // No new request is made while the manager is busy; its later broadcast reaches the
        // receiver registered in onStart.
        if (Audioplayer_1613508170_dcb4548f8b_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // The flags are computed only on a fresh start; after recreation they came from
                // the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1613508170_dcb4548f8b_track_types,
                    R.array.Audioplayer_1613508170_dcb4548f8b_track_files);
            }
            if (Audioplayer_1613508170_dcb4548f8b_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {

            // Check whether the playlist is expandable.  We do this
            // now so that onRestart() will have a valid value to use
            // for refreshing the list.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audioplayer_1613508170_dcb4548f8b_track_types,
                R.array.Audioplayer_1613508170_dcb4548f8b_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the previously saved playlist; the maximum age is
                // lifted while track info is shown or being fetched.
                loadPlaylist(showDetails || startLoadTask ?
                    0 : _MAX_SAVED_PLAYLIST_AGE_MILLISECS);

            } else {

                // Build the playlist from the bundled resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1613508170_dcb4548f8b/playlist_0";
                builder = builder.fromResources(this, R.array.Audioplayer_1613508170_dcb4548f8b_track_files,
                                R.array.Audioplayer_1613508170_dcb4548f8b_track_titles,
                                R.array.Audioplayer_1613508170_dcb4548f8b_track_descriptions,
                                R.array.Audioplayer_1613508170_dcb4548f8b_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();  // Use existing shuffle mode.
                builder.repeatMode = getRepeatMode();    // Use existing repeat mode.
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                Audioplayer_1613508170_dcb4548f8b.this.refreshList();
            }

        }

        // Route the volume controls to the media player.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ad subsystem.
        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White is the value applyToolbarColors reads as no color given, so the toolbar theme
        // decides the tints.
        applyToolbarColors(0xffffffff);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the content ad.
        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * White again means no usable swatch; only a real color repaints the control bar. The tints
     * are reapplied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantSwatchColor,
            int actualSwatchColor) {

        // If we have a valid swatch color, use it here.
        if (dominantSwatchColor != 0xffffffff) {
            toolbarColor = dominantSwatchColor;
            LinearLayout layout = (LinearLayout)
                findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(actualSwatchColor);
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * normalColor becomes the given color, or the contrast color of the toolbar theme when white
     * is given; with white and no theme it keeps its previous value. accentColor is then
     * normalColor muted against the theme color, or normalColor itself without a theme. Transport
     * buttons and time and title text take normalColor; shuffle and repeat take accentColor.
     */
    private void applyToolbarColors(int screenColor) {

        // Get suitably light and dark versions of the specified color.
        if (screenColor == 0xffffffff) {
            // If not specified, determine from the theme.
            int toolbarThemeId = ScreenUtils.getAttributeResourceId(this,
                R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int toolbarThemeColor =
                    ScreenUtils.getThemeColor(this, toolbarThemeId);
                screenColor = ScreenUtils.getContrastColor(toolbarThemeColor);
                normalColor = screenColor;
            }
        } else {
            normalColor = screenColor;
        }
        accentColor = normalColor;
        int toolbarThemeId = ScreenUtils.getAttributeResourceId(this,
            R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int toolbarThemeColor =
                ScreenUtils.getThemeColor(this, toolbarThemeId);
            accentColor = ScreenUtils.getMutedColor(
                toolbarThemeColor, normalColor);
        }

        // Color the controls and text.
        ImageView stateImageView =
            (ImageView) findViewById(R.id.play);
        if (stateImageView != null) {
            stateImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        stateImageView = (ImageView) findViewById(R.id.pause);
        if (stateImageView != null) {
            stateImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(normalColor);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(normalColor);
        }
        stateImageView = (ImageView) findViewById(R.id.prev);
        if (stateImageView != null) {
            stateImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        stateImageView = (ImageView) findViewById(R.id.next);
        if (stateImageView != null) {
            stateImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        stateImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (stateImageView != null) {
            stateImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        stateImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (stateImageView != null) {
            stateImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(normalColor);
        }
    }

    /**
     * Each start binds the service unless a bind is bound or pending, and registers three local
     * receivers, each only when its field is null so a repeated start does not register twice;
     * onStop undoes all of this. The closing updateSeekBar shows the idle state while the service
     * is still unbound.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refresh preferences in case changed.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind the service to the activity.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioIntent = new Intent("offline.holyquran.abdulrahmansudais.audio.action.START",
                null, this, AudioService.class);
            audioIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.PLAYER_TYPE",
                0);
            bindService(audioIntent, audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Create a broadcast receiver for player status changes.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "offline.holyquran.abdulrahmansudais.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                "offline.holyquran.abdulrahmansudais.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                "offline.holyquran.abdulrahmansudais.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                "offline.holyquran.abdulrahmansudais.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                "offline.holyquran.abdulrahmansudais.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, intentFilter);
            }
        }

        // Create a broadcast receiver for ringtone setting.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "offline.holyquran.abdulrahmansudais.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                "offline.holyquran.abdulrahmansudais.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    ringtoneReceiver, intentFilter);
            }
        }

        // Create a broadcast receiver for playlist manager status changes.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Exactly one button is visible: pause only when playing is true and the service plays this
     * list, so a service busy elsewhere still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache task, releases the service binding and all three receivers, drops cached views so the
     * next start looks them up again, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audioplayer_1613508170_dcb4548f8b_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still awaiting its callback is released too, since the connection is registered
        // as soon as bindService is called.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clear view references.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Refreshes an expandable list from what the manager last did: EXPANDED leads to a new
     * expansion and SAVED to a reload under the 86,400,000 ms, or 24-hour, age limit; other
     * statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audioplayer_1613508170_dcb4548f8b_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(_MAX_SAVED_PLAYLIST_AGE_MILLISECS);
            }
        }

    }

    /**
     * Cancels a running metadata fetch and drops the service reference before the superclass
     * teardown.
     */
    @Override
    public void onDestroy() {

        // clean up
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Allows a stats request for any non-null uri except the one last recorded as lacking a usable
     * stats page. Example: after a failure stored u, mayAskStats(u) is false while any other uri
     * gives true.
     */
    private boolean mayAskStats(final String uri) {
        if (uri != null) {
            if (!uri.equals(lastBadStatsUri)) {
                return true;
            }
        }
        return false;
    }

    // Dialog IDs.
    static final int _AS_DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog; the metadata dialog opens first and
     * hands over to the info dialog.
     */
    static final int _AS_DIALOG_HTTP_METADATA_TASK = 3;

    // Request codes for runtime permission requests.
    private static final int _MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
    // The settings code must differ from these three.
    private static final int _MY_PERMISSIONS_REQUEST_WRITE_RINGTONE = 1;
    private static final int _MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION = 2;
    private static final int _MY_PERMISSIONS_REQUEST_WRITE_ALARM = 3;

    // Group IDs for context menu items.
    private static final int SHOW_AS_RINGTONE_GROUPID = 1;
    /**
     * Group ids tell context actions apart in onContextItemSelected, because the item ids carry
     * row positions.
     */
    private static final int SHOW_AS_NOTIFICATION_GROUPID = 2;
    private static final int SHOW_AS_ALARM_GROUPID = 3;
    private static final int SHOW_AS_SHARE_GROUPID = 4;
    private static final int AUDIO_TRACK_INFO_GROUPID = 6;

    // Maximum age of a saved playlist before it is ignored.
    private static final long _MAX_SAVED_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * One file name for the save, load and expand requests and the load intent in the cache-play
     * action, so all of them read and write the same saved list.
     */
    private static final String PlaylistManager_FILENAME = "Audioplayer_1613508170_dcb4548f8b_playlist.json";

    // Intent extras for starting this activity.
    // Index of the track to play automatically.
    private static final String _AS_EXTRA_AUTOPLAY_TRACK =
        "AutoPlayTrack";
    // Set when the activity is started from a notification.
    private static final String _AS_EXTRA_FROM_NOTIFICATION =
        "fromNotification";
}
