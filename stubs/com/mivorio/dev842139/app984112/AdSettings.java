package com.mivorio.dev842139.app984112;

/**
 * Stand-in for the ad service's settings: only the ad positions the screens name.
 */
public final class AdSettings {
    private AdSettings() {
    }

    public enum Position { CONTENT }
}
