package com.belvebex.onlinemusicnike;

/** SKELETON. */
public interface AudioCacheManager {
}
