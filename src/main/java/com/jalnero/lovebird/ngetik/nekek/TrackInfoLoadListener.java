package com.jalnero.lovebird.ngetik.nekek;

/**
 * An {@code AudioLoadListener} that passes the loaded metadata of an
 * {@link AudioItem} on to its owner, and keeps the HTML of certain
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
	public final void onTrackInfoLoaded(final TrackInfo2 ti) {
		// Passes the loaded info on unchanged.
		owner.showTrackInfo(item, ti);
	}

	@Override
	public final void onStatus(final String badHtml, final int metaDataHandlerResponse) {
		// Only these two response codes keep the returned HTML
		if((metaDataHandlerResponse == -3) ||
				(metaDataHandlerResponse == -1)) {
			// Only responses -3 and -1 store the HTML. Any other code leaves the previous
			// lastBadHtml in place.
			owner.lastBadHtml = badHtml;
		}
	}
}
