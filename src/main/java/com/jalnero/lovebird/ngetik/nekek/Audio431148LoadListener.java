package com.jalnero.lovebird.ngetik.nekek;

/**
 * Forwards metadata loaded for one item to audio. lastBadUrl is left unchanged for result codes
 * other than -3 and -1.
 */
final class Audio431148LoadListener implements HtmlMetadataTask.AudioLoadListener {
	
    final Audio431148 audio;
    final AudioItem item;
    
    Audio431148LoadListener(Audio431148 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 info) {
        audio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onStatus(String url, int code) {
        // Only these result codes keep the returned text
        if ((code == HtmlMetadataTask.STATUS_BAD_PAGE) || (code == HtmlMetadataTask.STATUS_NO_PAGE)) {
            audio.lastBadUrl = url;
        }
    }
	
}
