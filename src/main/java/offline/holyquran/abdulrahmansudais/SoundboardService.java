/*
 * Plays soundboard clips as an AudioService subclass by steering the shared playback engine
 * through action strings. onStartCommand maps each soundboard action to an inherited operation,
 * and the noisy-audio receiver feeds a pause action back into that same dispatcher. Audio focus is
 * requested and abandoned through the inherited focusListener, with focusState recording the
 * outcome. On Android O and later one cached AudioFocusRequest is used, and older platforms use
 * the stream-based calls. The receiver is registered in onCreate and unregistered in onDestroy,
 * both on the application context, and the title, metadata and play-event hooks are left empty.
 */
package offline.holyquran.abdulrahmansudais;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Audio service used for soundboard playback.
 */
public class SoundboardService extends AudioService {
	/**
	 *  Cached audio focus request, created on first use.
	 */
	protected AudioFocusRequest focusRequest = null;

	/**
	 *  Pauses playback when audio is about to become noisy, e.g. when headphones are unplugged.
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				Intent pauseIntent = new Intent("offline.holyquran.abdulrahmansudais.soundboard.action.PAUSE", null, context, AudioService.class);
				pauseIntent.putExtra("offline.holyquran.abdulrahmansudais.extra.IGNORE_PAUSE_IF_STOPPED", true);
				// The intent is passed straight to this instance's onStartCommand instead of being
				// sent through the system, so the pause runs synchronously, and only its action
				// string decides the branch taken there.
				SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	@Override
	protected final void onTitleChanged(String title) {
	}

	@Override
	protected final void onMetadataChanged(String mediaId, long duration) {
	}

	@Override
	final int getStopForegroundFlagsOnStop() {
		// Stopping removes the notification together with foreground status.
		return Service.STOP_FOREGROUND_REMOVE;
	}

	@Override
	final int getStopForegroundFlagsOnPause() {
		// Pausing drops foreground status but detaches the notification, so it stays visible.
		return Service.STOP_FOREGROUND_DETACH;
	}


		@Override
	public final String getPlayAction() {
		return "offline.holyquran.abdulrahmansudais.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "offline.holyquran.abdulrahmansudais.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "offline.holyquran.abdulrahmansudais.soundboard.action.STOP";
	}


	@Override
	public final String getSkipAction() {
		return "offline.holyquran.abdulrahmansudais.soundboard.action.SKIP";
	}


	@Override
	public final String getRewindAction() {
		return "offline.holyquran.abdulrahmansudais.soundboard.action.REWIND";
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// Built once and reused so requestAudioFocus and abandonAudioFocus pass the same object;
		// the builder needs API 26, and both callers reach this only on their O-and-later branch.
		if(focusRequest == null) {
			// Transient focus that allows ducking is requested, but setWillPauseWhenDucked(true)
			// makes the system notify the listener instead of lowering volume itself, and delayed
			// gain lets a request be granted later.
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
				.setAudioAttributes(getAudioAttributes())
				.setAcceptsDelayedFocusGain(true)
				.setWillPauseWhenDucked(true)
				.setOnAudioFocusChangeListener(focusListener)
				.build();
		}
		return focusRequest;
	}

	@Override
	final void abandonAudioFocus() {
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// focusState becomes UNFOCUSED only when focus was held, a listener exists and the
			// abandon call reports success; otherwise it is left unchanged.
			if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus(getAudioFocusRequest())) {
				focusState = FocusState.UNFOCUSED;
			}
		} else {
			// Older platforms abandon focus without a request object, under the same three
			// conditions.
			if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus()) {
				focusState = FocusState.UNFOCUSED;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			// Registered on the application context, which onDestroy must also use to unregister;
			// a registration failure is swallowed, leaving the service without noisy-audio
			// pausing.
			getApplicationContext().registerReceiver(noisyReceiver, filter);
		} catch (Exception ignored) {}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception ignored) {} // The receiver may not have been registered.
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// The state is marked Playing first, then the notification shows the track title followed
		// by the localized playing label in parentheses, such as "Al-Fatiha (<label>)".
		setState(PlaybackState.Playing);

		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

		startPlayback();
	}

	@Override
	protected final void onPlayStarted() {
		// Do nothing
	}

	@Override
	protected final void onPlayPaused() {
		// Do nothing
	}

	@Override
	protected final void onPlayStopped() {
		// Do nothing
	}

	@Override
	protected final void onPlayCompleted() {
		// Do nothing
	}


	@Override
	final void requestAudioFocus() {
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Focus is requested only when not already held and a listener exists, and a failed
			// request leaves focusState unchanged.
			if (focusState != FocusState.FOCUSED && focusListener != null &&
					focusListener.requestFocus(getAudioFocusRequest())) {
				focusState = FocusState.FOCUSED;
			}
		} else {
			// Older platforms request focus by stream type rather than by request object.
			if ((focusState != FocusState.FOCUSED && focusListener != null &&
					focusListener.requestFocus(AudioManager.STREAM_MUSIC))) {
				focusState = FocusState.FOCUSED;
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unrecognised action does nothing.
		if(intent != null) {
			String action = intent.getAction();

			if ("offline.holyquran.abdulrahmansudais.soundboard.action.PLAY".equals(action)) {
				playFromIntent(intent);
			} else if ("offline.holyquran.abdulrahmansudais.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("offline.holyquran.abdulrahmansudais.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("offline.holyquran.abdulrahmansudais.soundboard.action.STOP".equals(action)) {
				stopPlayback();
			} else if ("offline.holyquran.abdulrahmansudais.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("offline.holyquran.abdulrahmansudais.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("offline.holyquran.abdulrahmansudais.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("offline.holyquran.abdulrahmansudais.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// new start intents are pending.
		return Service.START_NOT_STICKY;
	}


	/**
	 * Starts playback from the given intent, first seeking back to the start
	 * if a sound is already playing.
	 *
	 * @param startIntent   The intent describing what to play.
	 */
	@Override
	final void playFromIntent(Intent startIntent) {
		// While a sound is Playing and the controller supports SEEK_TO, it is moved back to
		// position 0 before the inherited start logic runs; otherwise the parent handles the
		// intent as is.
		if (state == PlaybackState.Playing &&
				controller != null && controller.supportsAction(PlaybackController.PlaybackAction.SEEK_TO)) {
			controller.seekTo(0);
		}

		super.playFromIntent(startIntent);
	}
}
