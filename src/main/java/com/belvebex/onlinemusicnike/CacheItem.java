package com.belvebex.onlinemusicnike;

/** SKELETON: one entry of the download cache. */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean saved;
    public CacheState state = CacheState.NONE;
    /** The downloaded file's path. */
    public String fileName;

    public static CacheItem empty() { throw new UnsupportedOperationException("TODO"); }
}
