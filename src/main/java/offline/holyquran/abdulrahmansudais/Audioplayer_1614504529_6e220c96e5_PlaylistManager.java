/*
 * Runs playlist work on the IntentService's single worker thread: a load request reads a saved
 * playlist and checks its age, an expand request rebuilds the current playlist with tracks taken
 * from string-array resources, and a save request writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in a private SharedPreferences file, so
 * the static query methods can report progress from any context without reaching the service
 * instance. Results go out as local broadcasts carrying the filename, playlist id or status name.
 * The shared static current playlist is replaced before its broadcast is sent. A cancel intent is
 * caught in onStartCommand on the main thread, where it flags the running loader and builder and
 * stops the service.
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
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread
 * and reports the results through local broadcasts.
 */
public class Audioplayer_1614504529_6e220c96e5_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";

	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/**
	 * Extra keys use a shorter prefix than the action and broadcast names built from getPrefix.
	 */
	private static final String EXTRA_PREFIX = "offline.holyquran.abdulrahmansudais.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Same key string as EXTRA_FILENAME.
	 */
	private static final String EXTRA_EXPAND_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_LOAD_COMPLETED = getPrefix() + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_LOAD_FAILED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_EXPAND_COMPLETED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_SAVE_COMPLETED = getPrefix() + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * Mirrors the last value written by setStatus; broadcastError and the load-failed broadcast
	 * read it to report why the work ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static final String statusPrefsFileName = "offline.holyquran.abdulrahmansudais.Audioplayer_1614504529_6e220c96e5.PlaylistManager";

	public static final String statusPrefUniqueId = "STATUS";

	public static String getPrefix() {

		return "offline.holyquran.abdulrahmansudais.Audioplayer_1614504529_6e220c96e5" + ".PlaylistManager.";

	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set by a cancel intent and never cleared by this class, so it holds for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Shared across service instances and callers through the static accessors below; load and
	 * expand replace it, and save writes it out.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;

	}

	static void setCurrentPlaylist(Playlist value) {

		currentPlaylist = value;

	}

	/**
	 * Reads the persisted value rather than the instance field, so callers need no running
	 * service; returns UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = context.getSharedPreferences(statusPrefsFileName, MODE_PRIVATE);

		if (pref != null && pref.contains(statusPrefUniqueId)) {

			retVal = PlaylistStatus.valueOf(pref.getString(statusPrefUniqueId, PlaylistStatus.UNKNOWN.name()));

		}

		return retVal;

	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

	}

	static boolean isExpanding(ContextWrapper context) {

		return getStatus(context) == PlaylistStatus.EXPANDING;

	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

	}

    /**
     * Creates a new intent with the action ACTION_LOAD to start/re-initialize the loading of a Playlist
     * @param context The context in which to create the Intent.
     * @param filename The name of the internal file from where the Playlist can be loaded.
     * @return an intent with the action ACTION_LOAD, with a filename extra and a 0 hours age.
     */
	static Intent buildLoadIntent(Context context, String filename) {

		// A max age of zero makes loadPlaylist accept the stored playlist whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614504529_6e220c96e5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;

	}

	private void putStatus(String prefName, PlaylistStatus status) {

		SharedPreferences pref = getSharedPreferences(statusPrefsFileName, MODE_PRIVATE);

		if (pref != null) {

			SharedPreferences.Editor editor = pref.edit();

			if (editor != null) {

				editor.putString(prefName, status.name());

				// commit writes synchronously, so the status is stored before any broadcast that
				// follows, and readers of getStatus see it.
				editor.commit();

			}

		}

	}
	
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		putStatus(statusPrefUniqueId, status);
		
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();

		intent.setAction(BROADCAST_SAVE_COMPLETED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);

	}
	
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastError = new Intent();
		broadcastError.setAction(BROADCAST_ERROR);
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which failure or cancellation ended the request.
		broadcastError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastError.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastError);
		
	}

	public Audioplayer_1614504529_6e220c96e5_PlaylistManager() {

		// IntentService uses this name for its worker thread.
		super("Audioplayer_1614504529_6e220c96e5_PlaylistManager");

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A missing or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// The cancel flag and the cancel state of the loader or builder can be set
					// from the main thread while loadPlaylist runs, so they are checked only once
					// it returns.
					if (!cancelled && (loader == null || (!loader.isCancelled())) && (expander == null || (!expander.isCancelled()))) {

						if (playlist != null) {

							// Broadcast that the playlist was loaded
							if (playlist != null) {

								Intent broadcastNewPlaylist = new Intent();
								broadcastNewPlaylist.setAction(BROADCAST_LOAD_COMPLETED);
								broadcastNewPlaylist.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaced before the broadcast so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;

								broadcastNewPlaylist.putExtra(EXTRA_FILENAME, filename);
								broadcastNewPlaylist.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcastNewPlaylist);

							}

						}
						else {

							// Send a broadcast that the load failed
							Intent broadcastPlaylistNotLoaded = new Intent();
							broadcastPlaylistNotLoaded.setAction(BROADCAST_LOAD_FAILED);
							broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reported failure.
							broadcastPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
							broadcastPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastPlaylistNotLoaded);

						}

					}
					else {

						// The loading or expanding tasks were cancelled before
						// finishing
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					}

				}
				else {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				}

			}
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist expanded = null;

				// Work on the playlist that is current when the expansion starts
				final Playlist original = currentPlaylist;

				if (original != null) {

					String playlistId = original.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_EXPAND_FILENAME);

					// A null filename passes this test, so with the extra set the later save
					// reaches savePlaylist, which reports ERROR_SAVING for it.
					final boolean saveAfterExpanding =
							(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel received before this request started is reported without building
					// anything.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);

					}
					else {

						if (original != null) {

							Resources resources = getResources();

							if (resources != null) {

								// The builder keeps the original id and title; the override
								// settings are copied next so the expanded playlist keeps them.
								expander = new Playlist.PlaylistBuilder(original.id, original.title);

								if (expander != null) {

									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.doOverride = original.doOverride;
									expander.overrideFolder = original.overrideFolder;
									expander.overrideType = original.overrideType;
									expander.hasDeletedTracks = original.hasDeletedTracks;

									// The four arrays are passed together, so the resources are
									// expected to list the same tracks in the same order.
									expanded =
											expander.addTracks(files, titles, descriptions, trackTypes).build();

								}

							}

						}

					}

					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					}
					else {

						if (expanded != null) {

							// Status becomes EXPANDED before AudioService is notified and before
							// the broadcast goes out.
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the expanded playlist.
							AudioService.onPlaylistExpanded(expanded);

							// Broadcast that the playlist was expanded
							if (expanded != null) {

								Intent broadcastNewPlaylist = new Intent();
								broadcastNewPlaylist.setAction(BROADCAST_EXPAND_COMPLETED);
								broadcastNewPlaylist.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = expanded;

								broadcastNewPlaylist.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

								broadcastManager.sendBroadcast(broadcastNewPlaylist);

							}

							// Runs after the expand broadcast, so receivers hear of the expansion
							// first; savePlaylist then moves the status through SAVING to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) savePlaylist(expanded, filename);

						}
						else if (!cancelled) {

							// Skipped when cancelled, so a cancellation already reported above is
							// not reported a second time.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);

						}

					}

				}
				else {

					// Nothing has been loaded yet, so there is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}

			}
			else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null current playlist or empty filename ends in ERROR_SAVING with an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);

			}
			else if (ACTION_CANCEL.equals(action)) {

				// This is handled in the onStartCommand

			}

		}

	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Created here because every broadcast in onHandleIntent uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}
	
	@Override
	public void onDestroy() {
		
		// A loader used for saving is left alone so a write in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			
			loader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
			
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			
			expander.cancel();
			
		}
		
		super.onDestroy();
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Catch the cancel action here as well
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			
			// Runs on the main thread as soon as the intent arrives, while the worker thread may
			// still be busy with an earlier request.
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();

		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist retVal = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {

				// Taken before the load so the age counts from when loading began.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {

					long age = now - loader.timestamp;

					// Zero or a negative max age turns the check off; a negative age, from a
					// timestamp ahead of now, is rejected. With the one-day default, a file
					// stamped two days ago gives an age of 172800000, above 86400000, so the
					// result is STALE and null is returned.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {

						retVal = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retVal);

					}
					else {

						setStatus(PlaylistStatus.STALE);

					}

				}

			} catch (FileNotFoundException e) {

				// Caught ahead of IOException because FileNotFoundException is its subclass and
				// would otherwise never reach this branch.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}

		}

		return retVal;

	}

	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field; onDestroy checks for SAVING so this loader is not
			// cancelled mid-write.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {

				try {

					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					
					// Returning here skips the error reporting below, which every other path
					// reaches.
					return;

				} catch (IOException e) {

					e.printStackTrace();

				}

			}

		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

}
