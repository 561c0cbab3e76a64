/*
 * Fallback that opens Audio431132's DIALOG_SHOW_TRACK_INFO from the item alone. It closes the
 * progress dialog and clears currentTask and pendingTrackItem first.
 */
package com.jalnero.lovebird.ngetik.nekek;

final class Audio431132TrackInfoRunnable implements Runnable {
    final Audio431132 activity;

    final AudioItem item;

    Audio431132TrackInfoRunnable(Audio431132 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio431132.DIALOG_GETTING_TRACK_INFO);
        // Clearing both references leaves no lookup recorded as running.
        this.activity.currentTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Only the title and description come from the item, and every tag field is blanked.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The info window opens scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // The dialog opens only after every field it shows has been set.
        this.activity.showDialog(Audio431132.DIALOG_SHOW_TRACK_INFO);
    }
}
