/*
 * Base for AsyncTask fetches that produce a LoadResult: a subclass supplies doInBackground, and
 * its result, null on failure, reaches the callback on the main thread.
 */
package com.belvebex.onlinemusicnike;

import android.os.AsyncTask;

/** The common base of the track-info fetches: the result (null on failure) goes to the callback. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, LoadResult> {

    /** Receives what the fetch found, or null when it failed. */
    public interface Callback {
        void onResult(LoadResult result);
    }

    /**
     * Called without a null check, so it must be set.
     */
    protected final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /** Not called when the task was cancelled. */
    @Override
    protected void onPostExecute(LoadResult result) {
        callback.onResult(result);
    }
}
