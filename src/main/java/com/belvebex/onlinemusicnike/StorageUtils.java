package com.belvebex.onlinemusicnike;

/** SKELETON. */
public final class StorageUtils {
    private StorageUtils() { }

    public static boolean isStorageAvailable() { throw new UnsupportedOperationException("TODO"); }
}
