package com.mivorio.dev842139.app984112;

import android.preference.PreferenceManager;

/**
 * The cache settings, kept in the default preferences; safe to read off the main thread.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    /** Whether audio files are cached at all; on by default. */
    public static boolean verifyCachedFiles() {
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext())
                .getBoolean("verify_cached_files", true);
    }

    /** Whether tracks queued for the cache download by themselves; off by default. */
    public static boolean autoDownloadQueued() {
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext())
                .getBoolean("auto_download_queued", false);
    }
}
