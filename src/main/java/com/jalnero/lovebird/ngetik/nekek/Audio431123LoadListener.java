/*
 * Lookup listener bound to one AudioItem of Audio431123. It passes the loaded TrackInfo2 to
 * showTrackInfo along with that item, and it records failing page URLs in the activity's
 * lastBadUrl.
 */
package com.jalnero.lovebird.ngetik.nekek;

final class Audio431123LoadListener
implements HtmlMetadataTask.AudioLoadListener{

	final Audio431123 activity;
	final AudioItem item;

	Audio431123LoadListener(Audio431123 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
		// The item is fixed at construction, so each result is paired with the item its lookup was
		// started for.
		activity.showTrackInfo(item, trackInfo2);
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
