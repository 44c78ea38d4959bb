package com.belvebex.onlinemusicnike;

/** The download cache as the screens hold it; AudioCacheService implements it. */
public interface AudioCacheManager {
}
