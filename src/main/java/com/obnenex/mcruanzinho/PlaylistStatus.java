package com.obnenex.mcruanzinho;

/**
 * Status of a playlist manager's last load, expansion or save; persisted by name.
 */
public enum PlaylistStatus {
    /**
     * Persisted by name: renaming a constant breaks values already stored.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
