package rating.lib.core;

import android.content.Context;

/**
 * Stand-in for the rating-prompt library: it keeps the thresholds the app sets and shows nothing.
 * Its counts live in the "android_rate_pref_file" preferences (see RatePreferences).
 */
public class RatePrompt {
    private static RatePrompt instance;

    public int installDays;
    public int launchTimes;
    public int remindInterval;
    public final DialogOptions dialogOptions = new DialogOptions();
    public final Context context;

    private RatePrompt(Context context) {
        this.context = context;
    }

    public static synchronized RatePrompt getInstance(Context context) {
        // One instance per application; a new application (as each test makes) gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new RatePrompt(context.getApplicationContext());
        }
        return instance;
    }

    public static class DialogOptions {
        public int messageTextResId;
    }
}
