package com.belvebex.onlinemusicnike;

/**
 * Playback listener for one item; a successful load updates the playlist from this item.
 */
final class Audio445951$16 implements TrackLoader.PlaybackListener {

	final Audio445951 audio;
	final AudioItem item;

	Audio445951$16(Audio445951 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		audio.updatePlaylistFromOnLoaded(item, result);
	}

	@Override
	public final void onFailed(String badhtml, int httpstatus) {
		boolean foundlist = false;
		// Only statuses -3 and -1 keep the failed page; other failures leave lastBadHtml as it
		// was.
		if (httpstatus == -3) {
			foundlist = true;
		} else if (httpstatus == -1) {
			foundlist = true;
		}

		if (foundlist) {
			audio.lastBadHtml = badhtml;
		}
	}

}
