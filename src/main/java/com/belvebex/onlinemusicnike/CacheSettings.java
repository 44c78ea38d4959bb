/*
 * Both settings are fixed at true here, so every caller sees the cache and the queue as enabled.
 */
package com.belvebex.onlinemusicnike;

/** The download cache's settings. */
public final class CacheSettings {

    private CacheSettings() { }

    /** True when downloaded files are kept; when false every item's saved flag is cleared. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** True when QUEUED downloads are started. */
    public static boolean isQueueEnabled() {
        return true;
    }
}
