/*
 * Holds the state, completeness flag, file path and playback position of one cached track, all as
 * plain mutable fields.
 */
package com.belvebex.onlinemusicnike;

/** One entry of the download cache. */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /** True when the file at fileName holds the whole download. */
    public boolean saved;
    public CacheState state = CacheState.NONE;
    /** The downloaded file's path. */
    public String fileName;
    /** The playback position, set through AudioCacheService.setProgress. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field. fileName is an immutable String, so the copy and this item share
     * nothing that can change.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.saved = saved;
        item.state = state;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
