/*
 * Completion callback for Audio431134's tag lookup. It clears the activity's metadataTask and
 * pendingItem, copies the item's title and description and any tags into the trackInfo fields,
 * resets the scroll and opens dialog 2.
 */
package com.jalnero.lovebird.ngetik.nekek;

final class Audio431134TrackInfoCallback implements TrackInfoCallback {
		
		/**
		 * The activity whose fields are filled.
		 */
		final Audio431134 outer;

		/**
		 * The item whose title and description are shown.
		 */
		final AudioItem item;
		
		Audio431134TrackInfoCallback(Audio431134 activity, AudioItem item) {
			outer = activity;
			this.item = item;
		}
		
		/**
		 * Removes dialog 3 and shows dialog 2 filled from item and trackInfo. A null trackInfo
		 * sets artist, album and year to empty strings instead of null.
		 */
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			outer.removeDialog(3);
			outer.metadataTask = null;
			outer.pendingItem = null;
			outer.trackInfoTitle = item.title;
			if (trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
}
