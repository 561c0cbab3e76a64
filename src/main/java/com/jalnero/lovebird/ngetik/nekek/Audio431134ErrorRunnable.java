/*
 * Failure handler for Audio431134's tag lookup: it closes progress dialog 3 and shows a long error
 * toast.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.widget.Toast;

final class Audio431134ErrorRunnable implements Runnable {

		final Audio431134 outer;
		Audio431134ErrorRunnable(Audio431134 activity) {
			outer = activity;
		}
		
		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
