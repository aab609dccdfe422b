/*
 * Binds an activity and an intent at construction, so the launch can be handed off and run later
 * as a plain Runnable.
 */
package offline.holyquran.abdulrahmansudais;

import android.app.Activity;
import android.content.Intent;

/**
 * The action a screen hands to the ad service to run once an interstitial is done: it starts the
 * screen's intent.
 */
public class ContextActionListener implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ContextActionListener(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Starts the intent from the stored activity, on whatever thread calls run().
        activity.startActivity(intent);
    }
}
