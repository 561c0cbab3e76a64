/*
 * Fallback for Audio431146 that skips tags entirely: it closes progress dialog 3, clears the
 * pending lookup and opens info dialog 2.
 */
package com.jalnero.lovebird.ngetik.nekek;

/**
 * Shows the info dialog with only the item's title and description.
 */
final class Audio431146TrackInfoRunnable implements Runnable
{
	final Audio431146 audio;
	final AudioItem item;
	
	Audio431146TrackInfoRunnable(Audio431146 audio, AudioItem item) 
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		// Dialog 3: progress, dialog 2: track info
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// Clearing both references leaves no lookup recorded as running.
		audio.pendingTrackItem = null;
		
		audio.trackInfoTitle = item.title;
		// Cleared so values from an earlier track are not shown.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The info window opens scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
