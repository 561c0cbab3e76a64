/*
 * Runnable that removes dialog 3 from audio and shows a long toast saying that track info could
 * not be fetched.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.widget.Toast;

final class Audio431148ErrorRunnable implements Runnable {

    final Audio431148 audio;

    Audio431148ErrorRunnable(Audio431148 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
