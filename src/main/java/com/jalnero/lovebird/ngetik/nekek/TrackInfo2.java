/*
 * A mutable status record whose integers start at 0 and whose title starts empty, so a fresh
 * instance reads as offline.
 */
package com.jalnero.lovebird.ngetik.nekek;

/**
 * Status of a SHOUTcast stream as its 7.html page gives it: listener counts, stream status
 * (0 = offline), bitrate and the song on air. {@link #empty()} is the one instance that stands
 * for "no information".
 */
public class TrackInfo2 {
    /**
     * Every caller of empty() gets this same object, so writing its public fields would change it
     * for all of them.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static TrackInfo2 empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
