package com.belvebex.onlinemusicnike;

/**
 * Handles the looked-up track info: replaces dialog 3 with dialog 2, filled from the result.
 */
final class Audio445951$17 implements ResultCallback {

	final Audio445951 audio;
	final AudioItem item;

	Audio445951$17(Audio445951 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo result) {
		audio.removeDialog(3);
		audio.showTrackInfoDialog();

		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year rather than keeping values from an earlier
		// track.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.getTrackInfo();
		audio.showingTrackInfo = true;
		audio.setupFabs();
		audio.showDialog(2);
	}
}
