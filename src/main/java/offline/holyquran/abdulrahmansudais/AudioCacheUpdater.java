/*
 * Records one audio cache item as downloaded, off the main thread. For a SET_DOWNLOADED intent it
 * checks the filename, key and path extras, loads the cache map from the file, and sets that key's
 * path, downloaded flag and DOWNLOADED status before saving the map back. Each outcome goes out as
 * a local SAVED, CANCELLED or ERROR broadcast carrying the request's extras. The task field holds
 * the current load or save signal, so a CANCEL seen in onStartCommand, or onDestroy, can stop that
 * work.
 */
package offline.holyquran.abdulrahmansudais;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

	/**
	 * Channel id shared by the channel created in onCreate and the notification built in
	 * onStartCommand.
	 */
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set when startForeground is called and cleared with each stopForeground, so the service
	 * leaves the foreground only if it entered it.
	 */
	private boolean foreground;

	/**
	 * Holds the signal of the load or save now running on the worker thread; the main thread calls
	 * cancel on it from onStartCommand or onDestroy.
	 */
	private CacheTask task; // background cancellable task

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Copying the request's extras lets receivers match this reply to the key and path they asked
	 * about.
	 */
	private void sendCancelledBroadcast(Intent intent) {
		Intent ci = new Intent();
		ci.setAction("offline.holyquran.abdulrahmansudais.AudioCacheUpdater.broadcast.CANCELLED");
		ci.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			ci.putExtras(intent.getExtras());
		}
		broadcastManager.sendBroadcast(ci);
	}

	/**
	 * Sent for a missing or empty extra or a failed load or save, with the request's extras
	 * attached.
	 */
	private void sendErrorBroadcast(Intent intent) {
		Intent ei = new Intent();
		ei.setAction("offline.holyquran.abdulrahmansudais.AudioCacheUpdater.broadcast.ERROR");
		ei.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			ei.putExtras(intent.getExtras());
		}
		broadcastManager.sendBroadcast(ei);
	}

	/**
	 * On O and later the channel must exist before onStartCommand posts its foreground
	 * notification.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel audioChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			audioChannel.setShowBadge(false);
			audioChannel.enableLights(false);
			audioChannel.enableVibration(false);
			notificationManager.createNotificationChannel(audioChannel);
		}
	}

	/**
	 * Cancels any load or save still running and removes the notification before the service ends.
	 */
	@Override
	public void onDestroy() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each finished branch breaks out of this label straight to the foreground cleanup at the
		// end.
		handleIntent:
		if (intent != null) {
			final String action = intent.getAction();
			if ("offline.holyquran.abdulrahmansudais.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
				// intent for setting the item's status to DOWNLOADED
				final String filename = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.AUDIO_CACHE_FILENAME");
				// Filename, key and path are checked in that order; the first missing or empty one
				// ends the request with an error and nothing is loaded.
				if (filename == null || filename.length() <= 0) {
					sendErrorBroadcast(intent);
				} else {
					// we must have the key (of what we're updating) and its path
					final String key = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.KEY");
					if (key == null || key.length() <= 0) {
						sendErrorBroadcast(intent);
					} else {
						final String itemPath = intent.getStringExtra("offline.holyquran.abdulrahmansudais.extra.PATH");
						if (itemPath == null || itemPath.length() <= 0) {
							sendErrorBroadcast(intent);
						} else {
							// we're OK
							final AudioCacheMap cacheMap = new AudioCacheMap();
							// cancel signal
							// The worker keeps its own reference, since onDestroy cancels and then
							// clears task while the load may still be running.
							final CancelSignal loadSignal = new CancelSignal();
							task = loadSignal;
							try {
								cacheMap.load(this, filename, loadSignal);
								// A cancelled load ends the request without touching or saving the
								// map.
								if (loadSignal.isCancelled()) {
									sendCancelledBroadcast(intent);
									task = null;
									break handleIntent; // done
								}
								task = null;
							}
							catch (FileNotFoundException ignore) {
								// a missing cache file is not an error
							}
							catch (IOException ex) {
								// Any IOException other than FileNotFoundException ends the
								// request with an error; a missing file lets the update go on.
								ex.printStackTrace();
								sendErrorBroadcast(intent);
								task = null;
								break handleIntent; // done
							}

							// update the cache map
							cacheMap.setPath(key, itemPath);
							// Path, downloaded flag and DOWNLOADED status are set together for the
							// one key before saving.
							cacheMap.setDownloaded(key, true);
							cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

							if (filename != null && filename.length() > 0) {
								// write the map to the given filename
								try {
									final CancelSignal saveSignal = new CancelSignal();
									// The save gets its own signal and replaces the load's in
									// task, so a CANCEL arriving now reaches the save.
									task = saveSignal;
									cacheMap.save(this, filename, saveSignal);
									if (saveSignal.isCancelled()) {
										sendCancelledBroadcast(intent);
										break handleIntent; // done
									}
									task = null;
									// we're done
									// send broadcast
									Intent savedIntent = new Intent();
									// Success is reported only after the save returns without an
									// exception or a cancel.
									savedIntent.setAction("offline.holyquran.abdulrahmansudais.AudioCacheUpdater.broadcast.SAVED");
									savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									if (intent != null) {
										savedIntent.putExtras(intent.getExtras());
									}
									broadcastManager.sendBroadcast(savedIntent);
									break handleIntent; // done
								}
								catch (IOException ex) {
									ex.printStackTrace();
									// falls through to the error broadcast
								}
							}
							// Reached when the save throws an IOException.
							sendErrorBroadcast(intent);
						}
					}
				}
			} else if ("offline.holyquran.abdulrahmansudais.AudioCacheUpdater.action.CANCEL".equals(action)) {
				// nothing to do here
			}
		}

		// Runs after every handled intent, including CANCEL and failures, so the notification goes
		// away once the intent is done.
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// on O and later run as a foreground service with a notification
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// On O and later the service enters the foreground for every non-null intent,
				// CANCEL included, before the work is queued.
				final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false);
				final Notification notification = notificationBuilder.build();
				foreground = true;
				startForeground(notificationId, notification);
			}

			final String action = intent.getAction();

			// CANCEL is acted on here on the main thread because onHandleIntent takes intents one
			// at a time, so a queued CANCEL would reach the worker only after the running load or
			// save.
			if (action != null && action.equals("offline.holyquran.abdulrahmansudais.AudioCacheUpdater.action.CANCEL")) {
				if (task != null) {
					task.cancel();
				}
				// direction to stop this process and as a result cause any currently running task to stop
				stopForeground(true);
				foreground = false;
				stopSelf();
			}
		}
		// Queues the intent for onHandleIntent; a queued CANCEL does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

}
