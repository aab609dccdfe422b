/*
 * Repeats a task on the main thread with a half-second pause between runs, from start() until
 * stop(), through one self-reposting Runnable.
 */
package offline.holyquran.abdulrahmansudais;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second (a blink) between start() and stop(). A second
 * start() restarts the one chain instead of adding another.
 */
public class IntervalTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public IntervalTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposted only after the task returns, so each pause is counted from the end of
                // the previous run.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Removing first keeps exactly one pending tick.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
