package com.jalnero.lovebird.ngetik.nekek;

final class Audio431132$17 implements TrackInfoCallback {
    final Audio431132 activity;

    final AudioItem item;

    Audio431132$17(Audio431132 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Resetting first keeps values from an earlier item from carrying over.
        Audio431132.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year instead of leaving them unset.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio431132.prepareTrackInfo(this.activity);
        // The flag and view are updated before dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        Audio431132.refreshTrackInfoView(this.activity);
        this.activity.showDialog(2);
    }
}
