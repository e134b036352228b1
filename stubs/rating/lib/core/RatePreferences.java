package rating.lib.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the rating-prompt library's preference store: the "android_rate_pref_file"
 * preferences, with the launch count under "android_rate_launch_times".
 */
public final class RatePreferences {
    private static final String PREF_FILE = "android_rate_pref_file";
    private static final String LAUNCH_TIMES = "android_rate_launch_times";

    private RatePreferences() {
    }

    public static SharedPreferences.Editor editor(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
    }

    public static int getLaunchTimes(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getInt(LAUNCH_TIMES, 0);
    }
}
