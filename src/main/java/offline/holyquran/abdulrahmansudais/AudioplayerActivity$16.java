package offline.holyquran.abdulrahmansudais;

/**
 * Loader callback tied to one item; the result is passed on together with that item.
 */
final class AudioplayerActivity$16 implements TrackLoader.Listener {
        final AudioplayerActivity activity;
        final AudioItem val$item;

        AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioItem) {
            this.activity = activity;
            this.val$item = audioItem;
        }

        @Override
        public final void onError(String errorMessage, int errorTypeFlags) {
            // Only error types -3 and -1 keep the message in lastBadHtml. Other errors are
            // dropped.
            if (errorTypeFlags == -3 || errorTypeFlags == -1) {
                activity.lastBadHtml = errorMessage;
            }
        }

        @Override
        public final void onTrackResult(TrackResult result) {
            activity.onGotStreamHistory(this.val$item, result);
        }
    }
