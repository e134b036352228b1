package com.mivorio.dev842139.app984112;

import android.content.Context;

/**
 * Hears the app open and close, and keeps when each last happened.
 */
final class ForegroundMonitor {
    static volatile boolean inForeground;
    static volatile long lastOpened;
    static volatile long lastClosed;

    private ForegroundMonitor() {
    }

    static void onForeground() {
        inForeground = true;
        lastOpened = System.currentTimeMillis();
    }

    static void onBackground(Context context) {
        inForeground = false;
        lastClosed = System.currentTimeMillis();
    }
}
