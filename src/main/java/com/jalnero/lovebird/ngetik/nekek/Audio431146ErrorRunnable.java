/*
 * Error callback for Audio431146's tag lookup, run when no track info could be read.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.widget.Toast;

/**
 * Failure path: it closes progress dialog 3 and shows a long toast.
 */
final class Audio431146ErrorRunnable implements Runnable 
{
	final Audio431146 audio;
	
	Audio431146ErrorRunnable(Audio431146 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run() 
	{
		// Dialog 3: progress
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
