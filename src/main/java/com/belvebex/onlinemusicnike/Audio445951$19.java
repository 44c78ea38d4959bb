package com.belvebex.onlinemusicnike;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user with a long toast.
 */
final class Audio445951$19 implements Runnable {

	final Audio445951 audio;

	Audio445951$19(Audio445951 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		// unable to get info
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
