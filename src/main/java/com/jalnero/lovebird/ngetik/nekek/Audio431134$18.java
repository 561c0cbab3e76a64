package com.jalnero.lovebird.ngetik.nekek;

final class Audio431134$18 implements Runnable {
		
		final AudioItem item;
		final Audio431134 outer;
		
		Audio431134$18(Audio431134 dis, AudioItem item) {
			this.outer = dis;
			this.item = item;
		}
		
		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.clearTrackInfo();
			outer.prepareTrackInfoDialog();
			outer.trackTitle = item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
			outer.trackShoutcast = "";
			outer.trackDescription = item.description;
			outer.setPositiveButtonText();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
}
