/*
 * Checks in the background that a bundled audio file can be read. MediaPlayer's companion
 * MediaMetadataRetriever is pointed at the descriptor's byte range: success returns the shared
 * empty statistics, and failure reports ERROR_UNREADABLE through fail and returns null.
 */
package offline.holyquran.abdulrahmansudais;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Track info of a bundled file: it is opened for its metadata; a file has no listener statistics,
 * so a readable one gives the empty statistics and an unreadable one null. The descriptor is
 * closed.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because the asset descriptor can cover a slice of a
            // larger packaged file, not a whole file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return ListenerStats.getEmptyStats();
        } catch (RuntimeException e) {
            fail(file.toString(), ERROR_UNREADABLE);
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
