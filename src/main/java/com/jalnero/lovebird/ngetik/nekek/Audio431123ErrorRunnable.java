/*
 * Failure handler for Audio431123's tag lookup: it closes progress dialog 3 and tells the user
 * with a long toast.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.widget.Toast;

final class Audio431123ErrorRunnable
implements Runnable{

	final Audio431123 activity;

	Audio431123ErrorRunnable(Audio431123 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Track info could not be retrieved so let the user know.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
