/*
 * Checks only that a track can be opened; no metadata field is actually read.
 */
package offline.holyquran.abdulrahmansudais;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Track info of a file on the web or the device, by its uri: it is opened for its metadata; a file
 * has no listener statistics, so a readable one gives the empty statistics and an unreadable one
 * null.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {

    public RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (AudioItem.isWebUri(uri)) {
                // A web address is opened through the form that takes request headers, here none;
                // the single-string form is for file paths.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return ListenerStats.getEmptyStats();
        } catch (RuntimeException e) {
            fail(uri, ERROR_UNREADABLE);
            return null;
        } finally {
            // Caught here so that a failing release cannot replace the value already returned.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
