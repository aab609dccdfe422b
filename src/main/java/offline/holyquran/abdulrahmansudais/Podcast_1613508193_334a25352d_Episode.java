/*
 * Shows one episode of a podcast playlist, lets the user play, pause, seek, download, cancel,
 * delete and share it, and keeps the screen in step with two bound services. The playlist comes
 * from Podcast_1613508193_334a25352d_PlaylistManager, from the saved "Track" index or the
 * TRACK_INDEX intent extra, or from the audio service's own playlist. trackIndex picks the item
 * that showTrack draws. onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers that redraw status text, seek bar, buttons and menus, and onStop undoes all
 * of it. audioService and audioCacheService are null until their connections report in and again
 * after onStop, so nearly every method checks them first.
 */
package offline.holyquran.abdulrahmansudais;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Views are looked up lazily and cached in fields. onStop clears statusText and seekBar, so those
 * two are looked up again after the next start.
 */
public class Podcast_1613508193_334a25352d_Episode extends AndromoActivity
{
  /**
   * Handles the cache service's broadcasts. Each action is matched either by the cache file name
   * the screen registered in cacheConnection or by the URI of the episode now shown. A broadcast
   * about any other episode changes nothing.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // LOADED names a cache data file, not an episode. Only the two file names passed to
      // setCurrentFile and preloadFile trigger a menu refresh, because a freshly loaded cache can
      // change which download or delete items apply.
      if ("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME");
        if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast_1613508193_334a25352d_cache.dat")))) {
          Podcast_1613508193_334a25352d_Episode.this.updateMenuItems();
        }
        return;
      }
      if ("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI");
        // getCurrentFileUri returns "" when nothing is shown, so the length check keeps an empty
        // or missing extra from ever matching it.
        if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast_1613508193_334a25352d_Episode.this.getCurrentFileUri()))) {
          Podcast_1613508193_334a25352d_Episode.this.updateMenuItems();
        }
        return;
      }
      // DOWNLOADED and ALREADY_IN_CACHE skip this whole block and reach the shared completion
      // handling at the end of the method. Every other action is handled inside the block and
      // returns.
      if ((!"offline.holyquran.abdulrahmansudais.AudioCache.broadcast.DOWNLOADED".equals(action)) && (!"offline.holyquran.abdulrahmansudais.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        if ("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.DELETED".equals(action))
        {
          // After a deletion the status line says "deleted" at once, and a delayed task puts the
          // live status back.
          String fromUri = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI");
          if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast_1613508193_334a25352d_Episode.this.getCurrentFileUri())))
          {
            Podcast_1613508193_334a25352d_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
            if (Podcast_1613508193_334a25352d_Episode.this.handler != null) {
              // Restore the regular status text after the "deleted" message has been shown for a while
              Podcast_1613508193_334a25352d_Episode.this.handler.postDelayed(new Runnable()
              {
                @Override
                public final void run()
                {
                  if (Podcast_1613508193_334a25352d_Episode.this.audioService != null)
                  {
                    if (Podcast_1613508193_334a25352d_Episode.this.audioService.isPlaying()) {
                      Podcast_1613508193_334a25352d_Episode.this.showCacheState(CacheItem.CacheStatus.PLAYING);
                    } else if (Podcast_1613508193_334a25352d_Episode.this.audioService.isPaused()) {
                      Podcast_1613508193_334a25352d_Episode.this.showCacheState(CacheItem.CacheStatus.PAUSED);
                    } else if (Podcast_1613508193_334a25352d_Episode.this.audioCacheService != null) {
                      Podcast_1613508193_334a25352d_Episode.this.showCacheState(Podcast_1613508193_334a25352d_Episode.this.audioCacheService.getStatus(Podcast_1613508193_334a25352d_Episode.this.getCurrentFileUri()));
                    }
                  }
                  else if (Podcast_1613508193_334a25352d_Episode.this.audioCacheService != null)
                  {
                    Podcast_1613508193_334a25352d_Episode.this.showCacheState(Podcast_1613508193_334a25352d_Episode.this.audioCacheService.getStatus(Podcast_1613508193_334a25352d_Episode.this.getCurrentFileUri()));
                  }
                  // Deleting changes which download and delete items apply, so the menu is
                  // recomputed after the label.
                  Podcast_1613508193_334a25352d_Episode.this.updateMenuItems();
                }
              }, 4500L);
            }
            Toast.makeText(Podcast_1613508193_334a25352d_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
          return;
        }
        if ("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.CANCELLED".equals(action))
        {
          String fileName = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FILENAME");
          if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast_1613508193_334a25352d_cache.dat"))))
          {
            // A cancelled download shows the CANCELLED label and refreshes the menus so the
            // download item can come back.
            Podcast_1613508193_334a25352d_Episode.this.showCacheState(CacheItem.CacheStatus.CANCELLED);
            Podcast_1613508193_334a25352d_Episode.this.updateMenuItems();
          }
          return;
        }
        if ("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.ERROR".equals(action))
        {
          // Cache service errors carry the episode in the FILE extra. The downloader's errors use
          // FROM_URI.
          String fromUri = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FILE");
          if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast_1613508193_334a25352d_Episode.this.getCurrentFileUri())))
          {
            String errorMessage = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.ERROR_MESSAGE");
            // A non-empty message is shown through the error_message format string. Otherwise the
            // generic ERROR label from showCacheState is used.
            if ((errorMessage != null) && (errorMessage.length() > 0)) {
              Podcast_1613508193_334a25352d_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
            } else {
              Podcast_1613508193_334a25352d_Episode.this.showCacheState(CacheItem.CacheStatus.ERROR);
            }
            Podcast_1613508193_334a25352d_Episode.this.updateMenuItems();
          }
          return;
        }
        if ("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
          String file = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FILE");
          if ((file != null) && (file.length() > 0) && (file.equals(Podcast_1613508193_334a25352d_Episode.this.getCurrentFileUri())))
          {
            String statusName = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.STATUS");
            if (statusName != null)
            {
              // valueOf throws IllegalArgumentException when the extra is not the exact name of a
              // CacheStatus constant, so the sender must put the enum name, not a label.
              CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
              Podcast_1613508193_334a25352d_Episode.this.showCacheState(status);
              Podcast_1613508193_334a25352d_Episode.this.updateMenuItems();
            }
          }
        }
        return;
      }
      // Shared completion path for DOWNLOADED and ALREADY_IN_CACHE. The order is: hide the
      // progress bar, refresh the menus, show the DOWNLOADED label, then record the status.
      String fromUri = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI");
      if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast_1613508193_334a25352d_Episode.this.getCurrentFileUri())))
      {
        Podcast_1613508193_334a25352d_Episode.this.hideDownloadProgress();
        Podcast_1613508193_334a25352d_Episode.this.updateMenuItems();
        Podcast_1613508193_334a25352d_Episode.this.showCacheState(CacheItem.CacheStatus.DOWNLOADED);
        // The status is stored only when the cache service and a playlist are both present.
        // Without them only the screen changes.
        if ((Podcast_1613508193_334a25352d_Episode.this.audioCacheService != null) && (Podcast_1613508193_334a25352d_Episode.this.playlist != null))
        {
          int position;
          // Position is -1 unless the audio service plays this episode. In that case only the status is
          // stored. Otherwise the current playback position is saved with it through updateItem.
          if (Podcast_1613508193_334a25352d_Episode.this.isPlayingCurrentTrack()) {
            position = Podcast_1613508193_334a25352d_Episode.this.audioService.getPosition();
          } else {
            position = -1;
          }
          if (position != -1)
          {
            // Example: the service is playing this episode at 61000 ms when the download ends.
            // updateItem stores 61000 together with DOWNLOADED, so the resume point is kept.
            Podcast_1613508193_334a25352d_Episode.this.audioCacheService.updateItem(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
            return;
          }
          Podcast_1613508193_334a25352d_Episode.this.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
        }
      }
    }
  }
  
  /**
   * Handles the playback service's broadcasts: state, position, track and error changes.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("offline.holyquran.abdulrahmansudais.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.STATE");
        // A missing PLAYER_TYPE reads as 0, so such a broadcast is treated as coming from another
        // player and resets this screen's controls.
        int playerType = intent.getIntExtra("offline.holyquran.abdulrahmansudais.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = intent.getParcelableExtra("offline.holyquran.abdulrahmansudais.extra.CURRENT_ITEM");
        // State is applied only when all hold: player type 2, a playlist is loaded, the playlist's
        // current index is the track shown, and the broadcast item is the playlist's current item.
        // Playback of any other episode falls to the reset branch.
        if ((playerType == 2) && (Podcast_1613508193_334a25352d_Episode.this.playlist != null) && (currentItem != null) && (Podcast_1613508193_334a25352d_Episode.this.playlist.getCurrentIndex() == Podcast_1613508193_334a25352d_Episode.this.trackIndex) && (currentItem.isSameAs(Podcast_1613508193_334a25352d_Episode.this.playlist.getCurrentItem())))
        {
          Podcast_1613508193_334a25352d_Episode.this.onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
          // Once playback starts, the "go to current track" item may need to change, so only the
          // Playing state updates it.
          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
          {
            Podcast_1613508193_334a25352d_Episode.this.updateGotoItem();
            return;
          }
        }
        else
        {
          // Playback belongs to another episode or player, so this screen shows 0:00, the play
          // button and a steady time text.
          Podcast_1613508193_334a25352d_Episode.this.resetProgress();
          Podcast_1613508193_334a25352d_Episode.this.updatePlayPauseButtons(false);
          Podcast_1613508193_334a25352d_Episode.this.stopBlink();
        }
        return;
      }
      if ("offline.holyquran.abdulrahmansudais.broadcast.POSITION_CHANGED".equals(action))
      {
        String file = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FILE");
        // isCurrentFile rejects null and empty values, so position updates without a FILE extra
        // are ignored.
        if (Podcast_1613508193_334a25352d_Episode.this.isCurrentFile(file))
        {
          int position = intent.getIntExtra("offline.holyquran.abdulrahmansudais.extra.SEEK_POSITION", 0);
          // getSeekBar stores the view in seekBar when it finds it, so the field can be used
          // directly on the next line.
          if (Podcast_1613508193_334a25352d_Episode.this.getSeekBar() != null)
          {
            Podcast_1613508193_334a25352d_Episode.this.seekBar.setProgress(position);
            Podcast_1613508193_334a25352d_Episode.this.setCurrentTime(TimeFormatter.formatMillis(position));
          }
          // The position is also saved per URI in the cache, so restoreSeekProgress can resume
          // from it when the episode is opened again.
          if (Podcast_1613508193_334a25352d_Episode.this.audioCacheService != null) {
            Podcast_1613508193_334a25352d_Episode.this.audioCacheService.setProgress(file, position);
          }
        }
        return;
      }
      // NOW_PLAYING_TEXT_CHANGED is registered in onStart, but the negated check makes it end here
      // with no effect on this screen.
      if (!"offline.holyquran.abdulrahmansudais.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        if ("offline.holyquran.abdulrahmansudais.broadcast.TRACK_CHANGED".equals(action))
        {
          int index = intent.getIntExtra("offline.holyquran.abdulrahmansudais.extra.TRACK_INDEX", -1);
          // When the service moves to another track, the screen follows it. If the index already
          // matches, nothing is redrawn.
          if (index != Podcast_1613508193_334a25352d_Episode.this.trackIndex) {
            Podcast_1613508193_334a25352d_Episode.this.showTrack(index);
          }
          return;
        }
        // The ERROR label is shown only while the audio service is bound.
        if (("offline.holyquran.abdulrahmansudais.broadcast.ERROR".equals(action)) && (Podcast_1613508193_334a25352d_Episode.this.audioService != null)) {
          Podcast_1613508193_334a25352d_Episode.this.showCacheState(CacheItem.CacheStatus.ERROR);
        }
      }
    }
  }
  
  /**
   * Handles the file downloader's progress, cancel and error broadcasts for the episode shown. The
   * DOWNLOADED action in its filter matches none of the branches below, so completion reaches the
   * screen through the cache receiver.
   */
  public class FileDownloaderReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("offline.holyquran.abdulrahmansudais.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String fromUri = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast_1613508193_334a25352d_Episode.this.getCurrentFileUri())))
        {
          long progressBytes = intent.getLongExtra("offline.holyquran.abdulrahmansudais.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("offline.holyquran.abdulrahmansudais.extra.TOTAL_BYTES", 0L);
          // A total of 0 means the length is unknown. Then only the bytes so far are shown as
          // text, and the progress bar is left as it was.
          if (totalBytes > 0L)
          {
            Podcast_1613508193_334a25352d_Episode.this.setStatusMessage(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
            // Both values go through the same scaleBytes call, so the bar shows their ratio within
            // ProgressBar's int range.
            int progress = TimeFormatter.scaleBytes(progressBytes);
            int max = TimeFormatter.scaleBytes(totalBytes);
            if (Podcast_1613508193_334a25352d_Episode.this.downloadProgressBar == null) {
              Podcast_1613508193_334a25352d_Episode.this.downloadProgressBar = ((ProgressBar)Podcast_1613508193_334a25352d_Episode.this.findViewById(R.id.download_progress));
            }
            if (Podcast_1613508193_334a25352d_Episode.this.downloadProgressBar != null)
            {
              Podcast_1613508193_334a25352d_Episode.this.downloadProgressBar.setMax(max);
              Podcast_1613508193_334a25352d_Episode.this.downloadProgressBar.setProgress(progress);
              // The bar shows only while scaled progress is below the maximum. Example: 5 of 10
              // keeps it visible, and 10 of 10 hides it.
              Podcast_1613508193_334a25352d_Episode.this.downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
            }
          }
          else
          {
            Podcast_1613508193_334a25352d_Episode.this.setStatusMessage(TimeFormatter.formatDownloadedSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
          }
          Podcast_1613508193_334a25352d_Episode.this.updateMenuItems();
        }
        return;
      }
      if ("offline.holyquran.abdulrahmansudais.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast_1613508193_334a25352d_Episode.this.getCurrentFileUri())))
        {
          // A cancelled download gets the CANCELLED label, hides the bar and refreshes the menus,
          // in that order.
          Podcast_1613508193_334a25352d_Episode.this.showCacheState(CacheItem.CacheStatus.CANCELLED);
          Podcast_1613508193_334a25352d_Episode.this.hideDownloadProgress();
          Podcast_1613508193_334a25352d_Episode.this.updateMenuItems();
        }
        return;
      }
      if ("offline.holyquran.abdulrahmansudais.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast_1613508193_334a25352d_Episode.this.getCurrentFileUri())))
        {
          String errorMessage = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0)) {
            Podcast_1613508193_334a25352d_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            Podcast_1613508193_334a25352d_Episode.this.showCacheState(CacheItem.CacheStatus.ERROR);
          }
          // On a downloader error the bar is hidden whichever message was shown.
          Podcast_1613508193_334a25352d_Episode.this.hideDownloadProgress();
          Podcast_1613508193_334a25352d_Episode.this.updateMenuItems();
        }
      }
    }
  }
  
  /**
   * Click handler shared by the pause button and, while playing, by the whole buttons container.
   * It has one instance, made in a field initializer.
   */
  final class PauseClickListener
    implements View.OnClickListener
  {
    private PauseClickListener() {}
    
    @Override
    public final void onClick(View view)
    {
      Podcast_1613508193_334a25352d_Episode.this.pausePlayback();
    }
  }
  
  final class PlayClickListener
    implements View.OnClickListener
  {
    private PlayClickListener() {}
    
    @Override
    public final void onClick(View view)
    {
      // Uses the player mode read from preferences in onStart. Until then it is the STREAM
      // default.
      Podcast_1613508193_334a25352d_Episode.this.startPlayback(Podcast_1613508193_334a25352d_Episode.this.playerMode);
      Podcast_1613508193_334a25352d_Episode.this.getActivityTitleForAnalytics();
    }
  }
  
  /**
   * Position of the parent podcast class in the activity_000_classes array, found in onCreate. It
   * stays -1 when the class is not listed.
   */
  int parentIndex = -1;
  /**
   * Index of the shown episode within playlist. It is -1 until showTrack accepts an item, and it
   * is saved under "Track" for recreation.
   */
  private int trackIndex = -1;
  /**
   * While false, onCreateOptionsMenu removes the share item.
   */
  private boolean shareEnabled = false;
  private Playlist playlist;
  /**
   * Foreground colour applied to the control icons and texts. applyToolbarColor replaces it.
   */
  private int currentColor = -536870913;
  /**
   * True only after onServiceConnected received a non-null service. onStop and
   * onServiceDisconnected clear it.
   */
  private boolean serviceBound;
  /**
   * Set when bindService is called. With serviceBound it keeps onStart from binding twice and
   * tells onStop that an unbind is due.
   */
  private boolean audioBindRequested;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  /**
   * Unlike the audio flag, it is set as soon as the connection reports in, even when the service
   * reference is null.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private TextView statusText;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private SeekBar seekBar;
  private int toolbarColor;
  /**
   * Blink phase of the current-time text. The blinker flips it on each tick.
   */
  private boolean timeTextVisible;
  /**
   * Menu item references stay null until onCreateOptionsMenu runs, so every method that updates
   * them checks for null.
   */
  private MenuItem goToCurrentItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private ProgressBar downloadProgressBar;
  /**
   * How a new, uncached episode is played. onStart replaces the default from PodcastPreferences.
   */
  private PlayerMode playerMode = PlayerMode.STREAM;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private LocalBroadcastManager broadcastManager;
  /**
   * Created with the activity on the main thread, so delayed tasks posted to it run on the UI
   * thread.
   */
  private final Handler handler = new Handler();
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Static, so it is shared by every instance. Context download entries and the options-menu
   * download items appear only when it is true.
   */
  private static boolean downloadEnabled;
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();
  /**
   * Connection to the playback service. It reconciles this screen's playlist with the one the
   * service holds.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // serviceReference may return null. The connection then counts as not bound, and serviceBound
      // stays false.
      Podcast_1613508193_334a25352d_Episode.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      if (Podcast_1613508193_334a25352d_Episode.this.audioService == null) {
        return;
      }
      Podcast_1613508193_334a25352d_Episode.this.serviceBound = true;
      Podcast_1613508193_334a25352d_Episode.this.updateSeekBar();
      if (Podcast_1613508193_334a25352d_Episode.this.playlist != null)
      {
        // Three cases follow. An empty service takes this playlist. An equal playlist is replaced
        // by the service's instance. A different playlist is handed over only when the service is
        // idle, so playback of another playlist is not cut off.
        Playlist servicePlaylist = Podcast_1613508193_334a25352d_Episode.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Podcast_1613508193_334a25352d_Episode.this.playlist.isSameAs(servicePlaylist))
          {
            // Taking the service's instance makes getCurrentIndex and playbackState follow what
            // the service is actually doing.
            Podcast_1613508193_334a25352d_Episode.this.playlist = servicePlaylist;
          }
          else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Paused))
          {
            // The service holds another playlist that is idle, so hand it this one
            Podcast_1613508193_334a25352d_Episode.this.audioService.setPlaylist(Podcast_1613508193_334a25352d_Episode.this.playlist);
            Podcast_1613508193_334a25352d_Episode.this.audioService.playerType = 2;
          }
        }
        else
        {
          Podcast_1613508193_334a25352d_Episode.this.audioService.setPlaylist(Podcast_1613508193_334a25352d_Episode.this.playlist);
          Podcast_1613508193_334a25352d_Episode.this.audioService.playerType = 2;
        }
        // The menu is rebuilt so the "go to current track" item matches the new playlist relation.
        Podcast_1613508193_334a25352d_Episode.this.supportInvalidateOptionsMenu();
        // If the service is paused on this very episode, the time text blinks, as
        // onPlaybackStateChanged would do for Paused.
        if ((Podcast_1613508193_334a25352d_Episode.this.audioService != null) && (Podcast_1613508193_334a25352d_Episode.this.playlist.getCurrentIndex() == Podcast_1613508193_334a25352d_Episode.this.trackIndex) && (Podcast_1613508193_334a25352d_Episode.this.audioService.state == AudioService.PlaybackState.Paused))
        {
          AudioItem item = Podcast_1613508193_334a25352d_Episode.this.playlist.getCurrentItem();
          if ((item != null) && (item.isSameAs(Podcast_1613508193_334a25352d_Episode.this.audioService.getCurrentItem()))) {
            Podcast_1613508193_334a25352d_Episode.this.startBlink();
          }
        }
        return;
      }
      // With no playlist of its own, the screen adopts the service's playlist, but only if this
      // screen's type (2) last filled it. The class name must also equal activityClassName or contain
      // classNameSuffix.
      Playlist servicePlaylist = Podcast_1613508193_334a25352d_Episode.this.audioService.getPlaylist();
      if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (Podcast_1613508193_334a25352d_Episode.this.audioService.playerType == 2))
      {
        String className = Podcast_1613508193_334a25352d_Episode.this.getClass().getName();
        if ((className.equals(servicePlaylist.activityClassName)) || (className.contains(servicePlaylist.classNameSuffix)))
        {
          Podcast_1613508193_334a25352d_Episode.this.playlist = servicePlaylist;
          Podcast_1613508193_334a25352d_Episode.this.showTrack(Podcast_1613508193_334a25352d_Episode.this.playlist.getCurrentIndex());
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Podcast_1613508193_334a25352d_Episode.this.serviceBound = false;
      Podcast_1613508193_334a25352d_Episode.this.audioService = null;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Connection to the cache service. Once connected it loads the cache files and shows this
      // episode's cached status and saved position.
      Podcast_1613508193_334a25352d_Episode.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      Podcast_1613508193_334a25352d_Episode.this.cacheBound = true;
      if (Podcast_1613508193_334a25352d_Episode.this.audioCacheService != null)
      {
        // These two file names are the ones the cache receiver accepts in LOADED and CANCELLED
        // broadcasts.
        Podcast_1613508193_334a25352d_Episode.this.audioCacheService.setCurrentFile("audio_cache.dat");
        Podcast_1613508193_334a25352d_Episode.this.audioCacheService.preloadFile("Podcast_1613508193_334a25352d_cache.dat");
        if (Podcast_1613508193_334a25352d_Episode.this.playlist != null)
        {
          AudioItem item = Podcast_1613508193_334a25352d_Episode.this.playlist.getItem(Podcast_1613508193_334a25352d_Episode.this.trackIndex);
          if (item != null)
          {
            // The cached status is shown first. The saved seek position follows unless live
            // playback owns the seek bar.
            Podcast_1613508193_334a25352d_Episode.this.updateCacheStatus(item.uri);
            // Only restore the saved position when the service is not already playing this track
            if ((Podcast_1613508193_334a25352d_Episode.this.audioService == null) || (!Podcast_1613508193_334a25352d_Episode.this.playlist.isSameAs(Podcast_1613508193_334a25352d_Episode.this.audioService.getPlaylist())) || (Podcast_1613508193_334a25352d_Episode.this.audioService.trackIndex != Podcast_1613508193_334a25352d_Episode.this.trackIndex)) {
              Podcast_1613508193_334a25352d_Episode.this.restoreSeekProgress(item.uri);
            }
          }
          // Menus are refreshed only when a playlist exists. With no playlist the download items
          // stay as they were.
          Podcast_1613508193_334a25352d_Episode.this.updateMenuItems();
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Podcast_1613508193_334a25352d_Episode.this.cacheBound = false;
      Podcast_1613508193_334a25352d_Episode.this.audioCacheService = null;
    }
  };
  /**
   * Shared by all instances and used only by isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Each time the IntervalTimer fires, the current-time text is shown or hidden from the flag, and
   * the flag is then flipped. timeTextVisible starts false, so the first tick hides the text and
   * the second shows it again.
   */
  private IntervalTimer blinker = new IntervalTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Podcast_1613508193_334a25352d_Episode.this.currentTimeText != null)
      {
        if (Podcast_1613508193_334a25352d_Episode.this.timeTextVisible) {
          Podcast_1613508193_334a25352d_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
        } else {
          Podcast_1613508193_334a25352d_Episode.this.currentTimeText.setVisibility(View.INVISIBLE);
        }
        Podcast_1613508193_334a25352d_Episode.this.timeTextVisible = !Podcast_1613508193_334a25352d_Episode.this.timeTextVisible;
      }
    }
  });
  /**
   * Polls the service for the position once per second. It reposts itself only while playing, so a
   * pause or stop ends the chain, and updateSeekBar starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Podcast_1613508193_334a25352d_Episode.this.seekBar != null) && (Podcast_1613508193_334a25352d_Episode.this.audioService != null) && ((Podcast_1613508193_334a25352d_Episode.this.audioService.isPlaying()) || (Podcast_1613508193_334a25352d_Episode.this.audioService.isPaused())))
      {
        // The seek bar is moved only when the service is on this playlist at the shown track.
        // Otherwise the loop keeps running without touching the bar.
        if ((Podcast_1613508193_334a25352d_Episode.this.playlist != null) && (Podcast_1613508193_334a25352d_Episode.this.playlist.isSameAs(Podcast_1613508193_334a25352d_Episode.this.audioService.getPlaylist())) && (Podcast_1613508193_334a25352d_Episode.this.audioService.trackIndex == Podcast_1613508193_334a25352d_Episode.this.trackIndex))
        {
          int position = Podcast_1613508193_334a25352d_Episode.this.audioService.getPosition();
          // A position of 0 or less is shown as 0:00 with the bar at its start.
          if (position > 0)
          {
            Podcast_1613508193_334a25352d_Episode.this.seekBar.setProgress(position);
            Podcast_1613508193_334a25352d_Episode.this.setCurrentTime(TimeFormatter.formatMillis(position));
          }
          else
          {
            Podcast_1613508193_334a25352d_Episode.this.seekBar.setProgress(0);
            Podcast_1613508193_334a25352d_Episode.this.setCurrentTime("0:00");
          }
        }
        if (Podcast_1613508193_334a25352d_Episode.this.audioService.isPlaying()) {
          Podcast_1613508193_334a25352d_Episode.this.seekBar.postDelayed(Podcast_1613508193_334a25352d_Episode.this.progressUpdater, 1000L);
        }
      }
    }
  };
  
  private SeekBar getSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    return this.seekBar;
  }
  
  /**
   * Returns the cache service's status for the URI unless it is NONE or the service is unbound, in
   * which case the caller's fallback is used. Example: a streamed episode with no cache entry
   * gives PLAYING, and a downloaded one keeps DOWNLOADED.
   */
  private CacheItem.CacheStatus resolveCacheState(String fromUri, CacheItem.CacheStatus fallback)
  {
    CacheItem.CacheStatus status;
    if (this.audioCacheService != null) {
      status = this.audioCacheService.getStatus(fromUri);
    } else {
      status = CacheItem.CacheStatus.NONE;
    }
    if (status != CacheItem.CacheStatus.NONE) {
      return status;
    }
    return fallback;
  }
  
  private void applyToolbarColor(int color)
  {
    // -1 asks for the theme's toolbar text colour. If that theme attribute is missing, currentColor
    // keeps its previous value. Opaque white is also -1 as an int, so it cannot be passed directly
    // and falls back to the theme.
    if (color == -1)
    {
      int themeId = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ScreenUtils.getContrastColor(ScreenUtils.getThemeColor(this, themeId));
        this.currentColor = color;
      }
    }
    else
    {
      this.currentColor = color;
    }
    // SRC_IN paints every visible pixel of the icon in currentColor and keeps the icon's alpha
    // shape.
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(this.currentColor);
    }
    TextView statusView = (TextView)findViewById(R.id.status_text);
    if (statusView != null) {
      statusView.setTextColor(this.currentColor);
    }
    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(this.currentColor);
    }
    TextView trackView = (TextView)findViewById(R.id.track_text);
    if (trackView != null) {
      trackView.setTextColor(this.currentColor);
    }
    TextView dateView = (TextView)findViewById(R.id.date_text);
    if (dateView != null) {
      dateView.setTextColor(this.currentColor);
    }
  }
  
  /**
   * startService always delivers the PLAY intent. Binding happens only once per connection. If
   * already bound, no new onServiceConnected will come, so the seek bar is refreshed here instead.
   */
  private void startAndBindAudio(Intent intent)
  {
    startService(intent);
    if (!this.serviceBound)
    {
      this.audioBindRequested = true;
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      return;
    }
    updateSeekBar();
  }
  
  /**
   * A context menu item is added only when no item with that id exists yet, so one id never
   * appears twice.
   */
  private static void addMenuItem(ContextMenu menu, int itemId, int titleRes)
  {
    if (menu.findItem(itemId) == null) {
      menu.add(0, itemId, 0, titleRes);
    }
  }
  
  /**
   * STOPPED and READY clear the status line. Every other status shows its label from getLabel.
   */
  private void showCacheState(CacheItem.CacheStatus status)
  {
    if (this.statusText == null) {
      this.statusText = ((TextView)findViewById(R.id.status_text));
    }
    if (this.statusText != null)
    {
      if ((status != CacheItem.CacheStatus.STOPPED) && (status != CacheItem.CacheStatus.READY)) {
        this.statusText.setText(status.getLabel(this));
      } else {
        this.statusText.setText("");
      }
    }
  }
  
  /**
   * Maps a broadcast playback state onto buttons, blink, seek bar and status label.
   * syncPlaybackState does the same from the service's own state, so changes here belong there
   * too.
   */
  private void onPlaybackStateChanged(AudioService.PlaybackState state)
  {
    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
    CacheItem.CacheStatus status;
    if (state == AudioService.PlaybackState.Playing)
    {
      updateSeekBar();
      stopBlink();
      status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
    }
    else if (state == AudioService.PlaybackState.Paused)
    {
      startBlink();
      status = CacheItem.CacheStatus.PAUSED;
    }
    else
    {
      // Preparing returns before showCacheState, so the buffering message it may set stays
      // visible. Any state not named here changes only the buttons.
      if (state != AudioService.PlaybackState.Stopped)
      {
        if (state == AudioService.PlaybackState.Preparing)
        {
          stopBlink();
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // Buffering is shown only for a downloadable item that is not cached yet, or when the
            // cache service is unbound and that cannot be checked.
            if ((item != null) && (item.isDownloadable()) && ((this.audioCacheService == null) || (!this.audioCacheService.isCached(item.uri)))) {
              setStatusMessage(getString(R.string.buffering));
            }
          }
        }
        return;
      }
      resetProgress();
      stopBlink();
      status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
    }
    showCacheState(status);
  }
  
  /**
   * Order matters. Local and placeholder items play at once. Invalid and non-downloadable items do
   * nothing. Cached items play from the cache. STREAM mode streams. Any other mode requests a
   * download that starts playback when done.
   */
  private void startPlayback(PlayerMode mode)
  {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(this.trackIndex))) {
      return;
    }
    // The service takes this playlist and player type 2 before the item is even checked, making
    // this screen's playlist the active one.
    if (this.audioService != null)
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setActive(true);
    }
    AudioItem item = this.playlist.getItem(this.trackIndex);
    if (item == null) {
      return;
    }
    if ((item.isLocal()) || (item.isPlaceholder()))
    {
      // Each PLAY intent carries the track index, player type 2, and a start position taken from
      // the seek bar. The same position is saved in the cache for this URI.
      Intent intent = new Intent("offline.holyquran.abdulrahmansudais.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      intent.putExtra("offline.holyquran.abdulrahmansudais.extra.TRACK_INDEX", this.trackIndex);
      intent.putExtra("offline.holyquran.abdulrahmansudais.extra.PLAYER_TYPE", 2);
      int seekPosition = getSeekPosition();
      intent.putExtra("offline.holyquran.abdulrahmansudais.extra.SEEK_TO", seekPosition);
      if (this.audioCacheService != null) {
        this.audioCacheService.setProgress(item.uri, seekPosition);
      }
      showCacheState(CacheItem.CacheStatus.PLAYING);
      startAndBindAudio(intent);
      return;
    }
    // Everything past here needs a downloadable, valid item and a bound cache service.
    if ((item.isInvalid()) || (!item.isDownloadable())) {
      return;
    }
    if (this.audioCacheService == null)
    {
      Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
      return;
    }
    if (this.audioCacheService.isCached(item.uri))
    {
      Intent intent = new Intent("offline.holyquran.abdulrahmansudais.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      intent.putExtra("offline.holyquran.abdulrahmansudais.extra.TRACK_INDEX", this.trackIndex);
      intent.putExtra("offline.holyquran.abdulrahmansudais.extra.PLAYER_TYPE", 2);
      int seekPosition = getSeekPosition();
      intent.putExtra("offline.holyquran.abdulrahmansudais.extra.SEEK_TO", seekPosition);
      this.audioCacheService.setProgress(item.uri, seekPosition);
      // Cached file: the label is STREAMING if the service is already streaming this same file,
      // otherwise PLAYING.
      showCacheState((this.audioService != null) && (isCurrentFile(this.audioService.getCurrentItem().uri)) && (this.audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
      startAndBindAudio(intent);
      return;
    }
    if (mode == PlayerMode.STREAM)
    {
      Intent intent = new Intent("offline.holyquran.abdulrahmansudais.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      intent.putExtra("offline.holyquran.abdulrahmansudais.extra.TRACK_INDEX", this.trackIndex);
      intent.putExtra("offline.holyquran.abdulrahmansudais.extra.PLAYER_TYPE", 2);
      int seekPosition = getSeekPosition();
      intent.putExtra("offline.holyquran.abdulrahmansudais.extra.SEEK_TO", seekPosition);
      this.audioCacheService.setProgress(item.uri, seekPosition);
      // Stream mode: the label is PLAYING if the service already plays this file locally,
      // otherwise STREAMING.
      showCacheState((this.audioService != null) && (isCurrentFile(this.audioService.getCurrentItem().uri)) && (this.audioService.isLocalPlayback()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
      startAndBindAudio(intent);
      return;
    }
    // Any other mode downloads first. The pending intent built with createPendingPlayIntent starts
    // playback once the download finishes. A fresh request code from RequestCodeGenerator keeps
    // separate pending intents apart.
    if (canDownload(item.uri))
    {
      String fromUri = item.uri;
      if ((fromUri != null) && (fromUri.length() > 0))
      {
        if (StorageUtils.isWritable())
        {
          this.audioCacheService.setProgress(item.uri, getSeekPosition());
          // The seek position is saved before the download starts, so the autoplay later resumes
          // from it. A false return from downloadFile is reported with a toast.
          if (!this.audioCacheService.downloadFile(fromUri, false, true, Podcast_1613508193_334a25352d.createPendingPlayIntent(this, this.playlist, this.trackIndex, item.title, RequestCodeGenerator.next()))) {
            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
          }
          return;
        }
        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
      }
    }
  }
  
  private void updatePlayPauseButtons(boolean playing)
  {
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.buttonsView == null) {
      this.buttonsView = findViewById(R.id.buttons);
    }
    if (this.buttonsView != null) {
      // The container's click handler follows the state: while playing, a tap pauses, otherwise it
      // plays.
      this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
    }
    if (this.playButton != null) {
      // Exactly one of play and pause is shown.
      this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
    }
  }
  
  /**
   * False when the cache service is unbound, or when the episode is already queued, downloading,
   * downloaded or playing.
   */
  private boolean canDownload(String fromUri)
  {
    if (this.audioCacheService == null) {
      return false;
    }
    CacheItem.CacheStatus status = this.audioCacheService.getStatus(fromUri);
    return (status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);
  }
  
  /**
   * Draws the episode at index and makes it current. trackIndex changes only after the item
   * exists, so a bad index leaves the previous episode on screen.
   */
  private void showTrack(int index)
  {
    if (this.playlist == null) {
      return;
    }
    AudioItem item = this.playlist.getItem(index);
    if (item == null) {
      return;
    }
    this.trackIndex = index;
    String title = item.title;
    String description = item.description;
    String dateText = "";
    if ((item.pubDate != null) && (item.pubDate.length() > 0))
    {
      // A parsable publish date becomes a relative span rounded to minutes. An unparsable one is
      // shown as its raw text.
      Date pubDate = DateParser.parse(item.pubDate);
      Date now = new Date();
      if (pubDate != null) {
        dateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      } else {
        dateText = item.pubDate;
      }
    }
    TextView titleView = (TextView)findViewById(R.id.title_text);
    if (titleView != null) {
      titleView.setText(title);
    }
    TextView trackView = (TextView)findViewById(R.id.track_text);
    if ((this.trackIndex != -1) && (this.playlist != null))
    {
      // The label is 1-based: trackIndex 0 in a 12-item playlist is formatted with 1 and 12.
      String trackText = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
      if (trackView != null)
      {
        trackView.setText(trackText);
        trackView.setVisibility(View.VISIBLE);
      }
    }
    else if (trackView != null)
    {
      trackView.setVisibility(View.GONE);
    }
    TextView dateView = (TextView)findViewById(R.id.date_text);
    if ((dateText != null) && (dateText.length() > 0))
    {
      if (dateView != null)
      {
        dateView.setText(dateText);
        dateView.setVisibility(View.VISIBLE);
      }
    }
    else if (dateView != null)
    {
      dateView.setVisibility(View.GONE);
    }
    TextView descriptionView = (TextView)findViewById(R.id.description_text);
    if (descriptionView != null) {
      // A null description shows the no_description text. An empty string is shown as it is.
      descriptionView.setText(description == null ? getString(R.string.no_description) : description);
    }
    TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
    View artistLine = findViewById(R.id.artist_line);
    TextView artistText = (TextView)findViewById(R.id.artist_text);
    if ("".length() > 0)
    {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.VISIBLE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.VISIBLE);
      }
      if (artistText != null)
      {
        artistText.setText("");
        artistText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.GONE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.GONE);
      }
      if (artistText != null) {
        artistText.setVisibility(View.GONE);
      }
    }
    // Order matters: cached status label, progress bar hidden unless downloading, saved seek
    // position, duration, menus, and syncPlaybackState last so live playback state overrides the
    // cached label.
    updateCacheStatus(item.uri);
    if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
      hideDownloadProgress();
    }
    restoreSeekProgress(item.uri);
    // Duration comes in seconds and the seek bar works in milliseconds. Example: 90 seconds sets
    // the maximum to 90000. Without a duration the previous maximum stays.
    if (item.durationSeconds > 0)
    {
      setTotalTime(TimeFormatter.formatSeconds(item.durationSeconds));
      if (getSeekBar() != null) {
        this.seekBar.setMax(item.durationSeconds * 1000);
      }
    }
    updateGotoItem();
    updateMenuItems();
    syncPlaybackState();
    getActivityTitleForAnalytics();
    new StringBuilder("Podcast (").append(ActivityRouter.getActivityName(this, this.parentIndex)).append(")");
  }
  
  /**
   * True when the service holds this playlist, whatever its track or playback state.
   */
  private boolean isPlaylistPlaying()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  private boolean isDownloading(String fromUri)
  {
    if (this.audioCacheService == null) {
      return false;
    }
    return this.audioCacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING;
  }
  
  /**
   * True when the playlist's own current index is the episode shown. The service is not consulted.
   */
  private boolean isCurrentTrack()
  {
    return (this.playlist != null) && (this.playlist.getCurrentIndex() == this.trackIndex);
  }
  
  private boolean isQueuedOrDownloading(String fromUri)
  {
    if (this.audioCacheService == null) {
      return false;
    }
    CacheItem.CacheStatus status = this.audioCacheService.getStatus(fromUri);
    return (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
  }
  
  /**
   * True when the service is on this playlist at the shown track. It says nothing about whether it
   * is playing.
   */
  private boolean isPlayingCurrentTrack()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.audioService.trackIndex == this.trackIndex);
  }
  
  private boolean isCurrentFile(String fromUri)
  {
    return (fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUri()));
  }
  
  /**
   * Returns NONE while the cache service is unbound.
   */
  private CacheItem.CacheStatus getCacheState(String fromUri)
  {
    if (this.audioCacheService != null) {
      return this.audioCacheService.getStatus(fromUri);
    }
    return CacheItem.CacheStatus.NONE;
  }
  
  /**
   * Pauses only when the service is on this episode. The cache records PAUSED before the PAUSE
   * intent is sent.
   */
  private void pausePlayback()
  {
    if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.audioService.trackIndex == this.trackIndex))
    {
      if (this.audioCacheService != null) {
        this.audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
      }
      startService(new Intent("offline.holyquran.abdulrahmansudais.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
    }
  }
  
  /**
   * Milliseconds from the seek bar, or 0 when the bar cannot be found.
   */
  private int getSeekPosition()
  {
    if (getSeekBar() != null) {
      return this.seekBar.getProgress();
    }
    return 0;
  }
  
  private void setStatusMessage(String message)
  {
    if (this.statusText == null) {
      this.statusText = ((TextView)findViewById(R.id.status_text));
    }
    if (this.statusText != null) {
      this.statusText.setText(message);
    }
  }
  
  /**
   * URI of the shown item, or "" when there is no playlist or no item at trackIndex.
   */
  private String getCurrentFileUri()
  {
    if (this.playlist != null)
    {
      AudioItem item = this.playlist.getItem(this.trackIndex);
      if (item != null) {
        return item.uri;
      }
    }
    return "";
  }
  
  private void updateCacheStatus(String fromUri)
  {
    if (this.audioCacheService != null) {
      showCacheState(this.audioCacheService.getStatus(fromUri));
    }
  }
  
  private void hideDownloadProgress()
  {
    if (this.downloadProgressBar == null) {
      this.downloadProgressBar = ((ProgressBar)findViewById(R.id.download_progress));
    }
    if (this.downloadProgressBar != null) {
      this.downloadProgressBar.setVisibility(View.GONE);
    }
  }
  
  /**
   * Only a saved position above 0 is applied. Otherwise the seek bar and time text are left as
   * they were.
   */
  private void restoreSeekProgress(String fromUri)
  {
    if (this.audioCacheService != null)
    {
      int position = this.audioCacheService.getProgress(fromUri);
      if ((position > 0) && (getSeekBar() != null))
      {
        this.seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.formatMillis(position));
      }
    }
  }
  
  /**
   * The item shows when the service is on this playlist and its current track is another episode.
   * The menu is invalidated only when visibility actually changes.
   */
  private void updateGotoItem()
  {
    if (this.goToCurrentItem != null)
    {
      boolean visible = this.goToCurrentItem.isVisible();
      boolean show = (this.audioService != null) && (this.trackIndex != -1) && (isPlaylistPlaying()) && (!isCurrentTrack());
      if (visible != show)
      {
        this.goToCurrentItem.setVisible(show);
        supportInvalidateOptionsMenu();
      }
    }
  }
  
  private void setTotalTime(String time)
  {
    if (this.totalTimeText == null) {
      this.totalTimeText = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeText != null) {
      this.totalTimeText.setText(time);
    }
  }
  
  /**
   * Sets download, cancel and delete visibility from the cache state and invalidates the options
   * menu only if one of them changed.
   */
  private void updateMenuItems()
  {
    boolean showDelete = false;
    boolean changed = true;
    if ((this.audioCacheService != null) && (this.playlist != null))
    {
      String fromUri = getCurrentFileUri();
      AudioItem item = this.playlist.getItem(this.trackIndex);
      // An episode already in the cache is not downloadable, which hides both the download and
      // cancel items.
      boolean downloadable = (item != null) && (item.isDownloadable()) && (!this.audioCacheService.isCached(fromUri));
      boolean menuChanged;
      if (this.downloadItem != null)
      {
        boolean visible = this.downloadItem.isVisible();
        boolean show = (downloadable) && (canDownload(fromUri));
        if (visible != show)
        {
          this.downloadItem.setVisible(show);
          menuChanged = true;
        }
        else
        {
          menuChanged = false;
        }
      }
      else
      {
        menuChanged = false;
      }
      if (this.cancelDownloadItem != null)
      {
        boolean visible = this.cancelDownloadItem.isVisible();
        // Here only the DOWNLOADING status shows the cancel item.
        boolean show = (downloadable) && (isDownloading(fromUri));
        if (visible != show)
        {
          this.cancelDownloadItem.setVisible(show);
          menuChanged = true;
        }
      }
      if (this.deleteItem != null)
      {
        boolean visible = this.deleteItem.isVisible();
        if (this.audioCacheService.isCached(getCurrentFileUri())) {
          showDelete = true;
        }
        if (visible != showDelete) {
          this.deleteItem.setVisible(showDelete);
        } else {
          // Example: the download item toggled and delete stayed the same, so changed takes
          // menuChanged, which is true, and the menu is invalidated.
          changed = menuChanged;
        }
      }
      else
      {
        changed = menuChanged;
      }
    }
    else
    {
      // Without a cache service or playlist, any visible download, cancel or delete item is
      // hidden.
      boolean menuChanged;
      if ((this.downloadItem != null) && (this.downloadItem.isVisible()))
      {
        this.downloadItem.setVisible(false);
        menuChanged = true;
      }
      else
      {
        menuChanged = false;
      }
      if ((this.cancelDownloadItem != null) && (this.cancelDownloadItem.isVisible()))
      {
        this.cancelDownloadItem.setVisible(false);
        menuChanged = true;
      }
      if ((this.deleteItem == null) || (!this.deleteItem.isVisible())) {
        changed = menuChanged;
      } else {
        this.deleteItem.setVisible(showDelete);
      }
    }
    if (changed) {
      supportInvalidateOptionsMenu();
    }
  }
  
  private void setCurrentTime(String time)
  {
    if (this.currentTimeText == null) {
      this.currentTimeText = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeText != null) {
      this.currentTimeText.setText(time);
    }
  }
  
  /**
   * Reads the state from the bound service rather than from a broadcast. showTrack uses it so a
   * freshly drawn episode matches current playback.
   */
  private void syncPlaybackState()
  {
    if (this.audioService == null) {
      return;
    }
    updatePlayPauseButtons(this.audioService.isPlaying());
    AudioService.PlaybackState state = this.audioService.getState();
    CacheItem.CacheStatus status;
    if (state == AudioService.PlaybackState.Playing)
    {
      updateSeekBar();
      stopBlink();
      status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
    }
    else if (state == AudioService.PlaybackState.Paused)
    {
      startBlink();
      status = CacheItem.CacheStatus.PAUSED;
    }
    else
    {
      if (state != AudioService.PlaybackState.Stopped)
      {
        if (state == AudioService.PlaybackState.Preparing)
        {
          stopBlink();
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if ((item != null) && (item.isDownloadable()) && ((this.audioCacheService == null) || (!this.audioCacheService.isCached(item.uri)))) {
              setStatusMessage(getString(R.string.buffering));
            }
          }
        }
        return;
      }
      resetProgress();
      stopBlink();
      status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
    }
    showCacheState(status);
  }
  
  /**
   * Puts the bar at 0 and the time text at 0:00, looking the bar up first if onStop cleared it.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  /**
   * The seek bar is always looked up again here, because onStop drops the cached view.
   */
  private void updateSeekBar()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if ((this.seekBar == null) || (this.audioService == null)) {
      return;
    }
    boolean isCurrent = (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.audioService.trackIndex == this.trackIndex);
    // While the service has this episode prepared, the bar takes the service's duration and
    // position, and the once-per-second updater starts if it is playing.
    if ((this.audioService.isPrepared()) && (isCurrent))
    {
      this.seekBar.setMax(this.audioService.getDuration());
      int position = this.audioService.getPosition();
      String time;
      if (position > 0)
      {
        this.seekBar.setProgress(position);
        time = TimeFormatter.formatMillis(position);
      }
      else
      {
        this.seekBar.setProgress(0);
        time = "0:00";
      }
      setCurrentTime(time);
      int duration = this.audioService.getDuration();
      setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
      if (this.audioService.isPlaying()) {
        this.seekBar.postDelayed(this.progressUpdater, 1000L);
      }
    }
    else
    {
      AudioItem item;
      if (this.playlist != null) {
        item = this.playlist.getItem(this.trackIndex);
      } else {
        item = null;
      }
      // Otherwise the saved progress from the cache fills the bar. Without cache or item the bar
      // goes to 0 and the time text is left unchanged.
      if ((this.audioCacheService != null) && (item != null))
      {
        int position = this.audioCacheService.getProgress(item.uri);
        String time;
        if (position > 0)
        {
          this.seekBar.setProgress(position);
          time = TimeFormatter.formatMillis(position);
        }
        else
        {
          this.seekBar.setProgress(0);
          time = "0:00";
        }
        setCurrentTime(time);
      }
      else
      {
        this.seekBar.setProgress(0);
      }
    }
    // A new listener replaces the previous one on every call.
    this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
      {
        // Only user drags act here, so the setProgress calls made by the updater and receivers
        // never seek the service.
        if ((fromUser) && (Podcast_1613508193_334a25352d_Episode.this.audioService != null))
        {
          // Seeking reaches the service only when it is on this episode. Otherwise the position is
          // just saved, and the next PLAY starts from it through getSeekPosition.
          if ((Podcast_1613508193_334a25352d_Episode.this.playlist != null) && (Podcast_1613508193_334a25352d_Episode.this.playlist.isSameAs(Podcast_1613508193_334a25352d_Episode.this.audioService.getPlaylist())) && (Podcast_1613508193_334a25352d_Episode.this.audioService.trackIndex == Podcast_1613508193_334a25352d_Episode.this.trackIndex)) {
            Podcast_1613508193_334a25352d_Episode.this.audioService.seekTo(progress);
          }
          Podcast_1613508193_334a25352d_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));
          if (Podcast_1613508193_334a25352d_Episode.this.audioCacheService != null) {
            Podcast_1613508193_334a25352d_Episode.this.audioCacheService.setProgress(Podcast_1613508193_334a25352d_Episode.this.getCurrentFileUri(), progress);
          }
        }
      }
      
      @Override
      public final void onStartTrackingTouch(SeekBar bar) {}
      
      @Override
      public final void onStopTrackingTouch(SeekBar bar) {}
    });
    // The pause button shows only when the service is playing this very episode.
    updatePlayPauseButtons((this.audioService.isPlaying()) && (isCurrent));
  }
  
  private void startBlink()
  {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }
  
  private void stopBlink()
  {
    // Stopping also forces the time text visible, so a blink never leaves it hidden. Nothing
    // happens until the text view has been looked up.
    if ((this.blinker != null) && (this.currentTimeText != null))
    {
      this.blinker.stop();
      this.currentTimeText.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    // Analytics and toolbar hooks for the base activity. They return fixed values for this episode
    // screen.
    return getString(R.string.Podcast_1613508193_334a25352d_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    // Class names of possible parent screens. onCreate searches the same array for parentIndex.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  public void onBackPressed()
  {
    finish();
    super.onBackPressed();
  }
  
  /**
   * Handles the long-press menu built in onCreateContextMenu. Cases that break fall through to the
   * analytics call and return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    Intent intent;
    // Item ids 11-19 are the ones added in onCreateContextMenu
    switch (menuItem.getItemId())
    {
    case 11: 
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(this.trackIndex);
        if (item != null)
        {
          int requestCode = RequestCodeGenerator.next();
          // Download and play: the pending intent starts playback when the download ends. Without
          // a bound cache service the same request goes to AudioCacheService as a DOWNLOAD intent
          // with AUTOPLAY extras.
          PendingIntent autoplayIntent = Podcast_1613508193_334a25352d.createPendingPlayIntent(this, this.playlist, this.trackIndex, item.title, requestCode);
          if (this.audioCacheService != null)
          {
            this.audioCacheService.downloadFile(getCurrentFileUri(), false, true, autoplayIntent);
            break;
          }
          Intent downloadIntent = new Intent("offline.holyquran.abdulrahmansudais.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI", getCurrentFileUri());
          downloadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.AUTOPLAY", true);
          downloadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.AUTOPLAY_INTENT", autoplayIntent);
          startService(downloadIntent);
          break;
        }
      }
      return true;
    case 12: 
      if (this.audioCacheService != null)
      {
        // Download only, with no autoplay: through the bound service or a DOWNLOAD intent with
        // AUTOPLAY false.
        this.audioCacheService.requestDownload(getCurrentFileUri(), false);
        return true;
      }
      intent = new Intent("offline.holyquran.abdulrahmansudais.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
      intent.putExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI", getCurrentFileUri());
      intent.putExtra("offline.holyquran.abdulrahmansudais.extra.AUTOPLAY", false);
      startService(intent);
      return true;
    case 13: 
      if (this.audioCacheService != null) {
        this.audioCacheService.cancelDownload(getCurrentFileUri());
      }
      return true;
    case 14: 
      // Stream always streams, whatever the preference. Play uses the stored player mode.
      startPlayback(PlayerMode.STREAM);
      break;
    case 15: 
      startPlayback(this.playerMode);
      break;
    case 16: 
      if (isPlayingCurrentTrack()) {
        pausePlayback();
      }
      return true;
    case 17: 
      if (isPlaylistPlaying())
      {
        intent = new Intent("offline.holyquran.abdulrahmansudais.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(intent);
        return true;
      }
      return true;
    case 18: 
      if (isPlaylistPlaying())
      {
        // Rewind resets the service's playback and the saved progress of the playlist's current
        // item, which may differ from the episode shown. The seek bar resets only when the shown
        // episode is the one playing.
        this.audioService.seekTo(0);
        if ((this.audioCacheService != null) && (this.playlist != null))
        {
          AudioItem item = this.playlist.getCurrentItem();
          if (item != null) {
            this.audioCacheService.setProgress(item.uri, 0);
          }
        }
        if ((getSeekBar() != null) && (isPlayingCurrentTrack()))
        {
          this.seekBar.setProgress(0);
          setCurrentTime("0:00");
          return true;
        }
      }
      return true;
    case 19: 
      if (this.audioCacheService != null)
      {
        this.audioCacheService.deleteCachedFile(getCurrentFileUri());
        return true;
      }
      intent = new Intent("offline.holyquran.abdulrahmansudais.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
      intent.putExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI", getCurrentFileUri());
      startService(intent);
      return true;
    default: 
      return super.onContextItemSelected(menuItem);
    }
    getActivityTitleForAnalytics();
    return true;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The base onCreate runs first. The controls stub is then inflated before any control view is
    // looked up.
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast_1613508193_334a25352d_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      // View.NO_ID lets the inflated layout keep its own root id.
      stub.setLayoutResource(R.layout.episode_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      this.playButton.setOnClickListener(this.playClickListener);
      // Registering the play and pause buttons and their container gives a long press the audio
      // context menu.
      registerForContextMenu(this.playButton);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      this.pauseButton.setOnClickListener(this.pauseClickListener);
      registerForContextMenu(this.pauseButton);
    }
    if (this.buttonsView == null) {
      this.buttonsView = findViewById(R.id.buttons);
    }
    if (this.buttonsView != null) {
      registerForContextMenu(this.buttonsView);
    }
    // Builds the full class name by prefixing the package name and a dot to each array entry.
    // Example: entries A and Podcast_1613508193_334a25352d give position 1.
    if (this.parentIndex == -1)
    {
      // Find the position of the parent podcast activity in the parent class list
      int[] classArrays = { R.array.activity_000_classes };
      int arrayIndex = 0;
      outer:
      while (true)
      {
        int position;
        // The bound 0 matches the single array in classArrays. Adding another array means raising
        // this bound as well.
        if (arrayIndex <= 0)
        {
          String[] classNames = getResources().getStringArray(classArrays[arrayIndex]);
          String prefix = getPackageName() + ".";
          int length = classNames.length;
          position = 0;
          while (true)
          {
            if (position >= length)
            {
              arrayIndex++;
              continue outer;
            }
            if ("offline.holyquran.abdulrahmansudais.Podcast_1613508193_334a25352d".equals(prefix + classNames[position])) {
              break;
            }
            position++;
          }
        }
        else
        {
          position = -1;
        }
        this.parentIndex = position;
        break;
      }
    }
    if (savedInstanceState != null)
    {
      // Reads the index written by onSaveInstanceState.
      this.trackIndex = savedInstanceState.getInt("Track");
      if ((this.playlist != null) && (this.trackIndex != -1)) {
        showTrack(this.trackIndex);
      }
    }
    if ((this.playlist != null) && (this.trackIndex == -1))
    {
      Intent intent = getIntent();
      if (intent != null)
      {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        this.playlist = Podcast_1613508193_334a25352d_PlaylistManager.getCurrentPlaylist();
        showTrack(index);
      }
    }
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // The hardware volume keys adjust playback volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    applyToolbarColor(-1);
  }
  
  /**
   * Built anew on each long press, so entries follow the current cache and playback state.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu == null) {
      return;
    }
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if ((this.audioCacheService != null) && (this.playlist != null))
    {
      AudioItem item = this.playlist.getItem(this.trackIndex);
      // An uncached downloadable episode gets download, cancel and stream choices. Otherwise only
      // play, pause and stop choices are offered.
      if ((item != null) && (item.isDownloadable()) && (!this.audioCacheService.isCached(getCurrentFileUri())))
      {
        if ((downloadEnabled) && (canDownload(getCurrentFileUri())))
        {
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentFileUri())) {
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        }
        String fromUri = getCurrentFileUri();
        CacheItem.CacheStatus status;
        boolean canStream;
        // Stream is offered only when the cached status is none of streaming, downloading,
        // downloaded, playing or paused. The status is read once, inside the condition.
        if ((this.audioCacheService != null) && ((status = this.audioCacheService.getStatus(fromUri)) != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING) && (status != CacheItem.CacheStatus.PAUSED)) {
          canStream = true;
        } else {
          canStream = false;
        }
        if (canStream) {
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }
        if ((isPlayingCurrentTrack()) && (this.audioService.isPlaying())) {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if ((isPlayingCurrentTrack()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))) {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      }
      else if (this.audioService == null)
      {
        // With the service unbound, isPlayingCurrentTrack is false, so Play is always added.
        if ((!isPlayingCurrentTrack()) || (!this.audioService.isPlaying())) {
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
      }
      else
      {
        if ((!isPlayingCurrentTrack()) || (!this.audioService.isPlaying())) {
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
        if ((isPlayingCurrentTrack()) && (this.audioService.isPlaying())) {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if ((isPlayingCurrentTrack()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))) {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      }
      // Rewind appears only when the seek bar has been looked up and sits past 0.
      if ((this.seekBar != null) && (this.seekBar.getProgress() > 0)) {
        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      }
      // Delete appears whenever the file is cached, in either branch above.
      if (this.audioCacheService.isCached(getCurrentFileUri())) {
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
    // These references let updateMenuItems and updateGotoItem change visibility outside the menu
    // callbacks.
    this.goToCurrentItem = menu.findItem(R.id.goto_current_track);
    this.downloadItem = menu.findItem(R.id.download);
    this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
    this.deleteItem = menu.findItem(R.id.delete);
    if (this.shareEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        // Keeps share in the toolbar instead of the overflow.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }
  
  /**
   * A new TRACK_INDEX reuses this screen. setIntent makes later getIntent calls see the new
   * extras, and a null playlist from the manager keeps the old one.
   */
  @Override
  public void onNewIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    setIntent(intent);
    Playlist currentPlaylist = Podcast_1613508193_334a25352d_PlaylistManager.getCurrentPlaylist();
    if (currentPlaylist != null) {
      this.playlist = currentPlaylist;
    }
    int index = intent.getIntExtra("TRACK_INDEX", -1);
    if (index != -1) {
      showTrack(index);
    }
  }
  
  /**
   * Only preferences and share reach startActivity after the switch. Every other handled item
   * returns directly.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    Intent intent;
    switch (menuItem.getItemId())
    {
    case R.id.cancel_download: 
      if (this.audioCacheService != null) {
        this.audioCacheService.cancelDownload(getCurrentFileUri());
      }
      return true;
    case R.id.delete: 
      if (this.audioCacheService != null)
      {
        this.audioCacheService.deleteCachedFile(getCurrentFileUri());
      }
      else
      {
        Intent deleteIntent = new Intent("offline.holyquran.abdulrahmansudais.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        deleteIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI", getCurrentFileUri());
        startService(deleteIntent);
      }
      return true;
    case R.id.download: 
      if (this.audioCacheService != null)
      {
        this.audioCacheService.requestDownload(getCurrentFileUri(), false);
      }
      else
      {
        Intent downloadIntent = new Intent("offline.holyquran.abdulrahmansudais.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        downloadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.FROM_URI", getCurrentFileUri());
        downloadIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.AUTOPLAY", false);
        startService(downloadIntent);
      }
      return true;
    case R.id.goto_current_track: 
      {
        int messageRes;
        if (this.playlist != null)
        {
          int currentIndex = this.playlist.getCurrentIndex();
          if (currentIndex != -1)
          {
            // Jumps to the playlist's current track. A toast explains when there is no current
            // track or no playlist.
            showTrack(currentIndex);
            return true;
          }
          messageRes = R.string.no_current_track;
        }
        else
        {
          messageRes = R.string.error_no_playlist;
        }
        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
        return true;
      }
    case R.id.preferences: 
      intent = new Intent(this, PodcastPreferences.class);
      break;
    case R.id.rewind: 
      if (isPlaylistPlaying())
      {
        this.audioService.seekTo(0);
        if ((this.audioCacheService != null) && (this.playlist != null))
        {
          AudioItem item = this.playlist.getCurrentItem();
          if (item != null) {
            this.audioCacheService.setProgress(item.uri, 0);
          }
        }
        if ((getSeekBar() != null) && (isPlayingCurrentTrack()))
        {
          this.seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      return true;
    case R.id.share: 
      {
        // Share text is the title, details in brackets, and the URI. Example: author A and a
        // parsable date give "T (A, date) uri". Without a playlist the screen title is used, and
        // with a playlist but no item the text is empty.
        String shareText = "";
        String text = getTitle().toString();
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(this.trackIndex);
          if (item != null)
          {
            String title = item.title;
            String author = item.author;
            String album = item.album;
            String pubDate = item.pubDate;
            boolean hasAuthor = (author != null) && (author.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasDate = (pubDate != null) && (pubDate.length() > 0);
            if ((hasAuthor) || (hasAlbum) || (hasDate))
            {
              String details = title + " (";
              if (hasAuthor)
              {
                details = details + author;
                if (hasAlbum) {
                  details = details + ", " + album;
                }
                if (hasDate)
                {
                  Date date = DateParser.parse(pubDate);
                  if (date != null) {
                    details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              }
              else if (hasAlbum)
              {
                details = details + album;
                if (hasDate)
                {
                  Date date = DateParser.parse(pubDate);
                  if (date != null) {
                    details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              }
              else if (hasDate)
              {
                Date date = DateParser.parse(pubDate);
                if (date != null) {
                  details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              title = details + ")";
            }
            shareText = title + " " + item.uri;
          }
          text = shareText;
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The built text is wrapped in the listening_to format string and sent as plain text with
        // ACTION_SEND.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
        break;
      }
    case R.id.stop: 
      if (isPlaylistPlaying()) {
        startService(new Intent("offline.holyquran.abdulrahmansudais.audio.action.STOP", null, getApplicationContext(), AudioService.class));
      }
      return true;
    default: 
      return super.onOptionsItemSelected(menuItem);
    }
    startActivity(intent);
    return true;
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
  }
  
  /**
   * Recomputes every optional item each time the menu is prepared. The "go to current track" item
   * shows only when the service holds this playlist and its current index is valid and differs
   * from the shown one.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (this.goToCurrentItem != null)
    {
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
        int currentIndex = this.playlist.getCurrentIndex();
        this.goToCurrentItem.setVisible((matches) && (currentIndex != -1) && (currentIndex != this.trackIndex));
      }
      else
      {
        this.goToCurrentItem.setVisible(false);
      }
    }
    if ((downloadEnabled) && (this.audioCacheService != null) && (this.playlist != null))
    {
      String fromUri = getCurrentFileUri();
      AudioItem item = this.playlist.getItem(this.trackIndex);
      boolean downloadable = (item != null) && (item.isDownloadable()) && (!this.audioCacheService.isCached(fromUri));
      if (this.downloadItem != null) {
        this.downloadItem.setVisible((downloadable) && (canDownload(fromUri)));
      }
      if (this.cancelDownloadItem != null) {
        // Here cancel shows for both QUEUED and DOWNLOADING.
        this.cancelDownloadItem.setVisible((downloadable) && (isQueuedOrDownloading(fromUri)));
      }
      if (this.deleteItem != null) {
        this.deleteItem.setVisible(this.audioCacheService.isCached(getCurrentFileUri()));
      }
    }
    else
    {
      if (this.downloadItem != null) {
        this.downloadItem.setVisible(false);
      }
      if (this.cancelDownloadItem != null) {
        this.cancelDownloadItem.setVisible(false);
      }
      if (this.deleteItem != null) {
        this.deleteItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Lets onCreate restore the episode after recreation.
    outState.putInt("Track", this.trackIndex);
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    // The playlist is fetched only when none is held, so a playlist taken from the service is kept
    // across restarts.
    if (this.playlist == null) {
      this.playlist = Podcast_1613508193_334a25352d_PlaylistManager.getCurrentPlaylist();
    }
    if (this.playlist != null)
    {
      if (this.trackIndex != -1)
      {
        showTrack(this.trackIndex);
      }
      else
      {
        Intent intent = getIntent();
        if (intent != null)
        {
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1) {
            showTrack(index);
          }
        }
      }
    }
    // Read on every start, so a change made in PodcastPreferences applies when the user returns.
    this.playerMode = PodcastPreferences.getPlayerMode(this);
    if ((!this.serviceBound) && (!this.audioBindRequested))
    {
      this.audioBindRequested = true;
      Intent audioIntent = new Intent("offline.holyquran.abdulrahmansudais.audio.action.START", null, getApplicationContext(), AudioService.class);
      audioIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.PLAYER_TYPE", 2);
      // The audio service is only bound here with a START intent. It is started, through
      // startService, only when playback is asked for.
      bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    if ((!this.cacheBound) && (!this.cacheBindRequested))
    {
      this.cacheBindRequested = true;
      Intent cacheIntent = new Intent("offline.holyquran.abdulrahmansudais.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(cacheIntent);
      // The cache service is started and bound. If it is already bound, only the cache file names
      // are set again.
      bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if ((this.cacheBound) && (this.audioCacheService != null))
    {
      this.audioCacheService.setCurrentFile("audio_cache.dat");
      this.audioCacheService.preloadFile("Podcast_1613508193_334a25352d_cache.dat");
    }
    // Receivers are created only when missing. onStop clears them, so each start registers exactly
    // one of each on the local broadcast manager.
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("offline.holyquran.abdulrahmansudais.broadcast.STATE_CHANGED");
      filter.addAction("offline.holyquran.abdulrahmansudais.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("offline.holyquran.abdulrahmansudais.broadcast.POSITION_CHANGED");
      filter.addAction("offline.holyquran.abdulrahmansudais.broadcast.TRACK_CHANGED");
      filter.addAction("offline.holyquran.abdulrahmansudais.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("offline.holyquran.abdulrahmansudais.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("offline.holyquran.abdulrahmansudais.FileDownloader.broadcast.PROGRESS");
      filter.addAction("offline.holyquran.abdulrahmansudais.FileDownloader.broadcast.CANCELLED");
      filter.addAction("offline.holyquran.abdulrahmansudais.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (this.downloaderReceiver != null) {
        this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
      }
    }
    if (this.cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.LOADED");
      filter.addAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.DELETED");
      filter.addAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.CANCELLED");
      filter.addAction("offline.holyquran.abdulrahmansudais.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.cacheReceiver = new AudioCacheServiceReceiver();
      if (this.cacheReceiver != null) {
        this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
      }
    }
    // Runs at the end of onStart, after the playlist and track are set, so the bar reflects them
    // even before the services connect.
    updateSeekBar();
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    // The cache save is requested while audioCacheService is still set, before unbinding clears
    // it.
    AudioCacheService.requestSave(this, this.audioCacheService);
    if (this.serviceBound || this.audioBindRequested)
    {
      // Unbinding also happens when a bind was only requested. All flags are then cleared so the
      // next onStart binds again.
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.audioBindRequested = false;
      this.audioService = null;
    }
    if (this.cacheBound || this.cacheBindRequested)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheBindRequested = false;
      this.audioCacheService = null;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.downloaderReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }
    if (this.cacheReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    // Dropped views are looked up again on the next use.
    this.statusText = null;
    this.seekBar = null;
  }
  
  /**
   * The background colour applies to the controls and header unless it is -1. The foreground
   * colour goes to applyToolbarColor, where -1 means the theme's toolbar colour.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.toolbarColor);
      }
      LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
      if (headerLayout != null) {
        headerLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColor(foregroundColor);
  }
  
  @Override
  protected void setContentView()
  {
    // This layout must contain the music_controls stub and the view ids looked up throughout the
    // class.
    setContentView(R.layout.audio_episode_main);
  }
}
