/*
 * Lookup listener bound to one AudioItem of Audio431128. It passes the loaded TrackInfo2 to
 * loadTrackInfo along with that item, and it records failing page URLs in lastBadUrl.
 */
package com.jalnero.lovebird.ngetik.nekek;

final class Audio431128LoadListener
implements HtmlMetadataTask.AudioLoadListener{

	final Audio431128 activity;
	final AudioItem item;

	Audio431128LoadListener(Audio431128 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
		// The item was fixed at construction, so the result cannot be paired with a later
		// selection.
		activity.loadTrackInfo(item, trackInfo);
	}

	@Override
	public final void onStatus(String url, int code) {
		// Only status codes -3 and -1 store the url in lastBadUrl. Other codes leave it
		// unchanged.
		if (code == HtmlMetadataTask.STATUS_BAD_PAGE || code == HtmlMetadataTask.STATUS_NO_PAGE) {
			activity.lastBadUrl = url;
		}
	}
}
