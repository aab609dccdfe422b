/*
 * Shows a list of audio tracks and drives playback, download, track-info and ringtone actions for
 * them. The playlist is built from resource arrays or, when those arrays are expandable, loaded or
 * expanded by a playlist manager service that answers through local broadcasts. onStart binds the
 * playback and cache services and registers four local receivers; onStop saves, unbinds and
 * unregisters, so the service fields may be null. Context-menu items carry the action in the group
 * id and the track index in the item id, and a background task reconciles cache statuses with
 * files on disk and with playback state.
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast_1613508193_334a25352d extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so its value is shared by every instance of this screen. It gates only the "download
     * and play" and "download" entries in onCreateItemContextMenu; the cancel and stream entries
     * ignore it.
     */
    private static boolean downloadOptionsEnabled;

    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached, passing the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lower-cases the literal and appends the suffix, so the result is always "podcast_event".
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds an explicit play request for AudioService with the track index, player type 2 and the
     * playlist manager's action prefix. The playlist id is added only when a playlist is given,
     * and the title only when it is non-empty. The attached PendingIntent wraps the manager's load
     * intent for the playlist JSON file, which lets the service ask for the playlist to be loaded.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("offline.holyquran.abdulrahmansudais.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("offline.holyquran.abdulrahmansudais.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("offline.holyquran.abdulrahmansudais.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("offline.holyquran.abdulrahmansudais.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("offline.holyquran.abdulrahmansudais.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1613508193_334a25352d_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("offline.holyquran.abdulrahmansudais.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast_1613508193_334a25352d_PlaylistManager.createLoadIntent(context, "Podcast_1613508193_334a25352d_playlist.json");
        // A fresh request code per call keeps each load PendingIntent separate, because the
        // platform reuses a PendingIntent when both the request code and the intent match.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0);
        intent.putExtra("offline.holyquran.abdulrahmansudais.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Turns the play request into a service PendingIntent. The caller picks the request code; the
     * download-and-play path draws a new one each time, so two downloads never share one autoplay
     * intent.
     */
    static PendingIntent createPendingPlayIntent(Context context, Playlist playlist,
                                                 int trackIndex, String trackTitle,
                                                 int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) { return; }
        Intent intent = new Intent(this, Podcast_1613508193_334a25352d_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1613508193_334a25352d_PlaylistManager.setCurrentPlaylist(playlist);
        ContextActionListener listener = new ContextActionListener(this, intent);
        AdManager.launch(this, listener);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || (! playlist.isValidIndex(trackIndex))) { return; }
        AudioItem clickedItem = playlist.getItem(trackIndex);
        if (clickedItem != null) {
            menu.setHeaderTitle(clickedItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Without a bound cache service none of the playback or download entries are added, so
        // only the share entry can appear.
        if (cacheService != null) {
            // clickedPlayingTrack holds only when the service holds this same playlist and the
            // clicked index is the one the playlist marks as playing.
            final boolean optionsAreForCurrentPlaylist = ((audioService != null) && playlist.isSameAs(audioService.getPlaylist()));
            final boolean clickedPlayingTrack = optionsAreForCurrentPlaylist && playlist.isPlayingIndex(trackIndex);
            if (clickedItem != null && clickedItem.isRemote() && (! clickedItem.isLocal())
                    && !cacheService.isCached(clickedItem.uri)) {
                if (downloadOptionsEnabled) {
                    CacheItem.CacheStatus status = cacheService.getStatus(clickedItem.uri);
                    // Download is offered only when the file is not queued, downloading,
                    // downloaded or playing. Worked case: status STREAMING gives only "Download"
                    // (group 12), because "download and play" is hidden while the track is already
                    // streaming.
                    boolean canDownload = status != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        if (cacheService.getStatus(clickedItem.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel (group 13) appears only while the cache service reports the file as
                // downloading.
                if (cacheService.getStatus(clickedItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus streamStatus = cacheService.getStatus(clickedItem.uri);
                // Stream (group 14) is hidden while the file is streaming, downloading, downloaded
                // or playing; for example a QUEUED file still shows it.
                boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                }
                // Pause needs the service to be actually playing; stop also covers the paused
                // state. Rewind for the playing track depends on the live position being above 0.
                if (clickedPlayingTrack && audioService.isPlaying()) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                if (clickedPlayingTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(clickedItem.uri) > 0) {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // For local or cached items the state comes from the playlist's playbackState
                // field rather than from the service. Play is hidden only for the track that is
                // playing right now; for example a paused current track still shows Play.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                if ((!clickedPlayingTrack) || (playbackState != AudioService.PlaybackState.Playing)) {
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                }
                if (clickedPlayingTrack) {
                    // Pause appears while Playing or Preparing, and stop in every state but
                    // Stopped, but both only for the current track of this playlist.
                    if ((playbackState == AudioService.PlaybackState.Playing) ||
                            (playbackState == AudioService.PlaybackState.Preparing)) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (clickedItem != null && cacheService.getProgress(clickedItem.uri) > 0) {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
                // Delete (group 19) is offered only for items whose file the cache service reports
                // as cached.
                if (clickedItem != null && cacheService.isCached(clickedItem.uri)) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share (group 4) is added whether or not the cache service is bound.
        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1613508193_334a25352d_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                int pendingRequest = pendingRequestCode;
                int trackIndex = pendingTrackIndex;
                if ((pendingRequest != -1) && (trackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequest, trackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("offline.holyquran.abdulrahmansudais.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("offline.holyquran.abdulrahmansudais.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from getShuffleMode, and stores
                // the result only on the playlist, which getShuffleMode reads first next time.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist the
                // start is OFF, so the first tap selects ONE_TRACK and shows the matching toast.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu. An id of -1 marks items that are
     * not from the track menu and are passed to the superclass. Handled groups return true even
     * when a disabled feature made them do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        // Group 6 is checked before the switch. It stores the item as pendingItem and opens
        // progress dialog 3, whose onPrepareDialog starts the info fetch for that item. It returns
        // true even when there is no playlist or item.
        if (item.getGroupId() == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    this.pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 share one path that differs only in code: ringtone, notification and
            // alarm. The code also serves as the permission request code, which
            // onRequestPermissionsResult maps back to a ringtone type. When system settings may
            // not be written, the flow first detours through the settings screen and resumes in
            // onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    final int requestCode = 1;
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(requestCode, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(requestCode, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    final int requestCode = 2;
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(requestCode, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(requestCode, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    final int requestCode = 3;
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(requestCode, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(requestCode, trackIndex);
                    }
                }
                break;
            // Shares a plain-text description of the item. If describeTrack yields an empty
            // string, the text falls back to the listening_to format around the section name found
            // through activityIndex.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String shareText = describeTrack(selectedItem);
                            if (shareText.length() == 0) {
                                String name = ActivityRouter.getActivityName(this, activityIndex);
                                shareText = getString(R.string.listening_to, name);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download-and-play applies only to remote items that are not live streams. A new
            // request code is drawn for the autoplay PendingIntent. When the cache service is
            // bound it is called directly; otherwise the same request goes to AudioCacheService as
            // a DOWNLOAD intent with the uri, AUTOPLAY true and the PendingIntent. A null
            // PendingIntent produces an error toast instead.
            case 11:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(trackIndex);
                    if (clickedItem != null && clickedItem.isRemote() && (! clickedItem.type.isLiveStream())) {
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent pendingIntent = createPendingPlayIntent(this, playlist, trackIndex, clickedItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(clickedItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("offline.holyquran.abdulrahmansudais.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI", clickedItem.uri);
                                intent.putExtra("offline.holyquran.abdulrahmansudais.extra.AUTOPLAY", true);
                                intent.putExtra("offline.holyquran.abdulrahmansudais.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download uses the same remote, non-live filter and the same bound-or-intent
            // choice as group 11, but without autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(trackIndex);
                    if (clickedItem != null && clickedItem.isRemote() && (! clickedItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.requestDownload(clickedItem.uri, false);
                        } else {
                            intent = new Intent("offline.holyquran.abdulrahmansudais.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI", clickedItem.uri);
                            intent.putExtra("offline.holyquran.abdulrahmansudais.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; unlike download and delete, there is no
            // intent fallback.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem clickedItem = playlist.getItem(trackIndex);
                    if (clickedItem != null) {
                        cacheService.cancelDownload(clickedItem.uri);
                    }
                }
                break;
            // Stream and play share playTrack, which pushes the playlist to the service and
            // resumes from the saved progress for that item when it is 0 or more.
            case 14:
            case 15:
                playTrack(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the clicked index
            // is the playing one. The service is marked active with player type 2 before the
            // action intent is sent.
            case 16:
                if (audioService != null) {
                    if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayingIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayingIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the track the service is playing, rewind seeks the player to 0 and clears the
            // saved progress. For any other track it only clears the saved progress, which needs
            // the cache service. The list is redrawn only when one of these ran.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean rewindDone = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String clickedUri = playlist.getItemKey(trackIndex);
                            cacheService.setProgress(clickedUri, 0);
                        }
                        rewindDone = true;
                    } else if (cacheService != null) {
                        String clickedUri = playlist.getItemKey(trackIndex);
                        cacheService.setProgress(clickedUri, 0);
                        rewindDone = true;
                    }
                    if (rewindDone) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting the cached file goes to the bound cache service or, without it, to
            // AudioCacheService as a DELETE intent with the uri.
            case 19:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(trackIndex);
                    if (clickedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(clickedItem.uri);
                        } else {
                            intent = new Intent("offline.holyquran.abdulrahmansudais.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI", clickedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass so its own context entries keep working.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1613508193_334a25352d_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no section index yet. It is looked up once and reused for
        // share texts.
        if (activityIndex == -1) {
            activityIndex = ActivityRouter.getActivityIndex(this);
        }
        // True when the screen is being recreated while a track-info fetch was in flight, which
        // onSaveInstanceState marks by saving pendingItem.
        boolean restartingTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatsUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restartingTask = (pendingItem != null);
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved error or status text is shown again on the rebuilt screen.
            if (statusText != null) {
                showStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for. A requested track is played when the audio service
            // connects or when refreshAdapter runs with the service bound, whichever comes first,
            // and is then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is already loading or expanding, no new request is sent; its answer
        // reaches PlaylistManagerReceiver. Expandability is recomputed only on a fresh start,
        // since recreation restored it from the saved state, and the spinner starts only for an
        // expand.
        if (Podcast_1613508193_334a25352d_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast_1613508193_334a25352d_track_types,
                        R.array.Podcast_1613508193_334a25352d_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast_1613508193_334a25352d_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable lists get the refresh action and are loaded from the saved JSON file;
            // fixed lists are built here and handed to the adapter at once.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast_1613508193_334a25352d_track_types,
                    R.array.Podcast_1613508193_334a25352d_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 0 instead of a day when the screen is
                // recreated with the track-info dialog open or a fetch pending.
                final long maxAgeMillis = showingTrackInfo || restartingTask ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // Uses the same id string and modes as expandPlaylist, so a fixed and an expanded
                // list get the same id. Repeat starts OFF and shuffle is taken from
                // getShuffleMode.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Podcast_1613508193_334a25352d/podcast_playlist_3";
                playlistBuilder = playlistBuilder.fromResources(
                        this,
                        R.array.Podcast_1613508193_334a25352d_track_files,
                        R.array.Podcast_1613508193_334a25352d_track_titles,
                        R.array.Podcast_1613508193_334a25352d_track_descriptions,
                        R.array.Podcast_1613508193_334a25352d_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.activityClassName = "offline.holyquran.abdulrahmansudais.Podcast_1613508193_334a25352d_Episode";
                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in lastRotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareItemVisible) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    final String name = ActivityRouter.getActivityName(this, activityIndex);
                    shareText = getString(R.string.listening_to, name);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            // Shuffle menu entries are left to the superclass.
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                retVal = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retVal = false;
                }
                break;
            // Opens the episode screen for the current track only when the service holds this
            // playlist and the index is known; otherwise a toast says there is no current track.
            // onPrepareOptionsMenu hides this item under the same condition.
            case R.id.goto_current_track:
                int currentIndex = -1;
                boolean playingThisPlaylist = false;
                if (playlist != null) {
                    if (audioService != null) {
                        playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        currentIndex = playlist.getCurrentIndex();
                    }
                }
                if (playingThisPlaylist && (currentIndex != -1)) {
                    intent = new Intent(this, Podcast_1613508193_334a25352d_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast_1613508193_334a25352d_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            // The scroll position is saved first because the later refreshAdapter restores it from
            // the same preference.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                retVal = false;
        }
        if (! retVal) {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && (infoView != null)) {
                    TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = (infoTitle != null && infoTitle.length() > 0) ?
                                infoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    textView = (TextView) infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    textView = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    textView = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    textView = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // restore the saved scroll position once the layout has been done
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams are queried only when their uri differs from lastBadStatsUri.
                        // Otherwise the dialog opens at once with empty stats.
                        if (mayAskStats(item.uri)) {
                            pendingItem = item;
                            ShoutcastStatsTask task = new ShoutcastStatsTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(ListenerStats stats) {
                                    showTrackInfo(item, stats);
                                }
                            });
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.getEmptyStats());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }
                        };
                        // Assets are opened from the playlist's audio folder when one is set.
                        // Example: folder "audio" and uri "t1.mp3" open "audio/t1.mp3". If opening
                        // fails, the pending state is cleared and dialog 2 opens with empty stats.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist.audioFolder;
                                if (folder != null && ! "".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch(IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ListenerStats.getEmptyStats());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;
            int currentIndex = -1;
            boolean playingThisPlaylist = false;
            if (playlist != null) {
                if (audioService != null) {
                    playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                }
            }
            if (playingThisPlaylist && currentIndex != -1) {
                visible = true;
            }
            menuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Podcast_1613508193_334a25352d_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStatsUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (infoView != null)) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("offline.holyquran.abdulrahmansudais.audio.action.START", null, this, AudioService.class);
            intent.putExtra("offline.holyquran.abdulrahmansudais.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("offline.holyquran.abdulrahmansudais.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (cacheService != null)) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast_1613508193_334a25352d_cache.dat");
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.DELETED");
            filter.addAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.LOADED");
            filter.addAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.CANCELLED");
            filter.addAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("offline.holyquran.abdulrahmansudais.broadcast.STATE_CHANGED");
            filter.addAction("offline.holyquran.abdulrahmansudais.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("offline.holyquran.abdulrahmansudais.broadcast.POSITION_CHANGED");
            filter.addAction("offline.holyquran.abdulrahmansudais.broadcast.TRACK_CHANGED");
            filter.addAction("offline.holyquran.abdulrahmansudais.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("offline.holyquran.abdulrahmansudais.SetRingtoneService.RINGTONE_SET");
            filter.addAction("offline.holyquran.abdulrahmansudais.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("offline.holyquran.abdulrahmansudais.Podcast_1613508193_334a25352d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("offline.holyquran.abdulrahmansudais.Podcast_1613508193_334a25352d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("offline.holyquran.abdulrahmansudais.Podcast_1613508193_334a25352d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("offline.holyquran.abdulrahmansudais.Podcast_1613508193_334a25352d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("offline.holyquran.abdulrahmansudais.Podcast_1613508193_334a25352d.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && (! Podcast_1613508193_334a25352d_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheApi(null);
        }
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarSwatch = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Last error or status text shown in the title view; saved and restored across recreation.
     */
    private String statusText;

    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy; null until the first
     * connect.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;

    /**
     * Bound is set by the connection callback; binding is set when bindService is called. onStart
     * skips binding while either is true.
     */
    private boolean cacheBound;

    private boolean cacheBinding;

    private AudioCacheService cacheService;

    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private CacheSyncTask cacheSyncTask;

    private View infoView;

    /**
     * Vertical scroll offset of the info dialog, applied after layout in onPrepareDialog and reset
     * to 0 when new info is shown.
     */
    int infoScrollY;

    /**
     * The info fields hold the text of dialog 2 and survive recreation. setTrackInfo always sets
     * artist, album and year to empty strings.
     */
    String infoTitle;

    String infoAlbum;

    String infoArtist;

    String infoYear;

    String infoShoutcast;

    String infoDescription;

    /**
     * Item whose info is being fetched; cleared when the fetch ends or is cancelled. Being
     * non-null at save time lets the fetch restart after recreation.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask pendingTask;

    /**
     * mayAskStats compares stream uris against this. Its value survives recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadStatsUri;

    /**
     * True when the resource arrays describe a list that must be loaded or expanded by the
     * manager; it decides saving on stop and reloading on restart.
     */
    private boolean playlistExpandable;

    /**
     * When true, refreshAdapter or the service connection plays track 0, unless autoPlayTrack asks
     * for another one. onCreate sets it to false.
     */
    private boolean autoPlayFirst;

    private boolean retainingInstance;

    /**
     * The refresh action's menu item, or null while the menu is absent or the list is not
     * expandable.
     */
    private MenuItem refreshItem;

    /**
     * A spin requested before refreshItem existed; onCreateOptionsMenu replays it.
     */
    private boolean refreshSpinning;

    /**
     * Whether the options menu keeps the refresh entry; onCreate sets it for expandable lists.
     */
    private boolean refreshNeeded;

    /**
     * True while dialog 2 is open; controls scroll saving and whether onPrepareDialog fills the
     * view.
     */
    boolean showingTrackInfo;

    /**
     * May be replaced by the service's own instance on connect or by a newly loaded one from the
     * manager.
     */
    private Playlist playlist;

    private AudioCacheApi cacheApi;

    private SeekBar progressBar;

    private TextView currentTimeView;

    private TextView titleView;

    private int toolbarSwatch;

    /**
     * -1 means the section index has not been resolved yet.
     */
    int activityIndex = -1;

    /**
     * Ringtone request code and track waiting for a permission answer; -1 means none waiting.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Created once and reused, so a quick series of repeat-mode taps replaces the text instead of
     * queueing toasts.
     */
    private Toast toast = null;

    private int flagsPrimary = -536870913;

    private int flagsSecondary = -536870913;

    /**
     * Track the audio service binding the same way cacheBound and cacheBinding do for the cache
     * service.
     */
    private boolean audioBound = false;

    private boolean audioBinding = false;

    /**
     * Each of these flags gates one context action: ringtone, notification, alarm and share, with
     * shareItemVisible controlling the options-menu share item.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = false;

    private boolean shareItemVisible = false;

    /**
     * Flipped on every blink tick to alternate the current-time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that built it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index to play automatically, read from the launch intent; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, if the service already holds a non-empty playlist that matches this one, the
     * service's instance is adopted so both share the same current index and playback state. If
     * the service holds nothing or an empty list, this playlist is pushed to it. A different
     * non-empty playlist is left alone. The menu is invalidated so the current-track entry is
     * re-evaluated.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                startCacheSync();
                // An explicit track wins over autoPlayFirst, and both are cleared once used so a
                // reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Once connected, the cache service is pointed at the shared cache file and this section's
     * cache file, the adapter gets it so rows can show download state, and a sync starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast_1613508193_334a25352d_cache.dat");
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheService(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheApi(null);
            }
        }
    };

    /**
     * Each tick sets the label to the state in blinkVisible and then flips it; since the flag
     * starts false, the first tick hides the label and the next shows it.
     */
    private IntervalTimer blinkTimer = new IntervalTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A position of -1 sets the bar to -1 and the label to "0:00". The runnable reposts itself
     * every 1000 ms only while the service is playing, so it stops on its own after a pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stores the request so later callbacks can finish it. Without storage permission it either
     * shows the rationale dialog, whose OK asks with the stored code and whose cancel or back
     * clears it, or asks directly; the answer arrives in onRequestPermissionsResult. With
     * permission it maps 1, 2 and 3 to ringtone, notification and alarm at once and clears the
     * pending pair.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast_1613508193_334a25352d.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then on OK opens the system screen that lets this package write
     * settings, with result code 50; onActivityResult continues from there. Cancel or back clears
     * the pending pair.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:offline.holyquran.abdulrahmansudais"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks run in order and each failure shows its own toast: external storage mounted, a
     * playlist, a valid index, not a live stream, and for the ringtone type only, a phone radio.
     * Passing items go to SetRingtoneService with the item, the audio folder and the type.
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("offline.holyquran.abdulrahmansudais.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("offline.holyquran.abdulrahmansudais.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("offline.holyquran.abdulrahmansudais.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Only the alarm, ringtone and notification types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * The index is set on the playlist, but the item is taken from the adapter, and nothing is
     * sent unless both the item and the service exist. Saved progress of 0 or more is passed as
     * SEEK_TO. titleView is cleared so showStatusText looks it up again, and the play intent is
     * also used to bind when not yet bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null) ? playlistAdapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("offline.holyquran.abdulrahmansudais.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("offline.holyquran.abdulrahmansudais.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            titleView = null;
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Updates the service and the playlist, then stores the mode name under REPEAT_MODE with a
     * synchronous commit. A toast appears only for non-empty text, so the options-menu path, which
     * passes null, shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("offline.holyquran.abdulrahmansudais.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Pending state is cleared first so a save during the hand-off does not restart the fetch. The
     * UI work is posted to the handler: it removes the progress dialog, fills the info fields,
     * resets the scroll to 0 and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    mayAskStats(item.uri);
                }
            });
        }
    }

    /**
     * ListenerStats.getEmptyStats() is compared by reference and treated like null. With real
     * stats the title becomes item title, two line separators, then the song title, for example
     * "Radio\n\nSong A". A non-zero serverStatus shows online. Artist, album and year are always
     * blanked, so their dialog rows are hidden.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastText;
        if (stats != null && stats != ListenerStats.getEmptyStats()) {
            String newline = System.getProperty("line.separator");
            infoTitle = stats.getServerTitle().length() > 0 ? item.title + newline + newline + stats.getServerTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(stats.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(stats.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(stats.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(stats.bitrate))).toString();
        } else {
            infoTitle = item.title;
            shoutcastText = "";
        }
        infoShoutcast = shoutcastText;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * A null uri is never asked. While lastBadStatsUri is null every non-null uri may be asked.
     */
    private boolean mayAskStats(String uri) {
        return uri != null && !uri.equals(lastBadStatsUri);
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks the file at the
     * path the cache service gives for that name.
     */
    private boolean isFileCached(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The text is kept in statusText so it survives recreation; the title view is looked up only
     * when the cached reference is null.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Called after the playlist field has already been set to newPlaylist. If the service holds a
     * different playlist, nothing changes. If it holds another instance of the same playlist, the
     * service's current index is kept when it still points to the playing item; otherwise the item
     * is searched by identity, then by uri. The state is copied and the service gets the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameItems(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Puts an empty playlist with the fixed id and modes in the manager's current slot, then asks
     * the manager to expand the resource arrays into it and save the result to the JSON file. The
     * answer arrives as PLAYLIST_EXPANDED or ERROR, and either one stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("offline.holyquran.abdulrahmansudais.Podcast_1613508193_334a25352d.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1613508193_334a25352d_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Podcast_1613508193_334a25352d/podcast_playlist_3";
        playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.activityClassName = "offline.holyquran.abdulrahmansudais.Podcast_1613508193_334a25352d_Episode";
        Podcast_1613508193_334a25352d_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1613508193_334a25352d_track_files);
        intent.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1613508193_334a25352d_track_titles);
        intent.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1613508193_334a25352d_track_descriptions);
        intent.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1613508193_334a25352d_track_types);
        intent.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.FILENAME",
                "Podcast_1613508193_334a25352d_playlist.json");
        intent.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and later only given the new playlist and cache service.
     * Autoplay needs the service to be stopped, or paused on another playlist, because && binds
     * tighter than ||. Example: paused on this playlist means no autoplay. autoPlayTrack is reset
     * after being checked; autoPlayFirst only when it was used.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (cacheService != null) {
                    playlistAdapter.setCacheService(cacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Reads the first-visible index from the activity's private preferences, with 0 as default.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible or the list
     * is empty, and that is stored as 0. The playlist's playback state name and current index are
     * saved next to it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this playlist, whether or not it is playing right now.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each call creates and runs a new sync task and stores it in the field that onStop cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in refreshSpinning;
     * otherwise the item gets the progress view and the flag is cleared.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below API 23 the permission does not need a user grant, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * Precedence is the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given maximum age. The answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("offline.holyquran.abdulrahmansudais.Podcast_1613508193_334a25352d.PlaylistManager.action.LOAD",
                null, this, Podcast_1613508193_334a25352d_PlaylistManager.class);
        intent.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.FILENAME", "Podcast_1613508193_334a25352d_playlist.json");
        intent.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the filename, so the playlist to save is placed in the manager's
     * current slot just before.
     */
    private void savePlaylist() {
        Intent intent = new Intent("offline.holyquran.abdulrahmansudais.Podcast_1613508193_334a25352d.PlaylistManager.action.SAVE",
                null,
                Podcast_1613508193_334a25352d.this,
                Podcast_1613508193_334a25352d_PlaylistManager.class);
        intent.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.FILENAME", "Podcast_1613508193_334a25352d_playlist.json");
        Podcast_1613508193_334a25352d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds "title (album, artist, date) uri" from whichever parts are present. Example: title
     * "Ep 1", artist "B", no album or year gives "Ep 1 (B) " plus the uri. A track without a title
     * gives just the uri, and a null item gives an empty string. The result is wrapped in the
     * listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String nowListeningTo = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDate) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasDate) {
                                Date date = DateParser.parse(year);
                                title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasDate) {
                                Date date = DateParser.parse(year);
                                title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title += ")";
                }
                nowListeningTo = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowListeningTo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowListeningTo);
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"offline.holyquran.abdulrahmansudais.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "offline.holyquran.abdulrahmansudais.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * For a loaded list, updateService is computed before the field changes: true when the service
     * exists and holds either no playlist or one matching the current list. Shuffle is also read
     * before the swap, so the old list's mode carries over, while repeat is reset to OFF. The
     * loaded list is synced to the service, shown, and saved again. An expanded list takes the
     * same steps without the save and stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("offline.holyquran.abdulrahmansudais.Podcast_1613508193_334a25352d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1613508193_334a25352d_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("offline.holyquran.abdulrahmansudais.Podcast_1613508193_334a25352d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("offline.holyquran.abdulrahmansudais.Podcast_1613508193_334a25352d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast_1613508193_334a25352d_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts reach this block; a status of ERROR_EXPANDING stops the
            // spinner.
            if (!"offline.holyquran.abdulrahmansudais.Podcast_1613508193_334a25352d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "offline.holyquran.abdulrahmansudais.Podcast_1613508193_334a25352d.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * STATUS_CHANGE and LOADED redraw the list, and LOADED also starts a new sync but only for the
     * two cache files this screen uses. DELETED shows a toast only when the uri belongs to this
     * playlist, and ERROR shows the message only when it is not empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "offline.holyquran.abdulrahmansudais.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(uri);
                }
            } else if ("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedFileUri = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI");
                if ((deletedFileUri != null) && (deletedFileUri.length() > 0)) {
                    if (playlist != null && playlist.indexOfUri(deletedFileUri) != -1) {
                        Toast.makeText(Podcast_1613508193_334a25352d.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1613508193_334a25352d_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast_1613508193_334a25352d.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. State changes redraw the
     * list; position changes move the seek bar and time label when a bar exists; errors replace
     * the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! Podcast_1613508193_334a25352d.this.isPlayingThisPlaylist()) { return; }
            if ("offline.holyquran.abdulrahmansudais.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.STATE");
                intent.getIntExtra("offline.holyquran.abdulrahmansudais.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("offline.holyquran.abdulrahmansudais.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("offline.holyquran.abdulrahmansudais.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
            } else if ("offline.holyquran.abdulrahmansudais.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("offline.holyquran.abdulrahmansudais.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("offline.holyquran.abdulrahmansudais.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Runs once per call to startCacheSync. Without a bound audio service it only reconciles
     * download marks with files on disk. With a service it also resumes queued downloads when
     * resume is enabled, resets stale PLAYING or STREAMING entries to STOPPED, and sets the
     * current item to STREAMING, PLAYING or PAUSED. Any change makes it return true.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // onStop clears the field while this may still run, so the loop keeps its own reference.
            final AudioCacheService cacheService = Podcast_1613508193_334a25352d.this.cacheService;
            boolean retVal = false;
            if ((playlist == null) || (cacheService == null)) {
                return retVal;
            }
            boolean keepFiles = CacheSettings.shouldKeepDownloads();
            boolean autoQueue = CacheSettings.shouldResumeDownloads();
            if (audioService == null) {
                int count = playlist.size();
                for (int i = 0; (i < count) && (! isCancelled()); ++i) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (cacheService.hasItem(uri)) {
                            final CacheItem cacheItem = cacheService.getItem(uri);
                            // Downloaded entries keep that mark only while keep-downloads
                            // is on and the file still exists. Other entries are touched only
                            // when marked DOWNLOADED: re-marked if the file is kept and present,
                            // otherwise reset to NONE.
                            if (cacheItem.downloaded) {
                                if (keepFiles && isFileCached(cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (keepFiles && isFileCached(cacheItem.fileName)) {
                                    cacheService.setDownloaded(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            retVal = true;
                        }
                    }
                }
            } else {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // When another playlist is loaded in the service, the empty item is used for the
                // comparison instead of the service's current item.
                AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();
                for (int i = 0; (i < count) && (! isCancelled()); ++i) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean currentlyPlayingItem = item.isSameAs(currentItem);
                        if (cacheService.hasItem(uri)) {
                            final CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (! (keepFiles && isFileCached(cacheItem.fileName))) {
                                    cacheService.setDownloaded(uri, false);
                                    retVal = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (keepFiles && isFileCached(cacheItem.fileName)) {
                                    cacheService.setDownloaded(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                retVal = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued items are requested again only when resume is enabled and the
                            // item is remote and not a live stream.
                            if (autoQueue && (status == CacheItem.CacheStatus.QUEUED)) {
                                if (item.isRemote() && (! item.type.isLiveStream())) {
                                    cacheService.requestDownload(item.uri, false);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                                // A PLAYING or STREAMING mark left on any row other than the
                                // current item of this playlist is reset to STOPPED.
                                if ((! playingThisPlaylist) || (! currentlyPlayingItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    retVal = true;
                                }
                            }
                        }
                        if (playingThisPlaylist) {
                            if (currentlyPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    retVal = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    retVal = true;
                                }
                            }
                        }
                    }
                }
            }
            return retVal;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and reported a change.
            Boolean changes = (Boolean) result;
            if ((! isCancelled()) && changes && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
