package com.mivorio.dev842139.app984112;

/**
 * Joins the application's start-up: called from MivorioApplication.onCreate once the app context
 * is set.
 */
final class AppInitializer {
    private AppInitializer() {
    }

    static void init() {
        MivorioApplication.foregroundListener = new MivorioApplication.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean isForeground) {
                MivorioApplication.dispatchForegroundState(isForeground);
            }
        };
    }
}
