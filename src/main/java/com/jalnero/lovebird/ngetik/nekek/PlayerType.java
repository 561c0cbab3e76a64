/*
 * A single player kind; PodcastPreferences always returns STREAM.
 */
package com.jalnero.lovebird.ngetik.nekek;

/**
 * Kind of player the screens ask for.
 */
public enum PlayerType {
    STREAM
}
