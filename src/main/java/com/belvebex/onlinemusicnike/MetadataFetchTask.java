package com.belvebex.onlinemusicnike;

/** SKELETON. */
public class MetadataFetchTask extends TrackInfoTask<String> {

    public MetadataFetchTask(Callback callback) {
        super(callback);
    }

    @Override
    protected LoadResult doInBackground(String... urls) { throw new UnsupportedOperationException("TODO"); }
}
