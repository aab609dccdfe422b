/*
 * Runs playlist load, expand and save jobs as an IntentService, one queued intent at a time on a
 * worker thread, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus in a volatile field and also in private SharedPreferences. That lets readStatus
 * and its helpers answer from any component without a service instance. The playlist that was last
 * loaded or expanded is kept in a static field shared by all callers. Cancel requests are handled
 * in onStartCommand on the main thread, which sets flags that the worker checks after a load or
 * expand returns.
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

public class Podcast_1613508193_334a25352d_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
			"offline.holyquran.abdulrahmansudais.Podcast_1613508193_334a25352d.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"offline.holyquran.abdulrahmansudais.PlaylistManager.extra.";
	private static final String PREFERENCES_NAME =
			"offline.holyquran.abdulrahmansudais.Podcast_1613508193_334a25352d.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Held statically so it outlives each short-lived service instance. Load and expand write it
	 * on the worker thread; save and outside callers read it.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Podcast_1613508193_334a25352d_PlaylistManager() {
		super("Podcast_1613508193_334a25352d_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so a readable saved playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast_1613508193_334a25352d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The action constants are private, so outside receivers can match this service's broadcasts
	 * only by this shared prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the status last persisted by setStatus and gives UNKNOWN when nothing was ever stored.
	 * If the stored name is no longer an enum constant, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences storage = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (storage != null && storage.contains(STATUS_KEY)) {
			String statusName = storage.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Podcast_1613508193_334a25352d_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is not marked cancelled while the status is SAVING, so a save under way is left
	 * alone. Pending or running loads and expansions are cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, the max age defaults to 24 * 60 * 60 * 1000 = 86,400,000
			// ms, which is one day.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			Playlist loaded;
			if (filename != null && !"".equals(filename)) {
				loaded = loadPlaylist(filename, maxAgeMillis);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// This is checked after the load returns, so a cancel received meanwhile wins over any
			// result, and that result never becomes current.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (loaded != null) {
				Intent outbound = new Intent();
				outbound.setAction(ACTION_PLAYLIST_LOADED);
				outbound.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(loaded);
				outbound.putExtra(EXTRA_FILENAME, filename);
				outbound.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
				broadcastManager.sendBroadcast(outbound);
			} else {
				Intent outbound = new Intent();
				outbound.setAction(ACTION_PLAYLIST_NOT_LOADED);
				outbound.addCategory(Intent.CATEGORY_DEFAULT);
				outbound.putExtra(EXTRA_STATUS, status.name());
				outbound.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(outbound);
			}
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist currentPlaylist = getCurrentPlaylist();
			String originalId = null;
			Playlist mergedPlaylist = null;
			if (currentPlaylist != null) {
				originalId = currentPlaylist.id;
				Resources resources;
				// The four resource ids default to 0 when missing, and getStringArray(0) throws
				// Resources.NotFoundException, so callers must supply all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// save is false for an empty filename. A null filename still passes here and is
				// then rejected by savePlaylist with ERROR_SAVING.
				boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else if (currentPlaylist != null && (resources = getResources()) != null) {
					expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// The builder starts from only the id and title, so the rest of the
						// metadata is copied across before the resource tracks are added and
						// built.
						expander.description = currentPlaylist.description;
						expander.link = currentPlaylist.link;
						expander.author = currentPlaylist.author;
						expander.imageUrl = currentPlaylist.imageUrl;

						mergedPlaylist =
								expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
				// This is tested before the result, so a cancel during building reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalId);
				} else if (mergedPlaylist != null) {
					// AudioService gets the merged playlist, which becomes current only after
					// that call.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(mergedPlaylist);
					Intent outbound = new Intent();
					outbound.setAction(ACTION_EXPANDED);
					outbound.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(mergedPlaylist);
					outbound.putExtra(EXTRA_PLAYLIST_ID, mergedPlaylist.id);
					broadcastManager.sendBroadcast(outbound);
					// Saving runs in this same worker call after the EXPANDED broadcast, so the
					// status then moves on to SAVING, and then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(mergedPlaylist, filename);
					} else {
						return;
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);
				}
				return;
			}
			// no playlist to expand
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The current playlist may be null, in which case savePlaylist reports ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), filename);
			return;
		}
		// The cancel work is done in onStartCommand, so the queued intent needs nothing more when
		// it reaches this point.
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}

	/**
	 * Runs on the main thread before the intent is queued. A cancel therefore takes effect while
	 * an earlier load or expand is still running on the worker, instead of waiting behind it in
	 * the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// abort
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any loader or builder that is still
			// pending or running.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null whenever the playlist is stale, missing, unreadable, cancelled or failed, and
	 * leaves the reason in status. It sends no broadcast itself; the caller reports the outcome.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loaded = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before load, so the age is measured from the moment the
				// request started, not from after the file was read.
				long now = System.currentTimeMillis();

				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// now, 90,000,000 > 86,400,000, so the status becomes STALE and null is
					// returned. A negative elapsed time, from a timestamp in the future, also
					// counts as stale.
					long timeElapsed = now - playlistStore.timestamp;
					// if positive max age given, avoid retrieving stale playlist
					if (maxAgeMillis > 0 && (timeElapsed < 0 || timeElapsed > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return loaded;
					}
					// Only a fresh playlist is handed to AudioService. The caller makes it current
					// only after its own cancel check.
					loaded = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(loaded);

				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and must be caught first. A
				// missing file gives NOT_FOUND; other read errors give ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	/**
	 * Replaces playlistStore with a loader that wraps the playlist to write, so onDestroy's SAVING
	 * check applies to this save. Each status is set before its broadcast, so the broadcast
	 * carries ERROR_SAVING or the saved filename.
	 */
	private void savePlaylist(Playlist toSave, String filename) {
		if (toSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(toSave);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);
		broadcastSaved(filename);
	}

	/**
	 * The field serves broadcasts from this instance. The persisted copy serves readStatus in
	 * callers that hold no service reference.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		//persist the current status to persistent storage
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences storage = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (storage == null || (editor = storage.edit()) == null) {
			return;
		}
		editor.putString(key, status.name());
		// commit writes synchronously, so readStatus sees the new status as soon as setStatus
		// returns.
		editor.commit();
	}

	private void broadcastSaved(String filename) {
		Intent outbound = new Intent();
		outbound.setAction(ACTION_PLAYLIST_SAVED);
		outbound.addCategory(Intent.CATEGORY_DEFAULT);
		outbound.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(outbound);
	}

	/**
	 * Sends the current status name so receivers can tell which step failed or was cancelled,
	 * which means callers must call setStatus first. The filename and playlist id are added only
	 * when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent outbound = new Intent();
		outbound.setAction(ACTION_ERROR);
		outbound.addCategory(Intent.CATEGORY_DEFAULT);
		outbound.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			outbound.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			outbound.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(outbound);
	}
}
