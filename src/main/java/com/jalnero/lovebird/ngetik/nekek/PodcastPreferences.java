/*
 * Reads no stored setting: getPlayerType returns STREAM for every caller and context.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.content.Context;

/**
 * The player settings of the app. This app only streams, it has no setting to choose otherwise.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
