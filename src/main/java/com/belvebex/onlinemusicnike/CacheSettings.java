package com.belvebex.onlinemusicnike;

/** SKELETON: the download cache's settings. */
public final class CacheSettings {

    private CacheSettings() { }

    /** True when downloaded files are kept; when false every item's saved flag is cleared. */
    public static boolean isCacheEnabled() { throw new UnsupportedOperationException("TODO"); }

    /** True when QUEUED downloads are started. */
    public static boolean isQueueEnabled() { throw new UnsupportedOperationException("TODO"); }
}
