/*
 * Implements the cancellation contract with one flag that is only ever set.
 */
package offline.holyquran.abdulrahmansudais;

/**
 * A flag one thread raises and a worker thread polls.
 */
public class CancelSignal implements CacheTask {

    /**
     * Being volatile, a cancel() made on one thread is seen by the polling thread without locking,
     * and the flag never resets.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
