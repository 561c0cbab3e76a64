/*
 * Lookup listener for Audio431146. It passes a loaded TrackInfo2 to loadTrackInfo along with its
 * item, and it records failing page URLs in lastBadUrl.
 */
package com.jalnero.lovebird.ngetik.nekek;

/**
 * Listener bound to one item; the loaded track info goes to audio for that item.
 */
final class Audio431146LoadListener implements HtmlMetadataTask.AudioLoadListener
{
	final Audio431146 audio;
	final AudioItem item;
	
	Audio431146LoadListener(Audio431146 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 info) 
	{
		// The item is the one given at construction, so a result cannot be paired with a later
		// selection.
		audio.loadTrackInfo(item, info);
	}

	@Override
	public final void onStatus(String url, int response) 
	{
		// Remember the page for the error responses -3 and -1
		if ((response == HtmlMetadataTask.STATUS_BAD_PAGE) || (response == HtmlMetadataTask.STATUS_NO_PAGE)) {
			// Only the latest failing URL is kept; other responses leave it unchanged.
			audio.lastBadUrl = url;
		}
	}
}
