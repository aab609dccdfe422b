package offline.holyquran.abdulrahmansudais;

/**
 * How an episode that is not downloaded yet is played.
 */
public enum PlayerMode {
    /** Played from its web address while it loads. */
    STREAM,
    /** Downloaded into the cache first, then played from the file. */
    DOWNLOAD_FIRST
}
