/*
 * Failure handler for Audio431128's tag lookup: it closes progress dialog 3 and shows a long toast
 * saying the track info could not be read.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.widget.Toast;

final class Audio431128ErrorRunnable
implements Runnable{

	final Audio431128 activity;

	Audio431128ErrorRunnable(Audio431128 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Track info could not be retrieved so let the user know.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
