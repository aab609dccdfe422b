package offline.holyquran.abdulrahmansudais;

final class Audioplayer_1614504529_6e220c96e5$16 implements ListenerStatsFetcher.Listener {
   final Audioplayer_1614504529_6e220c96e5 activity;
   final AudioItem item;

   Audioplayer_1614504529_6e220c96e5$16(Audioplayer_1614504529_6e220c96e5 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 store the message on the activity; every other code is ignored.
      if(code == -3 || code == -1) {
         this.activity.errorMessage = message;
      }

   }

   @Override
   public final void onResult(ListenerStats stats) {
      Audioplayer_1614504529_6e220c96e5.access$3300(this.activity, this.item, stats);
   }
}
