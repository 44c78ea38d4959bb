package com.belvebex.onlinemusicnike;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
    final Audio446005 owner;
    TrackInfoFailureRunnable(Audio446005 audio446005) {
		owner = audio446005;
	}
	@Override
	public final void run()
    {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay open behind the
        // message.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
