/*
 * Completion callback for Audio431123's tag lookup. It closes progress dialog 3 and clears
 * metadataTask and pendingItem so that no lookup is recorded as running. It then fills the
 * activity's track fields from the item and the tags and opens info dialog 2.
 */
package com.jalnero.lovebird.ngetik.nekek;

final class Audio431123TrackInfoCallback
implements TrackInfoCallback{

	final Audio431123 activity;
	final AudioItem item;

	Audio431123TrackInfoCallback(Audio431123 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Info window can be closed now
		activity.removeDialog(3);
		// Clearing both fields lets a later request start a new lookup.
		activity.metadataTask = null; activity.pendingItem = null;

		// The title always comes from the item, even when tags were read.
		activity.trackTitle = item.title;

		// Without track info, artist, album and year become empty strings rather than null.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}

		// The shoutcast field is always cleared on this path.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		// The info window opens scrolled to the top
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

		// Runs last, after every field the dialog shows has been set.
		activity.showDialog(2);
	}	
}
