/*
 * Negative times print as 0:00, and minutes are not capped. For example, 125000 ms is 125 s, which
 * prints as 2:05.
 */
package com.jalnero.lovebird.ngetik.nekek;

import java.util.Locale;

/**
 * Formats a play time in milliseconds as "m:ss".
 */
public class TimeFormat {
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
