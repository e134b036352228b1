/*
 * An Application subclass that installs multidex before startup and keeps static copies of the
 * application context and resources. It then runs app-wide initializers and sets up the
 * rate-the-app prompt. It counts started activities through lifecycle callbacks and tells a static
 * listener when the count rises from 0 to 1 (foreground) or falls back to 0 (background).
 */
package com.mivorio.dev842139.app984112;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import hotchemi.android.rate.AppRate;

public class MivorioApplication extends AirBopApplication {
    public static ForegroundListener foregroundListener;

    private static Context appContext;
    private static Resources resources;

    public static Context getAppContext() {
        return appContext;
    }

    // keep track of activities for app "open" and "close" events
    public int startedActivityCount = 0;

    /**
     * This forwards a foreground flag to ForegroundMonitor, and the background call needs
     * appContext to be set by onCreate.
     */
    static void dispatchForegroundState(boolean isForegroundState) {
        if (isForegroundState) {
            ForegroundMonitor.onForeground();
        } else {
            ForegroundMonitor.onBackground(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs in attachBaseContext so that classes in secondary dex files can load before
        // onCreate.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {
                // When switching between activities, the new one starts before the old one stops,
                // so the count stays above zero and no false background event fires.
                --startedActivityCount;
                if (startedActivityCount == 0) {
                    if (foregroundListener != null) {
                        foregroundListener.onForegroundChanged(false);
                    }
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                ++startedActivityCount;
                if (startedActivityCount == 1) {
                    if (foregroundListener != null) {
                        foregroundListener.onForegroundChanged(true);
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
        });

        // These are set before the initializers run, and getAppContext returns null until this
        // point.
        resources = getResources();
        appContext = getApplicationContext();
        AppInitializer.init();
        AdLoader.init();

        AppRate appRate = AppRate.with(this);
        // These are the install-day, launch-count and remind-interval thresholds that AppRate
        // checks before showing the prompt.
        appRate.setInstallDays(1);
        appRate.setLaunchTimes(0);
        appRate.setRemindInterval(2);
        appRate.setMessage(R.string.rate_popup_text);
        // record the first install date and count this launch
        appRate.monitor();
    }

    /**
     * The listener is called with true when the first activity starts and with false when the last
     * started activity stops.
     */
    public interface ForegroundListener {
        void onForegroundChanged(boolean isForeground);
    }
}
