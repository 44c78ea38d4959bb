/*
 * Records one finished download in a cache map and writes that map to its file, on the
 * IntentService worker thread. It prefers the map pooled in AudioCacheService, so screens holding
 * that map see the change. Otherwise it works on a copy read from the file, or on a new map. It
 * runs in the foreground with AudioCacheSaver's notification, and the reply echoes every extra of
 * the request.
 */
package com.belvebex.onlinemusicnike;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache map file AUDIO_CACHE_FILENAME (the
 * pooled map when there is one, else the file's) and writes that file, then broadcasts
 * "...AudioCacheUpdater.broadcast.SAVED", CANCELLED (the service was stopped first) or ERROR with
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.belvebex.onlinemusicnike.extra.";
    private static final int NOTIFICATION_ID = 4402;

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Every startForegroundService must be followed by startForeground. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action ends the request without a broadcast.
        if (intent == null
                || !"com.belvebex.onlinemusicnike.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // Example: with no pooled map and no file yet, a new map gets just this one item, and
            // write creates the file.
            if (map == null)
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            if (destroyed) {
                result = "CANCELLED";
            } else {
                // A bare PATH is placed in the cache directory. setDownloaded and setState tell
                // the map's stateListener only when they change something.
                map.setFilename(key, path);
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            }
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.belvebex.onlinemusicnike.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so the receiver gets KEY, PATH, AUTOPLAY and
        // AUTOPLAY_INTENT back with the result.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
