/*
 * Abstract content provider base that keeps a per-thread Boolean batch flag.
 */
package offline.holyquran.abdulrahmansudais;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> batchMode = new ThreadLocal<>();
}
