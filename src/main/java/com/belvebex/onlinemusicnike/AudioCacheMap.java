package com.belvebex.onlinemusicnike;

/** SKELETON. */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheStateListener stateListener;
    public DeleteCallback deleteCallback;

    public AudioCacheMap(DeleteCallback deleteCallback) { this.deleteCallback = deleteCallback; }

    public void merge(AudioCacheMap other) { throw new UnsupportedOperationException("TODO"); }
    public void setProgress(String key, int progress) { throw new UnsupportedOperationException("TODO"); }
    public boolean isDownloaded(String key) { throw new UnsupportedOperationException("TODO"); }
    public String getFilePath(String key) { throw new UnsupportedOperationException("TODO"); }
    public void setState(String key, CacheItem.CacheState state) { throw new UnsupportedOperationException("TODO"); }
    public CacheItem.CacheState getState(String key) { throw new UnsupportedOperationException("TODO"); }
    public String getDirectory() { throw new UnsupportedOperationException("TODO"); }
    public String createFilename(String key) { throw new UnsupportedOperationException("TODO"); }
    public void setFilename(String key, String filename) { throw new UnsupportedOperationException("TODO"); }
    public void setDownloaded(String key, boolean downloaded) { throw new UnsupportedOperationException("TODO"); }
    public CacheItem getItem(String key) { throw new UnsupportedOperationException("TODO"); }
    public boolean contains(String key) { throw new UnsupportedOperationException("TODO"); }
}
