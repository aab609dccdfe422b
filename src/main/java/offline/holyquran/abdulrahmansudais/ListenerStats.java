/*
 * Parses a stream server's status line into listener counts, bitrate and the current title, and
 * provides one shared instance that stands for no statistics.
 */
package offline.holyquran.abdulrahmansudais;

/**
 * A live stream's server statistics, as its SHOUTcast-style status page (7.html) gives them: one
 * line "current listeners,stream status,peak,max,unique listeners,bitrate,song title".
 */
public class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats();

    /** Non-zero while the stream is on the air. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String serverTitle = "";

    /**
     * The one "no statistics" value; callers compare with it by reference.
     */
    public static ListenerStats getEmptyStats() {
        return EMPTY;
    }

    /**
     * The title the server gives for what it plays now; never null.
     */
    public String getServerTitle() {
        return serverTitle;
    }

    /**
     * Reads a status page; null when it holds no statistics line.
     */
    static ListenerStats parse(String page) {
        // Tags are stripped, and the limit of 7 keeps commas inside the title:
        // "<body>12,1,30,100,8,128,Title, Part 2</body>" gives the title "Title, Part 2".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ListenerStats stats = new ListenerStats();
        try {
            // Fields are read in page order, so the second one is the status and the fifth is the
            // unique count.
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.serverStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A single non-numeric count rejects the whole line instead of leaving a partly filled
            // result.
            return null;
        }
        stats.serverTitle = fields[6].trim();
        return stats;
    }
}
