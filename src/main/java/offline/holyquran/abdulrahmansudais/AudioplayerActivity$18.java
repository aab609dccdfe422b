package offline.holyquran.abdulrahmansudais;

/**
 * Fallback with no loaded info: only title and description come from the item, and the other
 * fields are empty.
 */
final class AudioplayerActivity$18 implements Runnable {
        final AudioplayerActivity activity;
        final AudioItem val$item;

        AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioItem) {
            this.activity = activity;
            this.val$item = audioItem;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.setupOrRestoreMediaPlayer();
            activity.tryMainWindowHide();
            activity.trackInfoTitle = this.val$item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = this.val$item.description;
            // Must run after the fields are set and before dialog 2 shows.
            activity.calculateTrackInfoStatics();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }
