/*
 * Ends a pending track-info lookup on audio: it removes dialog 3, clears the task and pending
 * item, fills the track-info fields from the item and the returned TrackInfo, then shows dialog 2.
 */
package com.jalnero.lovebird.ngetik.nekek;

final class Audio431148TrackInfoCallback implements TrackInfoCallback {
    
    final Audio431148 audio;
    final AudioItem item;
    
    Audio431148TrackInfoCallback(Audio431148 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
