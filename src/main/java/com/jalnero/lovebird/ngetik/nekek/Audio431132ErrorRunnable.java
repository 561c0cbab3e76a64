/*
 * Failure handler for Audio431132's tag lookup: it closes the progress dialog named by
 * DIALOG_GETTING_TRACK_INFO and shows a long error toast.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.widget.Toast;

final class Audio431132ErrorRunnable implements Runnable {
    final Audio431132 activity;

    Audio431132ErrorRunnable(Audio431132 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio431132.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
