/*
 * Ends a pending track-info lookup on audio without metadata: it removes dialog 3, clears the
 * running task and pending item, copies title and description, then shows dialog 2.
 */
package com.jalnero.lovebird.ngetik.nekek;

/**
 * Shows track info from the item alone, with every metadata field blank.
 */
final class Audio431148TrackInfoRunnable implements Runnable {
    
    final Audio431148 audio;
    final AudioItem item;
    
    Audio431148TrackInfoRunnable(Audio431148 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position is reset to 0, so the info opens at the top and not at an earlier
        // offset.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
