/*
 * A single shared atomic counter, so codes stay distinct across threads.
 */
package offline.holyquran.abdulrahmansudais;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents made with flags 0: each call gives a new code, so an existing
 * PendingIntent with old extras is never handed back. The count starts from the clock, so codes
 * also differ from those of an earlier run of the app.
 */
public final class RequestCodeGenerator {

    private static final AtomicInteger nextCode =
            new AtomicInteger((int) ((System.currentTimeMillis() / 100) & 0x3fffffff));

    private RequestCodeGenerator() {
    }

    public static int next() {
        // The mask keeps codes non-negative after the counter wraps past Integer.MAX_VALUE.
        return nextCode.getAndIncrement() & 0x7fffffff;
    }
}
