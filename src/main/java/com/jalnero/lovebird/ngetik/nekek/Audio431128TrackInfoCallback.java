/*
 * Completion callback for Audio431128's tag lookup. It closes progress dialog 3 and clears
 * trackInfoTask and pendingTrackInfoItem so that no lookup stays recorded. It then copies the
 * item's title and description and any tags into the activity and opens info dialog 2.
 */
package com.jalnero.lovebird.ngetik.nekek;

final class Audio431128TrackInfoCallback
implements TrackInfoCallback{

	final Audio431128 activity;
	final AudioItem item;

	Audio431128TrackInfoCallback(Audio431128 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Info window can be closed now
		activity.removeDialog(3);
		// Both references are cleared before the dialog opens, so a new request can start its own
		// lookup.
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;

		activity.trackInfoTitle = item.title;

		// Without track info, artist, album and year become empty strings rather than null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		// The shoutcast field is always cleared on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// The info window opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

		// The dialog opens only after every field it shows has been set.
		activity.showDialog(2);
	}	
}
