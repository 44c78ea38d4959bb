/*
 * A callback with one method, which gets the entry's key and its new state.
 */
package com.belvebex.onlinemusicnike;

/** Told when an AudioCacheMap entry changes its state or its saved flag. */
public interface CacheStateListener {
    void onStateChanged(String key, CacheItem.CacheState state);
}
