/*
 * Each operation's values start with its in-progress state; UNKNOWN comes before any step.
 */
package com.vellalix;

/**
 * The status a PlaylistManager stores after each step of a LOAD, EXPAND or SAVE.
 */
public enum LoadStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
