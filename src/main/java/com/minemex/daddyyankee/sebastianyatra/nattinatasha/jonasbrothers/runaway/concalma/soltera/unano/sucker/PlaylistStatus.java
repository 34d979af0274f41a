package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

/**
 * The status of a playlist manager's last operation. The names are stored in the manager's
 * preferences and sent as strings in its broadcasts, so they must stay stable.
 */
public enum PlaylistStatus {
    /**
     * Renaming or removing a constant breaks the stored and broadcast names that readers parse
     * back.
     */
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVED,
    ERROR_SAVING
}
