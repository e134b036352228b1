package com.mivorio.dev842139.app984112;

import android.content.Context;

/**
 * Hears the app open and close, and keeps whether it is open.
 */
final class ForegroundMonitor {
    static volatile boolean inForeground;

    private ForegroundMonitor() {
    }

    static void onForeground() {
        inForeground = true;
    }

    static void onBackground(Context context) {
        inForeground = false;
    }
}
