package com.mivorio.dev842139.app984112;

/**
 * How audio is played; PLAYER_TYPE 0 is STREAM.
 */
public enum PlayerType {
    STREAM
}
