package com.belvebex.onlinemusicnike;

/**
 * Shows dialog 2 without looked-up info: only the title and description come from the item.
 */
final class Audio445951$18 implements Runnable {

	final Audio445951 audio;
	final AudioItem item;

	Audio445951$18(Audio445951 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.showTrackInfoDialog();
		// Here setupFabs runs before the fields are filled, and before showingTrackInfo is set.
		audio.setupFabs();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.getTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
