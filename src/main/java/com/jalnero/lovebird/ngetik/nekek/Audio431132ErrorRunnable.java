package com.jalnero.lovebird.ngetik.nekek;

import android.widget.Toast;

final class Audio431132ErrorRunnable implements Runnable {
    final Audio431132 activity;

    Audio431132ErrorRunnable(Audio431132 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed before the failure toast. 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
