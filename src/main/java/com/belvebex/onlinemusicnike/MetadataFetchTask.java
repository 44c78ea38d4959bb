package com.belvebex.onlinemusicnike;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's title, artist and bitrate with MediaMetadataRetriever; null on failure. */
public class MetadataFetchTask extends TrackInfoTask<String> {

    public MetadataFetchTask(Callback callback) {
        super(callback);
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /** Song title = the title, "artist - title" when both are known; bitrate in kbps. */
    static LoadResult read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        LoadResult result = new LoadResult();
        if (title != null && title.length() > 0) {
            result.songTitle = artist != null && artist.length() > 0 ? artist + " - " + title : title;
        }
        if (bitrate != null) {
            result.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        return result;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
