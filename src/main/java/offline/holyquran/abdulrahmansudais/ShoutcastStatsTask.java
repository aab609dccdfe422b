/*
 * Fetches the status page and parses it with ListenerStats.parse. Every failure is recorded
 * through fail and still returns the empty statistics, never null, so the listener always receives
 * some result.
 */
package offline.holyquran.abdulrahmansudais;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A live stream's statistics from its server's status page, /7.html on the stream's host. A stream
 * with no such page gives the empty statistics.
 */
public class ShoutcastStatsTask extends TrackInfoTask<String> {

    /** Enough for a status page; a server that answers with audio instead is not read on. */
    private static final int MAX_PAGE_CHARS = 4096;

    public ShoutcastStatsTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(String... streamUris) {
        String streamUri = streamUris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
            try {
                // Such servers give the page, not the stream, to a browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Fifteen seconds for connecting and fifteen more for each read.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // getResponseCode sends the request, so connection errors surface here as an
                // IOException.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    fail(streamUri, ERROR_NO_PAGE);
                    return ListenerStats.getEmptyStats();
                }
                StringBuilder page = new StringBuilder();
                try (Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                    char[] buffer = new char[1024];
                    int count;
                    // The check runs before each 1024-char read, so up to 5119 chars can be kept;
                    // cancelling the task stops further reads.
                    while (page.length() < MAX_PAGE_CHARS && !isCancelled() && (count = in.read(buffer)) != -1) {
                        page.append(buffer, 0, count);
                    }
                }
                ListenerStats stats = ListenerStats.parse(page.toString());
                if (stats == null) {
                    fail(streamUri, ERROR_BAD_PAGE);
                    return ListenerStats.getEmptyStats();
                }
                return stats;
            } finally {
                // Runs on every path, including the early returns above.
                connection.disconnect();
            }
        } catch (IOException e) {
            fail(streamUri, ERROR_UNREADABLE);
            return ListenerStats.getEmptyStats();
        }
    }
}
