/*
 * States of loading, expanding and saving a playlist; because the name is what gets stored,
 * renaming a constant breaks stored values.
 */
package com.belvebex.onlinemusicnike;

/** Where a playlist manager is with its playlist; its name is kept in the manager's preferences. */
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
