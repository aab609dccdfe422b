package offline.holyquran.abdulrahmansudais;

import android.widget.Toast;

final class Audioplayer_1614504529_6e220c96e5$19 implements Runnable {
   final Audioplayer_1614504529_6e220c96e5 activity;

   Audioplayer_1614504529_6e220c96e5$19(Audioplayer_1614504529_6e220c96e5 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is dismissed before the toast. Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
