/*
 * One side requests cancellation, and the other checks for it.
 */
package offline.holyquran.abdulrahmansudais;

/**
 * A cancellable piece of cache work; the worker polls isCancelled().
 */
public interface CacheTask {

    void cancel();

    boolean isCancelled();
}
