package com.mivorio.dev842139.app984112;

/**
 * A track's own tags.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
