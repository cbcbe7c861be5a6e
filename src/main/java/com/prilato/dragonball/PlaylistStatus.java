/*
 * The states of a playlist as it is loaded, expanded and saved, plus UNKNOWN, FRESH, STALE and
 * NOT_FOUND.
 */
package com.prilato.dragonball;

/**
 * The status a PlaylistManager stores in its preferences and sends with its broadcasts.
 */
public enum PlaylistStatus
{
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
