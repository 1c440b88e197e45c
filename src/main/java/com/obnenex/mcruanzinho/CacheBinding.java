package com.obnenex.mcruanzinho;

/**
 * What the screens may ask of the offline cache (AudioCacheService implements it).
 */
public interface CacheBinding {
    boolean isInCache(String url);

    boolean hasItem(String url);

    CacheItem getCacheItem(String url);

    void setCurrentFile(String filename);

    /**
     * The service's own items win over the file's; a file is merged only once.
     */
    void requestLoadAndMerge(String filename);

    /**
     * Hears every change of a cache item.
     */
    interface Listener {
        void onStateChanged(String url, CacheItem.CacheState state);
    }
}
