package com.jalnero.lovebird.ngetik.nekek;

/**
 * A {@code Runnable} that fills the owner's track info fields with
 * only the title and description of an {@link AudioItem}, then shows
 * the track info dialog.
 */
final class FallbackTrackInfoRunnable implements Runnable {
	final Audio431138 owner;
	final AudioItem item; 
	
	FallbackTrackInfoRunnable(Audio431138 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.metadataTask = null; owner.pendingTrack = null;
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		// Only title and description come from the item; the other fields are empty strings.
		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);		
	}
}
