/*
 * Fallback that opens Audio431123's info dialog 2 from the item alone. It drops progress dialog 3
 * and the pending lookup, blanks the tag fields and resets the scroll.
 */
package com.jalnero.lovebird.ngetik.nekek;

final class Audio431123TrackInfoRunnable
implements Runnable{

	final Audio431123 activity;
	final AudioItem item;

	Audio431123TrackInfoRunnable(Audio431123 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Show the track info window without artist, album and year.
		activity.removeDialog(3);
		// Clearing both fields means no lookup is left recorded as running.
		activity.metadataTask = null; activity.pendingItem = null;

		activity.trackTitle = item.title;
		// Only the item's own title and description are shown. The other fields are reset to empty
		// strings.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		// The info window opens scrolled to the top
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

		// Runs only after all track fields are set.
		activity.showDialog(2);
	}	
}
