package offline.holyquran.abdulrahmansudais;

/**
 * Fills the track-info fields for the item, then swaps dialog 3 for dialog 2.
 */
final class AudioplayerActivity$17 implements TrackInfoCallback {
        final AudioplayerActivity activity;
        final AudioItem val$item;

        AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioItem) {
            this.activity = activity;
            this.val$item = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            activity.removeDialog(3);
            activity.setupOrRestoreMediaPlayer();
            activity.trackInfoTitle = this.val$item.title;
            // A null TrackInfo leaves artist, album and year empty rather than null. Title and
            // description still come from the item.
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = this.val$item.description;
            // Runs after every field is set and before the dialog is shown.
            activity.calculateTrackInfoStatics();
            activity.showingTrackInfo = true;
            activity.tryMainWindowHide();
            activity.showDialog(2);
        }
    }
