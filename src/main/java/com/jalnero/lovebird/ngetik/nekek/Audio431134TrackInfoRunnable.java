/*
 * Fallback that opens Audio431134's info dialog 2 from the item alone. It closes progress dialog
 * 3, clears the pending lookup and blanks artist, album, year and shoutcast.
 */
package com.jalnero.lovebird.ngetik.nekek;

final class Audio431134TrackInfoRunnable implements Runnable {
		
		final AudioItem item;
		final Audio431134 outer;
		
		Audio431134TrackInfoRunnable(Audio431134 activity, AudioItem item) {
			this.outer = activity;
			this.item = item;
		}
		
		@Override
		public final void run() {
			outer.removeDialog(3);
			// Clearing both references leaves no lookup recorded as running.
			outer.metadataTask = null;
			outer.pendingItem = null;
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			// The info window opens scrolled to the top.
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
}
