package offline.holyquran.abdulrahmansudais;

final class Audioplayer_1614504529_6e220c96e5$17 implements TrackInfoCallback {
   final Audioplayer_1614504529_6e220c96e5 activity;
   final AudioItem item;

   Audioplayer_1614504529_6e220c96e5$17(Audioplayer_1614504529_6e220c96e5 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.activity.removeDialog(3);
      Audioplayer_1614504529_6e220c96e5.access$5400(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // With no info, artist, album and year are set to empty strings so values from an earlier
      // track are not shown. The comment is always cleared.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoComment = "";
      this.activity.trackInfoUrl = this.item.url;
      Audioplayer_1614504529_6e220c96e5.access$5100(this.activity);
      this.activity.trackInfoShown = true;
      Audioplayer_1614504529_6e220c96e5.access$5600(this.activity);
      this.activity.showDialog(2);
   }
}
