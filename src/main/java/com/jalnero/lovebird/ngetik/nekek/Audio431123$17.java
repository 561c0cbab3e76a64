package com.jalnero.lovebird.ngetik.nekek;

final class Audio431123$17
implements TrackInfoCallback{

	final Audio431123 activity;
	final AudioItem item;

	Audio431123$17(Audio431123 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Info window can be closed now
		activity.removeDialog(3);
		Audio431123.closeTrackInfo(activity);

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

		// Set the bitmap for album art and make it appear
		Audio431123.setTrackAlbumArtBitmap(activity);
		activity.showingTrackInfo = true;
		Audio431123.setTrackAlbumArtVisibility(activity);

		activity.showDialog(2);
	}	
}
