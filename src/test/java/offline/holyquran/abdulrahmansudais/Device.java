/*
 * Tests drive the app through one Device per test. The constructor sets global shadow state and
 * creates the two bindable services at once. The services map is shared by service(Class) and the
 * start loop in runUntil, so a service a test fetches is the same one that later starts and binds
 * reach. runUntil, alone or through runFor, is the only pump and is called after each user action.
 * shutDown comes last and destroys every controller created.
 */
package offline.holyquran.abdulrahmansudais;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric, for runs and screen tests: external storage is mounted,
 * the media player gets its media (each track lasts TRACK_MILLIS), the app's services are started
 * as the system starts them (one instance per class, each start handed to onStartCommand), and
 * binds to AudioService and AudioCacheService reach those instances.
 */
final class Device {

    /**
     * The player reports this length for every source, so a track shows "0:03" once playing,
     * whatever duration its feed gives.
     */
    static final int TRACK_MILLIS = 3000;

    private static final String P = "offline.holyquran.abdulrahmansudais.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by fully qualified class name; an entry is added only on first use of a class and is
     * never removed.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented before each startCommand, so start ids run 1, 2, 3 and so on, across all
     * services.
     */
    private int startId;

    Device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The second MediaInfo argument is the preparation delay, zero here, so prepare completes
        // on the next looper run.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindable(new Intent(P + "audio.action.START", null, app, AudioService.class));
        bindable(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /**
     * Creates the service now, before any bind, and registers its onBind binder for this intent's
     * component. A later bindService with a matching intent then reaches this same instance. The
     * intent must name a component, or getComponent returns null.
     */
    private void bindable(Intent intent) {
        Service service = service(intent.getComponent().getClassName(), intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName(), new Intent(app, type));
    }

    private Service service(String className, Intent intent) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                // create() runs onCreate once, when a class is first seen. A class name that
                // cannot be loaded becomes an unchecked IllegalStateException.
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent)
                        .create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller.get();
    }

    /**
     * Starts the services asked for and runs the main looper, its clock included, until done
     * holds or ten seconds pass; returns whether it holds.
     */
    boolean runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent next;
            // Drains every startService intent recorded since the last round. Each goes to its
            // class's single instance, created first if needed, with flags 0.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                String className = next.getComponent().getClassName();
                service(className, next);
                services.get(className).withIntent(next).startCommand(0, ++startId);
            }
            // Moves the looper clock 10 ms and runs the tasks that fall due, so delayed posts fire
            // without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return true;
            }
            // Checked after done, so a condition that becomes true in the last round still counts
            // as success.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // Real time passes here so background threads, such as downloads and the test HTTP
                // servers, can make progress between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Runs the device for the given time.
     */
    void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Ends on wall-clock time, not looper time. Each round adds only 10 ms to the looper, so
        // the looper clock falls behind. Anything over ten seconds is cut short by runUntil's
        // deadline, and that false result is dropped.
        runUntil(() -> System.currentTimeMillis() >= end);
    }

    void shutDown() {
        for (ServiceController<? extends Service> controller : services.values()) {
            // The map is not cleared, so this Device must not be used again after shutDown.
            controller.destroy();
        }
    }
}
