/*
 * Loads one cache map file on the IntentService worker thread and pools the result in
 * AudioCacheService. It reports the outcome as a local broadcast whose action ends in the result
 * name. The reply always carries the request's FILENAME and MERGE_AND_DELETE, so the receiver can
 * tell which load finished.
 */
package com.belvebex.onlinemusicnike;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache map file FILENAME (in the files dir) and pools the map in AudioCacheService
 * before it broadcasts "...AudioCacheLoader.broadcast.LOADED". FILE_NOT_FOUND, CANCELLED (the
 * service was stopped meanwhile) and ERROR are the other outcomes; FILENAME and MERGE_AND_DELETE
 * are passed back.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.belvebex.onlinemusicnike.extra.";

    /**
     * Written by onDestroy on the main thread and read by the worker thread, so it is volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheMap map = AudioCacheMap.read(file);
                // Checked after the read, the slow step, so a service stopped during the read
                // never pools its map.
                if (destroyed) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCacheMap(filename, map);
                    result = "LOADED";
                }
            }
        } catch (Exception e) {
            // A malformed file lands here, whether it holds bad JSON or an unknown state name.
            result = "ERROR";
        }
        Intent reply = new Intent("com.belvebex.onlinemusicnike.AudioCacheLoader.broadcast." + result);
        // Receivers must list CATEGORY_DEFAULT in their filter, because an intent's categories
        // must all appear in the filter.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        // Echoed back without being used here; it is false when the request did not set it.
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
