/*
 * Reads the player type stored under "player_type" in the default preferences. The stored name is
 * matched against each PlayerType in a loop, so a missing name, or one that no constant has,
 * yields STREAM instead of throwing as valueOf would.
 */
package com.mivorio.dev842139.app984112;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
