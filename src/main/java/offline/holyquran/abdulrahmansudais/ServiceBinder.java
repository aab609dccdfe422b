/*
 * The service is held only weakly, so it can be garbage-collected while a client still holds the
 * binder.
 */
package offline.holyquran.abdulrahmansudais;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services return: it hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Weak, so a client that keeps the binder does not keep a destroyed service alive.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // get() returns null once the service has been collected, so clients must check the
        // result.
        serviceReference = new WeakReference<T>(service);
    }
}
