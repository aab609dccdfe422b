package offline.holyquran.abdulrahmansudais;

final class Audioplayer_1614504529_6e220c96e5$18 implements Runnable {
   final Audioplayer_1614504529_6e220c96e5 activity;
   final AudioItem item;

   Audioplayer_1614504529_6e220c96e5$18(Audioplayer_1614504529_6e220c96e5 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Fallback path: the dialog shows only the item's title and url, with every other field
      // cleared.
      this.activity.removeDialog(3);
      Audioplayer_1614504529_6e220c96e5.access$5400(this.activity);
      Audioplayer_1614504529_6e220c96e5.access$5600(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoComment = "";
      this.activity.trackInfoUrl = this.item.url;
      Audioplayer_1614504529_6e220c96e5.access$5100(this.activity);
      this.activity.trackInfoShown = true;
      this.activity.showDialog(2);
   }
}
