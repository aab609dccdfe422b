/*
 * Only constants and no behaviour; loading, expanding and saving each have a running state
 * followed by its ending states.
 */
package offline.holyquran.abdulrahmansudais;

/**
 * What a playlist manager did last; its name is stored in the manager's preferences and sent in
 * its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
