package com.belvebex.onlinemusicnike;

import android.content.res.AssetFileDescriptor;

/** SKELETON. */
public class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected LoadResult doInBackground(AssetFileDescriptor... files) { throw new UnsupportedOperationException("TODO"); }
}
