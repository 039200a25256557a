package com.calvilin.masterketawaayam;

/**
 * What a playlist manager is doing, or how its last job ended.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * Loading, saving and expanding each have a running state and end states.
     */
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
