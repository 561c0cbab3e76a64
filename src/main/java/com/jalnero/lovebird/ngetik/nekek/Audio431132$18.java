package com.jalnero.lovebird.ngetik.nekek;

final class Audio431132$18 implements Runnable {
    final Audio431132 activity;

    final AudioItem item;

    Audio431132$18(Audio431132 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio431132.resetTrackInfo(this.activity);
        // Unlike the callback path, the view is refreshed while the fields are still reset, before
        // title and description are filled in.
        Audio431132.refreshTrackInfoView(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Only the title and description come from the item, and every tag field is blanked.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio431132.prepareTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
