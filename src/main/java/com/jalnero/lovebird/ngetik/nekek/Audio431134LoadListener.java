package com.jalnero.lovebird.ngetik.nekek;

/** Receives results from HtmlMetadataTask. */
final class Audio431134LoadListener implements HtmlMetadataTask.AudioLoadListener {
		
		/**
		 * The activity whose dialog and fields this listener updates.
		 */
		final Audio431134 outer;

		final AudioItem item;
		
		Audio431134LoadListener(Audio431134 activity, AudioItem item) {
			outer = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
			// The item comes from construction, so the result is paired with the item the lookup
			// began for.
			outer.showTrackInfo(item, trackInfo);
		}

		@Override
		public final void onStatus(String lastUrl, int errCode) {
			// Only error codes -3 and -1 record lastUrl in lastBadUrl. All other codes are
			// ignored.
			if ((errCode == HtmlMetadataTask.STATUS_BAD_PAGE) || (errCode == HtmlMetadataTask.STATUS_NO_PAGE)){
				outer.lastBadUrl = lastUrl;
			}
		}
}
