/*
 * Checks in the background whether a remote URL can be opened as media. If setDataSource succeeds
 * the result is LoadResult.empty(); if it throws, the result is null.
 */
package com.belvebex.onlinemusicnike;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Opens a remote file with MediaMetadataRetriever. A file has no stream status for the screens to
 * show, so it gives LoadResult.empty(); null on failure.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    public MetadataFetchTask(Callback callback) {
        super(callback);
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passing a header map selects the overload of setDataSource that takes a remote URL.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return LoadResult.empty();
        } catch (Exception e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /**
     * Errors from release are swallowed so they cannot replace the result already chosen in
     * doInBackground.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
