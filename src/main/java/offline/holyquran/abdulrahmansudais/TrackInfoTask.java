/*
 * Subclasses do the work in doInBackground and call fail to record an error; onPostExecute then
 * passes both the failure and the result to the listener on the main thread. Each task instance
 * runs only once, so its failure fields never need resetting.
 */
package offline.holyquran.abdulrahmansudais;

import android.os.AsyncTask;

/**
 * Gets a track's info off the main thread and hands it to its Listener on the main thread: a live
 * stream's statistics, or for a file the empty statistics (files have none). A failure is reported
 * first, with the address that failed and a code, then the result (the empty statistics or null)
 * is handed on as usual.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ListenerStats> {

    /** The address answered, but with no statistics in its page. */
    public static final int ERROR_BAD_PAGE = -1;
    /** The address could not be reached or read. */
    public static final int ERROR_UNREADABLE = -2;
    /** The server has no status page there (an HTTP error). */
    public static final int ERROR_NO_PAGE = -3;

    public interface Listener {
        void onTrackInfo(ListenerStats stats);

        /**
         * Called before onTrackInfo when the info could not be had: the address that failed
         * (the text to remember so as not to ask it again) and one of the ERROR_ codes.
         */
        default void onTrackInfoFailed(String text, int code) {
        }
    }

    private final Listener listener;
    /**
     * Null means no failure was recorded.
     */
    private String failedText;
    private int failedCode;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Records a failure from doInBackground, for the listener.
     */
    protected final void fail(String text, int code) {
        // A second call replaces the first, so only the last failure reaches the listener.
        failedText = text;
        failedCode = code;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        // AsyncTask makes fields written in doInBackground visible here; a cancelled task skips
        // onPostExecute, so its listener is told nothing.
        if (failedText != null) {
            listener.onTrackInfoFailed(failedText, failedCode);
        }
        // stats may be null, as RemoteMetadataTask returns for an unreadable file.
        listener.onTrackInfo(stats);
    }
}
