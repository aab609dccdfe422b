/*
 * Maps between a screen and its place in the launcher's section list, using two parallel
 * string-arrays: a screen's simple class name is looked up in the classes array, and an index
 * picks the matching entry of the titles array.
 */
package offline.holyquran.abdulrahmansudais;

import android.content.Context;

import java.util.Arrays;

/**
 * Answers from the launcher's section arrays: a screen's index, and the title at an index.
 */
public final class ActivityRouter {

    private ActivityRouter() {
    }

    /**
     * Returns the screen's index in the launcher's list, or -1 when it is not listed.
     */
    public static int getActivityIndex(Context context) {
        // Matching is by simple class name only, so two screens with the same simple name share an
        // index.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(context.getClass().getSimpleName());
    }

    /**
     * Returns the section title at the index, or the app's name for an index out of range.
     */
    public static String getActivityName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
