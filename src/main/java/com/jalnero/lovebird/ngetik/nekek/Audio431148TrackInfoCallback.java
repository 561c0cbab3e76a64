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
        // The poller is stopped before the track fields change and is restarted only after
        // showingTrackInfo is set.
        audio.removeDialog(3);
        audio.stopStatusPoller();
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
        audio.displayTrackInfo();
        audio.showingTrackInfo = true;
        audio.startStatusPoller();
        audio.showDialog(2);
    }

}
