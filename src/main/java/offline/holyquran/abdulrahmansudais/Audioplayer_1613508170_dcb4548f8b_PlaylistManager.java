/*
 * Runs playlist work one request at a time on a background worker: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving a playlist to
 * a file. Every step records a PlaylistStatus both in the instance and in private
 * SharedPreferences, so other components can poll it through the static getStatus helpers. The
 * working playlist sits in a static field that a successful load or expand replaces and that
 * saving reads. Results go out as local broadcasts carrying the filename, playlist id or status
 * name. A CANCEL request is caught in onStartCommand before it reaches the queue, and flags the
 * running loader and builder.
 */
package offline.holyquran.abdulrahmansudais;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each action intent is handled in order on one worker thread, while onStartCommand and onDestroy
 * run on the main thread; the volatile fields are shared between the two.
 */
public class Audioplayer_1613508170_dcb4548f8b_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives any single service instance in the process; LOAD, EXPAND and
    * setPlaylist write it, and SAVE, EXPAND and getPlaylist read it.
    */
   private static Playlist currentPlaylist;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder builder;
   /**
    * Set only by a CANCEL intent and never cleared here, so any later LOAD or EXPAND handled by
    * the same instance ends as cancelled.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * Mirrors the value last written under "STATUS" in SharedPreferences, and is the name sent in
    * error and not-loaded broadcasts.
    */
   private volatile PlaylistStatus status;

   public Audioplayer_1613508170_dcb4548f8b_PlaylistManager() {
      super("Audioplayer_1613508170_dcb4548f8b_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.action.LOAD", null, context, Audioplayer_1613508170_dcb4548f8b_PlaylistManager.class);
      intent.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.FILENAME", filename);
      // A maximum age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
      // saved playlist of any age.
      intent.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Common start of the action and broadcast strings below, for receivers that match on them.
    */
   public static String getPrefix() {
      return "offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.";
   }

   /**
    * Returns null without changing status when the loader reports cancellation or failure, so the
    * status stays at whatever the caller last set, normally LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      this.loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if(this.loader != null) {
         try {
            // The time is taken before the load runs, so the age is measured from when loading
            // began.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
               // is 90000000, over the limit, so the playlist is STALE; a timestamp later than now
               // gives a negative age and is STALE too.
               long age = now - this.loader.timestamp;
               // A non-positive maximum age accepts a playlist of any age
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               playlist = this.loader.getPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService is told of the new playlist here, before onHandleIntent stores it in
               // currentPlaylist and broadcasts it.
               AudioService.onPlaylistLoaded(playlist);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the status saved by setStatus, so any component with a Context can check progress
    * without binding; with no stored value it returns UNKNOWN.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager", MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         // valueOf throws IllegalArgumentException if the stored text is not a constant name, so
         // only names written by saveStatus are expected here.
         status = PlaylistStatus.valueOf(name);
      }

      return status;
   }

   private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Either id may be null and is then left out of the intent; the current status name is always
    * included so receivers can tell which operation failed.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = this.getSharedPreferences("offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so a getStatus call made after setStatus returns
            // already sees the new value.
            editor.commit();
         }
      }
   }

   static void setPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING; an
    * IOException from save also falls through to that error path.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         // A loader built around an existing playlist is used here only to write it out; it
         // replaces any loader left from a previous load.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
            // The early return keeps a successful save from reaching the error status below.
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * Every status change goes through here, so the field and the stored preference stay in step.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.saveStatus("STATUS", status);
   }

   static Playlist getPlaylist() {
      return currentPlaylist;
   }

   /**
    * These checks read the stored status, not the field, because callers are outside the service
    * instance.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = getStatus(wrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = getStatus(wrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader is not cancelled while SAVING, so a save in progress when the service is
      // destroyed is left to finish.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
      }

      if(this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
         this.builder.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         // Unknown actions, and CANCEL, do nothing here.
         String action = intent.getAction();
         if("offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.FILENAME");
            // Without the extra, the maximum age is one day (86400000 ms); createLoadIntent always
            // sends 0 instead.
            long maxAgeMillis = intent.getLongExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // Cancellation is checked after the load returns, so a CANCEL that arrives during
               // the load replaces a FRESH or error status with CANCELLED_LOADING.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.builder == null || !this.builder.isCancelled())) {
                  if(playlist != null) {
                     if(playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction("offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after a load that was not cancelled and
                        // returned a playlist.
                        currentPlaylist = playlist;
                        loaded.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.FILENAME", filename);
                        loaded.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loaded);
                     }
                  } else {
                     Intent notLoaded = new Intent();
                     notLoaded.setAction("offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                     // the loader failed or was cancelled without throwing.
                     notLoaded.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.STATUS", this.status.name());
                     notLoaded.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.FILENAME", filename);
                     this.broadcastManager.sendBroadcast(notLoaded);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if("offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if(playlist != null) {
               String playlistId = playlist.id;
               boolean saveAfterExpanding = false;
               // A missing resource id extra defaults to 0, which getStringArray rejects with
               // Resources.NotFoundException.
               int filesResId = intent.getIntExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.FILENAME");
               // A null filename passes this test, so the later save is tried and then ends in
               // ERROR_SAVING.
               if(!"".equals(filename) && intent.getBooleanExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               }

               Playlist expanded;
               // A service already cancelled reports CANCELLED_EXPANDING right away; because
               // expanded is null and cancelled is true, the checks below send no second error.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
                  expanded = null;
               } else if(playlist != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The new builder keeps the current playlist's id and title, and the lines
                     // below copy its other metadata, so the expanded playlist replaces the
                     // original under the same id.
                     this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                     if(this.builder != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder playlistBuilder = this.builder;
                        playlistBuilder.description = playlist.description;
                        playlistBuilder.author = playlist.author;
                        playlistBuilder.imageUrl = playlist.imageUrl;
                        playlistBuilder.category = playlist.category;
                        // The four arrays are handed to addTracks together, one array per track
                        // field.
                        expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // A builder cancelled through onStartCommand or onDestroy while building wins over
               // any result that build returned.
               if(this.builder != null && this.builder.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the expanded playlist, ahead of currentPlaylist being
                  // replaced.
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  if(saveAfterExpanding) {
                     // Saving follows only a successful expand, and uses the expanded playlist,
                     // which is now also currentPlaylist.
                     this.savePlaylist(expanded, filename);
                  }
               } else if(!this.cancelled) {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again for valid input; setting it here first means an
            // invalid filename still passes through SAVING before ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("offline.holyquran.abdulrahmansudais.PlaylistManager.extra.FILENAME"));
         } else if("offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread while the worker may be busy, which is why CANCEL is caught
      // here and not in the queue; the intent is still passed to super and later ignored by
      // onHandleIntent.
      if(intent != null && "offline.holyquran.abdulrahmansudais.Audioplayer_1613508170_dcb4548f8b.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
         }

         if(this.builder != null) {
            this.builder.cancel();
         }

         // stopSelf ends the service once the queue drains, and onDestroy then cancels any loader
         // or builder that is still running.
         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
