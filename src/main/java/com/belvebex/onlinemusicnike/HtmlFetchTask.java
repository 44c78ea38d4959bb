package com.belvebex.onlinemusicnike;

/** SKELETON. */
public class HtmlFetchTask extends TrackInfoTask<String> {

    public HtmlFetchTask(Callback callback) {
        super(callback);
    }

    @Override
    protected LoadResult doInBackground(String... urls) { throw new UnsupportedOperationException("TODO"); }
}
