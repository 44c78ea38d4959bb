package com.belvebex.onlinemusicnike;

import android.content.Context;

import java.io.IOException;

/** SKELETON: signatures agreed for all callers; bodies to be written. */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String name;
    /** The assets folder of the playlist's local tracks. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState;

    // Settings that the playlist managers carry over from a playlist to its expansion.
    public String description, author, category, genre, link, image, date, cacheDir, url, path,
            sourceUrl, fileUrl, titleUrl, descriptionUrl, options, attributes, properties, metadata;
    public int count;

    public static boolean isExpandable(Context context, int typesRes, int filesRes) { throw new UnsupportedOperationException("TODO"); }

    public static void prepare() { throw new UnsupportedOperationException("TODO"); }

    public int size() { throw new UnsupportedOperationException("TODO"); }

    public AudioItem getItem(int index) { throw new UnsupportedOperationException("TODO"); }

    public int getCurrentIndex() { throw new UnsupportedOperationException("TODO"); }

    public AudioItem getCurrentItem() { throw new UnsupportedOperationException("TODO"); }

    public void setCurrentIndex(int index) { throw new UnsupportedOperationException("TODO"); }

    public boolean isValidIndex(int index) { throw new UnsupportedOperationException("TODO"); }

    /** True when index is the current track's index. */
    public boolean isCurrentIndex(int index) { throw new UnsupportedOperationException("TODO"); }

    public String getUrl(int index) { throw new UnsupportedOperationException("TODO"); }

    public int indexOf(AudioItem item) { throw new UnsupportedOperationException("TODO"); }

    public int indexOfUrl(String url) { throw new UnsupportedOperationException("TODO"); }

    public void shuffle() { throw new UnsupportedOperationException("TODO"); }

    public boolean previous() { throw new UnsupportedOperationException("TODO"); }

    public boolean advance(AdvanceReason reason) { throw new UnsupportedOperationException("TODO"); }

    /** Same logical playlist (same id), null-safe. */
    public boolean isSameAs(Playlist other) { throw new UnsupportedOperationException("TODO"); }

    /** Same tracks in the same order. */
    public boolean hasSameItems(Playlist other) { throw new UnsupportedOperationException("TODO"); }

    /** This very object. */
    public boolean isEqualTo(Object other) { throw new UnsupportedOperationException("TODO"); }

    public static class PlaylistExpander {
        public String storageKey;
        public String sourceName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String name, folder, description, author, category, genre, link, image, date, cacheDir, url, path,
                sourceUrl, fileUrl, titleUrl, descriptionUrl, options, attributes, properties, metadata;
        public int count;

        public PlaylistExpander(Context context) { throw new UnsupportedOperationException("TODO"); }

        public PlaylistExpander(String id, String name) { throw new UnsupportedOperationException("TODO"); }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) { throw new UnsupportedOperationException("TODO"); }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) { throw new UnsupportedOperationException("TODO"); }

        public Playlist build() { throw new UnsupportedOperationException("TODO"); }

        public void cancel() { throw new UnsupportedOperationException("TODO"); }

        public boolean isCancelled() { throw new UnsupportedOperationException("TODO"); }

        public boolean isPending() { throw new UnsupportedOperationException("TODO"); }

        public boolean isRunning() { throw new UnsupportedOperationException("TODO"); }
    }

    public static class PlaylistLoader {
        public enum FileTaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile FileTaskState state = FileTaskState.PENDING;
        /** When the loaded file was last written, in milliseconds. */
        public long lastModified;

        public PlaylistLoader() { }

        public PlaylistLoader(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }

        public void load(Context context, String filename) throws IOException { throw new UnsupportedOperationException("TODO"); }

        public Playlist build(Context context) { throw new UnsupportedOperationException("TODO"); }

        public void save(Context context, String filename) throws IOException { throw new UnsupportedOperationException("TODO"); }

        public boolean isCancelled() { throw new UnsupportedOperationException("TODO"); }

        public boolean hasFailed() { throw new UnsupportedOperationException("TODO"); }

        public boolean isPending() { throw new UnsupportedOperationException("TODO"); }

        public boolean isRunning() { throw new UnsupportedOperationException("TODO"); }
    }
}
