package com.jalnero.lovebird.ngetik.nekek;

import android.widget.Toast;

/**
 * Runnable that closes the pending track info dialog and tells
 * the user the track info could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio431138 owner;
	TrackInfoErrorRunnable(Audio431138 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// The pending dialog is closed before the toast is shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
