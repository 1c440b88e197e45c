package com.obnenex.mcruanzinho;

/**
 * The offline cache's record of one track URL.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    // the cached file is there
    public boolean stale;
    public String fileName = "";
    // the saved playback position
    int progress;

    /**
     * The shared record of a URL that has none; not to be changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
