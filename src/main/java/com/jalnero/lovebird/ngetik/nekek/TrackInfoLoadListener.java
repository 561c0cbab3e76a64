package com.jalnero.lovebird.ngetik.nekek;

/**
 * An {@code AudioLoadListener} that passes the loaded metadata of an
 * {@link AudioItem} on to its owner, and keeps the stream URL of certain
 * failed responses.
 */
final class TrackInfoLoadListener implements HtmlMetadataTask.AudioLoadListener {
	
	final Audio431138 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio431138 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo2 info) {
		// Passes the loaded info on unchanged.
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onStatus(final String url, final int code) {
		// Only these two response codes keep the returned URL
		if((code == HtmlMetadataTask.STATUS_BAD_PAGE) ||
				(code == HtmlMetadataTask.STATUS_NO_PAGE)) {
			// Only responses -3 and -1 store the URL. Any other code leaves the previous
			// lastBadUrl in place.
			owner.lastBadUrl = url;
		}
	}
}
