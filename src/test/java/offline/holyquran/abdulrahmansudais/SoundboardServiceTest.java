/*
 * Drives SoundboardService through its playback states by calling its start handler directly and
 * then running the main looper, so work the service posts there is done before each state check.
 * The single test depends on call order: each step starts from the state the step before it left.
 */
package offline.holyquran.abdulrahmansudais;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private static final String ACTION = "offline.holyquran.abdulrahmansudais.soundboard.action.";

    private static void send(SoundboardService service, Intent intent) {
        // Flags 0 and start id 1 are fixed because the service is built directly, not started
        // through a context. Idling the main looper afterwards runs whatever the command posted;
        // without it, the state could still show the previous step.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsAUrlPausesOnNoiseAndByItsActionsAndStops() {
        // Every data source gets a 60000 ms length and no preparation delay. ShadowMediaPlayer
        // needs media info for a source before it can prepare that source, so the URL step would
        // not reach Playing without this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();

        send(service, new Intent(ACTION + "URL").putExtra(AudioService.EXTRA_URL, "http://example.com/a.mp3"));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("http://example.com/a.mp3", service.getCurrentItem().uri);

        send(service, new Intent(ACTION + "PAUSE"));
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send(service, new Intent(ACTION + "PLAY_IF_PAUSED"));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // Sent through the application rather than through send(), so it reaches a receiver the
        // service registered, as a real headphone unplug would. The idle call below delivers it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());

        send(service, new Intent(ACTION + "STOP"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }
}
