/*
 * Completion callback for Audio431146's tag lookup. It clears trackInfoTask and pendingTrackItem,
 * fills the trackInfo fields from the item and any tags, and then opens the dialog.
 */
package com.jalnero.lovebird.ngetik.nekek;

/**
 * Track info callback for one item: it replaces progress dialog 3 with info dialog 2.
 */
final class Audio431146TrackInfoCallback implements TrackInfoCallback 
{
	final Audio431146 audio;
	final AudioItem item;
	
	Audio431146TrackInfoCallback(Audio431146 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		// Dialog 3: progress, dialog 2: track info
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// Both references are cleared before the dialog opens, so a new request can start its own
		// lookup.
		audio.pendingTrackItem = null;
		
		audio.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog with the item's title and description. Missing
		// fields become empty strings, not null.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The info window opens scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
