/*
 * Fallback that opens Audio431128's info dialog 2 from the item alone. It closes progress dialog
 * 3, forgets the pending lookup and blanks every tag field.
 */
package com.jalnero.lovebird.ngetik.nekek;

final class Audio431128TrackInfoRunnable
implements Runnable{

	final Audio431128 activity;
	final AudioItem item;

	Audio431128TrackInfoRunnable(Audio431128 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Show the track info window without artist, album and year.
		activity.removeDialog(3);
		// Clearing both references leaves no lookup recorded as running.
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;

		activity.trackInfoTitle = this.item.title;
		// Only the item's own title and description are shown. The other trackInfo fields are
		// reset to empty strings.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;

		// The info window opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}	
}
