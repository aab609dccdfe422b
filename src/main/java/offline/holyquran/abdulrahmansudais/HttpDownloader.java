/*
 * Streams an HTTP response body into a file while reporting progress to a caller-supplied
 * callback, and deletes the file whenever the transfer does not finish. download() opens the
 * connection and sets the Accept header. It then checks the status and the MIME type before the
 * file is ever created, and copies the body in 8 KB reads. onProgress is called at the start, each
 * time the byte count reaches the next threshold, and once more at the end. The connection is
 * disconnected on every path, including exceptions.
 */
package offline.holyquran.abdulrahmansudais;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * An HTTP GET into a file, through HttpURLConnection (which honours the JVM's proxy settings).
 */
public final class HttpDownloader {

    /**
     * Told the size and, every getBufferSize() bytes, the bytes so far.
     */
    public interface ProgressCallback {
        /**
         * Bytes between two progress calls.
         */
        int getBufferSize();

        /**
         * Returns true to abort the download.
         */
        boolean onProgress(long soFar);

        /**
         * The size of the download, 0 when unknown.
         */
        void setTotalBytes(long total);
    }

    private HttpDownloader() {
    }

    /**
     * Fetches url into the file, sending accept as the Accept header. Progress is reported at the
     * start, every getBufferSize() bytes and at the end. Returns false when the callback aborts;
     * an aborted or failed download leaves no file. Throws IOException on an HTTP error or when
     * the response's MIME type is one of unacceptableMimeTypes.
     */
    public static boolean download(String url, File to, String accept, Collection<String> unacceptableMimeTypes,
            ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Sends the request; request headers must be set before this call, because the
            // connection is already connected afterwards.
            int code = connection.getResponseCode();
            // Any 2xx passes: 200 and 206 give 2, while 304 gives 3 and 404 gives 4, and both of
            // those throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            // Drops parameters and case, so "Audio/MPEG; charset=x" is compared as "audio/mpeg".
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + url);
            }
            // getContentLength() is -1 when the length is unknown or too big for an int, and the
            // callback sees that as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean complete = false;
            InputStream in = connection.getInputStream();
            // Opened only after both checks, so a refused response never creates or truncates the
            // target file.
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long soFar = 0;
                boolean aborted = callback.onProgress(0);
                // The first threshold is one buffer size past zero, independent of the 8192-byte
                // read size.
                long nextReport = callback.getBufferSize();
                int n;
                while (!aborted && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    soFar += n;
                    // With a buffer size of 65536 and full 8192-byte reads, the first report comes
                    // at 65536 and the next threshold is 131072. Short reads make a report land on
                    // the first count at or past the threshold, and the next threshold is measured
                    // from there.
                    if (soFar >= nextReport) {
                        aborted = callback.onProgress(soFar);
                        nextReport = soFar + callback.getBufferSize();
                    }
                }
                // The final report gets the total and may still abort, which deletes a fully
                // written file. It is skipped after an earlier abort.
                complete = !aborted && !callback.onProgress(soFar);
            } finally {
                out.close();
                in.close();
                // Also true when a read or write threw, so a partial file is deleted, and only
                // after both streams are closed.
                if (!complete) {
                    to.delete();
                }
            }
            return complete;
        } finally {
            connection.disconnect();
        }
    }
}
