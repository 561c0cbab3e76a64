package com.jalnero.lovebird.ngetik.nekek;

final class Audio431128$18
implements Runnable{

	final Audio431128 activity;
	final AudioItem item;

	Audio431128$18(Audio431128 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Show the track info window without artist, album and year.
		activity.removeDialog(3);
		Audio431128.closeTrackInfo(activity);
		// Here visibility is updated before showingTrackInfo is set, the reverse of the order used
		// in the TrackInfoCallback path.
		Audio431128.setTrackAlbumArtVisibility(activity);

		activity.trackInfoTitle = this.item.title;
		// Only the item's own title and description are shown. The other trackInfo fields are
		// reset to empty strings.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;

		// Set the bitmap for album art and make it appear
		Audio431128.setTrackAlbumArtBitmap(activity);
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}	
}
