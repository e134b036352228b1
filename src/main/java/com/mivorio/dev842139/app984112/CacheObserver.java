package com.mivorio.dev842139.app984112;

/**
 * A screen's listener for the cache's state changes.
 */
public interface CacheObserver extends AudioCacheListener.StatusListener {
}
