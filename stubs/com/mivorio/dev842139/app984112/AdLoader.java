package com.mivorio.dev842139.app984112;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad, and every ad slot stays
 * empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void init() {
    }

    public static void loadAd(Activity activity, LinearLayout layout, AdSettings.Position position, boolean flag) {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
