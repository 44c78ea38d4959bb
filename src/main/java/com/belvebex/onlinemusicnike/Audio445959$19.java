package com.belvebex.onlinemusicnike;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio445959$19
    implements Runnable
{

    final Audio445959 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }

    Audio445959$19(Audio445959 audio)
    {
        this$0 = audio;
    }
}
