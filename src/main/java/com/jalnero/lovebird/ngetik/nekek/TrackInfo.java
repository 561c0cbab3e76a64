/*
 * A plain mutable holder of four tag strings, with public fields and no logic.
 */
package com.jalnero.lovebird.ngetik.nekek;

/**
 * Tags read from an audio file: title, artist, album and year. A tag the file lacks is null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
