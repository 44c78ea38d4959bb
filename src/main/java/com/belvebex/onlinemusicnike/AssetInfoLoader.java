package com.belvebex.onlinemusicnike;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads a bundled asset's title, artist and bitrate like MetadataFetchTask; null on failure. */
public class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected LoadResult doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor file = files[0];
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return MetadataFetchTask.read(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            MetadataFetchTask.release(retriever);
            try {
                files[0].close();
            } catch (Exception ignored) {
            }
        }
    }
}
