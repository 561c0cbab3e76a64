package com.jalnero.lovebird.ngetik.nekek;

/**
 * Lookup listener bound to one AudioItem of Audio431132. It passes a loaded TrackInfo2 to
 * showTrackInfoDialog along with that item, and it stores failing page URLs in the activity's
 * lastBadUrl.
 */
final class Audio431132LoadListener implements HtmlMetadataTask.AudioLoadListener {
    
    final Audio431132 activity;
    final AudioItem item;

    Audio431132LoadListener(Audio431132 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
        // The item is fixed per listener, so a result always goes with the item whose lookup
        // produced it, even if the selection has changed.
        this.activity.showTrackInfoDialog(this.item, trackInfo);
    }

    @Override
    public final void onStatus(String url, int code) {
        // Only failure codes -3 and -1 keep the returned string as lastBadUrl. Other codes leave
        // the previous value.
        if (code == HtmlMetadataTask.STATUS_BAD_PAGE || code == HtmlMetadataTask.STATUS_NO_PAGE) {
            this.activity.lastBadUrl = url;
        }
    }
}
