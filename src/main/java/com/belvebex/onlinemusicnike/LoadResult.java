package com.belvebex.onlinemusicnike;

/** SKELETON: what a track-info fetch found; fields of a SHOUTcast v1 status page (7.html). */
public class LoadResult {

    /** Non-zero when the stream is online. */
    public int online;
    public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

    public static LoadResult empty() { throw new UnsupportedOperationException("TODO"); }

    /** The song or stream title, never null. */
    public String getSongTitle() { throw new UnsupportedOperationException("TODO"); }
}
