/*
 * Saves a pooled cache map to its file on the IntentService worker thread and reports the result
 * by local broadcast. While it works it runs in the foreground with a quiet, ongoing notification,
 * which AudioCacheUpdater also uses. A stop before the request is handled turns the save into
 * CANCELLED.
 */
package com.belvebex.onlinemusicnike;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map pooled in AudioCacheService under FILENAME to that file in the files dir and
 * broadcasts "...AudioCacheSaver.broadcast.SAVED", CANCELLED (the service was stopped first) or
 * ERROR, with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.belvebex.onlinemusicnike.extra.";
    /**
     * Differs from AudioCacheUpdater's 4402, so each service keeps its own foreground notification
     * when both run.
     */
    private static final int NOTIFICATION_ID = 4401;

    /**
     * Set by onDestroy on the main thread and read by the worker thread, so it is volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache file service, on AudioCacheService's channel. */
    static Notification buildNotification(Context context) {
        // Ongoing and alerting only once: it stays while the service is in the foreground and does
        // not sound again on later starts.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /** Every startForegroundService must be followed by startForeground. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before super queues the intent. The foreground call therefore
        // comes at once, even while earlier intents are still being handled.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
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
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        // With no pooled map under that name there is nothing to save: the reply is ERROR and the
        // file stays as it was.
        if (map == null) {
            result = "ERROR";
        } else if (destroyed) {
            result = "CANCELLED";
        } else {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.belvebex.onlinemusicnike.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
