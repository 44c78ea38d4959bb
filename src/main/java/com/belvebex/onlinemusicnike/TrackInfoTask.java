package com.belvebex.onlinemusicnike;

import android.os.AsyncTask;

/** SKELETON: the common base of the track-info fetches. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, LoadResult> {

    /** Receives what the fetch found, or null when it failed. */
    public interface Callback {
        void onResult(LoadResult result);
    }

    protected final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }
}
