package com.belvebex.onlinemusicnike;

/** SKELETON. */
public interface CacheStateListener {
    void onStateChanged(String key, CacheItem.CacheState state);
}
