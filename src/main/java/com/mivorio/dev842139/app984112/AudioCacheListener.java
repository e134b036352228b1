package com.mivorio.dev842139.app984112;

/**
 * Keeps the cache state of the tracks it is told about.
 */
public interface AudioCacheListener {
    void setProgress(String uri, int progress);

    void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setCached(String uri, boolean cached);

    /** Hears each change of a track's cache state. */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
