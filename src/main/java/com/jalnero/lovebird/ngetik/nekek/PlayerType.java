package com.jalnero.lovebird.ngetik.nekek;

/**
 * How the player gets its tracks.
 */
public enum PlayerType {
    STREAM
}
