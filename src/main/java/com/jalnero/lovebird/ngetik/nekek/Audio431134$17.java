package com.jalnero.lovebird.ngetik.nekek;

final class Audio431134$17 implements TrackInfoCallback {
		
		final Audio431134 outer;

		final AudioItem item;
		
		Audio431134$17(Audio431134 dis, AudioItem item) {
			outer = dis;
			this.item = item;
		}
		
		/**
		 * Removes dialog 3 and shows dialog 2 filled from item and trackInfo. A null trackInfo
		 * sets artist, album and year to empty strings instead of null.
		 */
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			outer.removeDialog(3);
			outer.clearTrackInfo();
			outer.trackTitle = item.title;
			if (trackInfo != null) {
				outer.trackArtist = trackInfo.artist;
				outer.trackAlbum = trackInfo.album;
				outer.trackYear = trackInfo.year;
			} else {
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackYear = "";
			}
			outer.trackShoutcast = "";
			outer.trackDescription = item.description;
			outer.setPositiveButtonText();
			outer.showingTrackInfo = true;
			outer.prepareTrackInfoDialog();
			outer.showDialog(2);
		}
}
