package offline.holyquran.abdulrahmansudais;

import android.widget.Toast;

/**
 * Used when track info can't be obtained: closes dialog 3 and tells the user.
 */
final class AudioplayerActivity$19 implements Runnable {
        final AudioplayerActivity activity;

        AudioplayerActivity$19(AudioplayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            // 1 is Toast.LENGTH_LONG.
            Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
        }
    }
