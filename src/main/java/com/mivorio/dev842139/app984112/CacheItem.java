package com.mivorio.dev842139.app984112;

/**
 * What the cache knows of one track: whether its file is here, the file's name in the cache
 * folder, its state, and the saved playback position.
 */
public class CacheItem {
    /** The states are broadcast by name. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public final String uri;
    public boolean downloaded;
    /** A bare file name inside the cache folder; "" when none. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** The saved playback position, in ms. */
    public int progress;
    /** When the item last changed, in ms. */
    long changed;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
