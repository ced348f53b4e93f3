package com.dranorex.fnddjtare;

/**
 * Every status that the playlist services set. The name is stored in shared preferences and sent
 * in the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
