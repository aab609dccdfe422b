package offline.holyquran.abdulrahmansudais;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it serves no ad. The ad layout stays empty, and an action that
 * would wait for an interstitial runs at once.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would put a content ad into the layout; leaves it empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    /**
     * Would resume the ad views after a restart; there are none.
     */
    public static void resume() {
    }

    /**
     * Would show an interstitial before the action; runs the action at once.
     */
    public static void launch(Activity activity, ContextActionListener action) {
        action.run();
    }
}
