/*
 * Checks in the background whether MediaMetadataRetriever can open a bundled asset's descriptor.
 * It hands back LoadResult.empty() on success and null on any failure.
 */
package com.belvebex.onlinemusicnike;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Opens a bundled asset like MetadataFetchTask: LoadResult.empty(), null on failure. */
public class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected LoadResult doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used. Its offset and length matter because an asset can
            // sit inside the APK file rather than in a file of its own.
            AssetFileDescriptor file = files[0];
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return LoadResult.empty();
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every outcome: the retriever is released and the descriptor closed even when
            // setDataSource throws. A failure to close is ignored.
            MetadataFetchTask.release(retriever);
            try {
                files[0].close();
            } catch (Exception ignored) {
            }
        }
    }
}
