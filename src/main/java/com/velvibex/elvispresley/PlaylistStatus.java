/*
 * Lists the states of a playlist's load, expansion and save, from in progress through success to
 * error or cancel.
 */
package com.velvibex.elvispresley;

/** What a playlist manager last did; the names are stored and broadcast. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
