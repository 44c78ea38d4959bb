package com.belvebex.onlinemusicnike;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {

    TrackInfoErrorRunnable(final Audio445966 outer) {
        this.outer = outer;
    }

    @Override
    public final void
    run() {
        // Dialog 3 is dismissed before the toast is shown.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }

    private final Audio445966 outer;
}
