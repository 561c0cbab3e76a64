package com.jalnero.lovebird.ngetik.nekek;

/**
 * Callback that fills the owner's track info fields from an {@link AudioItem}
 * and the received {@link TrackInfo} (if any), then shows the track info dialog.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
	
	final Audio431138 owner;
	final AudioItem item;
	
	TrackInfoReadyCallback(Audio431138 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		// The finished task and its pending track are cleared first.
		owner.metadataTask = null; owner.pendingTrack = null;
	
		owner.trackInfoTitle = item.title;
		if(info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			// Without track info, these fields become empty strings rather than null.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		// All fields are filled and the flag is set before dialog 2 is shown.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
