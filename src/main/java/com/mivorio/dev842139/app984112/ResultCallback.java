package com.mivorio.dev842139.app984112;

/**
 * Receives a track's own tags, or null when it has none.
 */
public interface ResultCallback {
    void onResult(TrackInfo info);
}
