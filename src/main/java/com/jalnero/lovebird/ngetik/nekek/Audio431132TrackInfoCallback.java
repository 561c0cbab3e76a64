/*
 * Completion callback for Audio431132's tag lookup. It replaces the DIALOG_GETTING_TRACK_INFO
 * progress dialog with DIALOG_SHOW_TRACK_INFO. Before showing the dialog it clears currentTask and
 * pendingTrackItem and fills every trackInfo field of the activity: the title and description from
 * the item, and artist, album and year from the tags, or blank when there are none. For example, a
 * null result gives the item's title, empty artist, album and year, and the item's description.
 */
package com.jalnero.lovebird.ngetik.nekek;

final class Audio431132TrackInfoCallback implements TrackInfoCallback {
    final Audio431132 activity;

    final AudioItem item;

    Audio431132TrackInfoCallback(Audio431132 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio431132.DIALOG_GETTING_TRACK_INFO);
        // Resetting first keeps values from an earlier item from carrying over.
        this.activity.currentTask = null;
        this.activity.pendingTrackItem = null;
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
        // The info window opens scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        // The flag is set before the dialog is shown.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio431132.DIALOG_SHOW_TRACK_INFO);
    }
}
