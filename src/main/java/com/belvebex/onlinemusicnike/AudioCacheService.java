/*
 * Holds the in-memory audio cache map for one named cache file and coordinates the background
 * services that load it, save it, download audio into it and record finished downloads into other
 * cache files. Requests arrive through onStartCommand or the AudioCacheManager methods, and each
 * long task is handed to another service by an Intent. Results come back as local broadcasts to
 * the four inner receivers registered in onCreate, which update currentMap; its stateListener
 * stamps lastModifiedTime and rebroadcasts every state change. The receivers share the
 * pendingDownloads set and the activeDownloads counter, which keep the service in the foreground
 * while downloads run, and saving is triggered by comparing lastModifiedTime with lastSavedTime. A
 * static pool of maps keyed by cache file name passes maps between this service and the saver and
 * loader.
 */
package com.belvebex.onlinemusicnike;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Every result this service sends and every result it receives goes through this in-process
     * broadcaster. It is only assigned in onCreate, so the broadcast helpers and receivers depend
     * on onCreate having run first.
     */
    LocalBroadcastManager broadcaster;

    private CacheStateListener externalListener;

    private  AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is running, or "" when none is. startSaver refuses to
     * start a second save under the same name, and AudioCacheSaverReceiver ignores any result
     * whose FILENAME differs from it.
     */
    private String savingFile;
    /**
     * URIs handed to FileDownloader or reported as DOWNLOADING. The set is created on first add
     * and reset to null when its last key is removed, so null and empty mean the same thing to
     * isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the service in the foreground. It is raised only in
     * startDownload and lowered by result handlers. Whenever a decrement reaches zero or below it
     * is clamped to 0, unsaved changes are saved and the foreground notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so the text and progress set by the last
     * update stay on it until changed again.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the cache file that currentMap belongs to; "" until switchFile or a load names one.
     * An empty SAVE_CACHE or LOAD_CACHE filename falls back to it.
     */
    private String currentFile = "";
    /**
     * A cache file to load after the running save finishes. Each saver result loads it and then
     * clears it, and loadFile clears it when it starts that same file.
     */
    private String nextFile = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file the loader is working on, or "" when idle. loadFile will not start a
     * second load for the same name, and the loader receiver matches CANCELLED, FILE_NOT_FOUND and
     * ERROR results against it.
     */
    private String loadingFile;
    /**
     * Wall-clock start time of the last save that reported SAVED, compared with lastModifiedTime
     * by isChanged.
     */
    private long lastSavedTime;
    /** When the running save started; its SAVED result stamps lastSavedTime with this. */
    private long saveStartTime;
    /**
     * Wall-clock time of the last map change, stamped by stateListener on every state change and
     * after each successful load or merge.
     */
    private long lastModifiedTime;
    /**
     * Turns the map's asynchronous delete results into a DELETED broadcast on success or an ERROR
     * broadcast carrying a localized message that names the path. It is attached to every map that
     * becomes currentMap.
     */
    private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean result) {
            if (result)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The map all lookups, downloads and deletes work on. It is replaced when the current file
     * changes or a load or merge completes, and set to null in onDestroy.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapCallback);
    /**
     * Runs on every item state change in the current map: it marks the map as changed for
     * isChanged, then broadcasts STATUS_CHANGE with the state's enum name and the item key, and
     * finally forwards to externalListener when one is set.
     */
    private CacheStateListener stateListener = new CacheStateListener() {
        @Override
        public void onStateChanged(String key, CacheItem.CacheState state) {
            lastModifiedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.belvebex.onlinemusicnike.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.belvebex.onlinemusicnike.extra.STATUS", state.name());
            intent.putExtra("com.belvebex.onlinemusicnike.extra.FILE", key);
            broadcaster.sendBroadcast(intent);
            if (externalListener != null)
                externalListener.onStateChanged(key, state);
        }
    };

    /**
     * Process-wide pool of maps keyed by cache file name, shared by every instance of this service
     * and created on the first put. It is a ConcurrentHashMap, which rejects null values, so a
     * null map is stored by removing the entry.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Ignores a null or empty name. A non-null map replaces any map stored under the name, and a
     * null map removes the name from the pool.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
        }
    }

    /**
     * Returns null for a null or empty name, before the pool has been created, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            cacheMap = cacheMaps.get(filename);
        return cacheMap;
    }

    /**
     * Starts a save of the current map only when a state change is newer than the start of the
     * last successful save.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * Persists a flag named "notfound_" followed by the file name in this service's private
     * preferences. mergeAndDelete reads it and skips any file flagged this way; apply writes the
     * flag in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edits = prefs.edit();
                if (edits != null) {
                    edits.putBoolean("notfound_" + filename, true);
                    edits.apply();
                }
            }
        }
    }
    /**
     * Does nothing for an empty name, a null map, or a name whose save is already running. The map
     * goes into the pool before the saver starts because the saver picks it up there. Recording
     * savingFile and saveStartTime here lets the SAVED result be matched and stamped. Since the
     * saver is started as a foreground service, from API 26 on it must call startForeground itself
     * soon after starting.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0
                && cacheMap != null
                && !filename.equals(savingFile)) {
            Context context = this;
            Intent intent = new Intent(context, AudioCacheSaver.class);
            // the saver picks the map up from the static map pool
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.belvebex.onlinemusicnike.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /**
     * Makes the named file current. If the pool has no map for it, a fresh wired-up empty map
     * becomes current, is registered under the name and a load is started. If the pool has a map,
     * that map gets this service's callbacks and becomes current.
     */
    private void setCurrentFile(String filename, boolean import_as_new) {
        AudioCacheMap loaded = getCacheMap(filename);
        if (loaded == null) {
            currentMap = new AudioCacheMap(mapCallback);
            currentMap.stateListener = stateListener;
            putCacheMap(filename, currentMap);
            // not in memory yet, so load it
            loadFile(filename);
        } else {
            loaded.deleteCallback = mapCallback;
            loaded.stateListener = stateListener;

            // With import_as_new, entries gathered in the previous current map are merged into the
            // pooled map before it replaces it. A LOADED result uses this to keep items added to
            // the empty placeholder while the file was loading.
            if (import_as_new && currentMap != null && loaded != currentMap) {
                loaded.merge(currentMap);
            }
            currentMap = loaded;
        }
        // Set only after currentMap, so currentFile and currentMap name the same file once this
        // returns.
        currentFile = filename;
    }

    /**
     * Both are wall-clock stamps. With lastModifiedTime 1000 and lastSavedTime 900 this is true. A
     * SAVED broadcast stamps lastSavedTime with the time its save started, which makes it false
     * until a state change made after that start.
     */
    private boolean isChanged() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Saves the current map under the given name, whatever file that map was loaded from.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Creates the set on demand; adding a key that is already pending leaves the set unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    /**
     * Sends a generic ERROR with an empty FILE extra and no ERROR_MESSAGE, used when no message or
     * key is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.belvebex.onlinemusicnike.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvebex.onlinemusicnike.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance, through which bound clients reach
     * the AudioCacheManager methods directly.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }


    /**
     * Sets up the broadcaster first because every receiver registration below goes through it.
     * Each receiver is created and registered only if it is not already set, and registering the
     * saver and loader receivers also resets savingFile and loadingFile to idle.
     */
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Channels exist only from API 26, so older releases skip this. The id "audio_cache"
            // must match the one getNotificationBuilder uses. Low importance, no badge, lights or
            // vibration, and secret lockscreen visibility keep the download notification quiet.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer already creates a map, so a new one is only made if currentMap was
        // cleared or is the shared EMPTY map; either way the state listener is attached next.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapCallback);
        }

        currentMap.stateListener = stateListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // Each FileDownloader result action is listened for; FileDownloaderReceiver filters
            // them by the AUDIO_CACHE_FILENAME and FROM_URI extras.
            filter.addAction("com.belvebex.onlinemusicnike.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belvebex.onlinemusicnike.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belvebex.onlinemusicnike.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belvebex.onlinemusicnike.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belvebex.onlinemusicnike.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // Save results are matched by FILENAME against savingFile in AudioCacheSaverReceiver.
            filter.addAction("com.belvebex.onlinemusicnike.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belvebex.onlinemusicnike.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belvebex.onlinemusicnike.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // Load results, including those of merge-and-delete loads, are told apart by the
            // MERGE_AND_DELETE extra in AudioCacheLoaderReceiver.
            filter.addAction("com.belvebex.onlinemusicnike.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belvebex.onlinemusicnike.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belvebex.onlinemusicnike.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belvebex.onlinemusicnike.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // Results of SET_DOWNLOADED requests, which record a download into a cache file other
            // than the current one.
            filter.addAction("com.belvebex.onlinemusicnike.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.belvebex.onlinemusicnike.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belvebex.onlinemusicnike.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered before the final save, so the result of the save started here is
     * not handled by this instance. The listener and callback are then detached so the map, which
     * may still sit in the static pool, no longer calls back into this destroyed service.
     */
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentMap != null) {
            currentMap.stateListener = null;

            currentMap.deleteCallback = null;
        }
        currentMap = null;

        super.onDestroy();
    }


    /**
     * Dispatches on the intent action. Each request is handled synchronously here or handed to
     * another service, and START_NOT_STICKY keeps the system from restarting the service with a
     * null intent after it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.belvebex.onlinemusicnike.AudioCache.action.START")) {
            // nothing to do here
        } else if (action.equals("com.belvebex.onlinemusicnike.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file name, so SAVE_CACHE with
            // no extras saves the current map under its own name.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always starts a save even
            // when isChanged would report false.
            boolean only_if_changed = intent.getBooleanExtra("com.belvebex.onlinemusicnike.extra.ONLY_IF_CHANGED", false);
            if (!only_if_changed || isChanged())
                saveCache(filename);
        } else if (action.equals("com.belvebex.onlinemusicnike.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.FILENAME");
            // Same fallback as for saving; loadFile then ignores the request if that file is
            // already loading.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            loadFile(filename);
        } else if (action.equals("com.belvebex.onlinemusicnike.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.belvebex.onlinemusicnike.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE defaults to false, so an item that is already downloaded and still on disk
            // is reported as ALREADY_IN_CACHE instead of downloaded again.
            String fromUri = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.belvebex.onlinemusicnike.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.belvebex.onlinemusicnike.AudioCache.action.DELETE")) {
            // deleteFile does nothing unless the URI is marked downloaded in the current map.
            String fromUri = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.FROM_URI");
            deleteFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Builds the notification on first use for the "audio_cache" channel, as an ongoing service
     * notification that alerts only once and shows no time. Callers change its text and progress
     * before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                        .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * False for a null URI or while no download is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null
                && fromUri != null
                && pendingDownloads.contains(fromUri);
    }


    // Implement AudioCacheManager


    final void broadcastDeleted(String fromUri, String toPath) {
        // Reports that the file at toPath, cached for fromUri, has been removed.
        Intent intent = new Intent();
        intent.setAction("com.belvebex.onlinemusicnike.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", fromUri);
        intent.putExtra("com.belvebex.onlinemusicnike.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }


    final void broadcastErrorMessage(String fromUri, String message) {
        // Sent both for map delete failures and downloader errors that carry a message.
        Intent intent = new Intent();
        intent.setAction("com.belvebex.onlinemusicnike.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvebex.onlinemusicnike.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.belvebex.onlinemusicnike.extra.FILE", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Does nothing for an empty name or a name already loading. The loader is started as a plain
     * service, and loadingFile is set first so its result can be matched. When the file being
     * started is the one queued in nextFile, that queue entry is cleared so the saver receiver
     * does not start it again.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.belvebex.onlinemusicnike.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(nextFile))
                nextFile = "";
        }
    }

    public final void setProgress(String fromUri, int progress) {
        // Silently ignored once onDestroy has cleared the map.
        if (currentMap != null)
            currentMap.setProgress(fromUri, progress);
    }

    /**
     * Returns true if the URI is already pending, if the file is already cached and present, or
     * once the request is handed to FileDownloader. Returns false for an empty URI, a missing map
     * or unavailable storage. Only a request handed to FileDownloader raises the counter and puts
     * the service in the foreground, since only its result brings them down again.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean do_autoplay, PendingIntent autoplayIntent) {
        boolean started = false;

        // already queued or downloading
        if (isPending(fromUri)) return true;

        // An empty URI or a missing map falls through and returns false.
        if (currentMap != null
                && fromUri != null && fromUri.length() > 0) {
            // Only a downloaded item whose file still exists counts as cached. If the file is
            // gone, or overwrite is set, started stays false and a new download is queued below.
            if (!overwrite && currentMap.isDownloaded(fromUri)) {
                String toPath = currentMap.getFilePath(fromUri);
                // check the file in case it has been deleted externally
                File file = new File(toPath);
                if (file.exists()) {
                    currentMap.setState(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.belvebex.onlinemusicnike.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", fromUri);
                    intent.putExtra("com.belvebex.onlinemusicnike.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(intent);
                    started = true;
                }
            }
            if (!started) {
                // When storage is unavailable, nothing changes and false is returned, so no state
                // is set to QUEUED.
                if (StorageUtils.isStorageAvailable())
              {
                    // QUEUED is set first, which notifies stateListener and marks the map changed
                    // before the downloader is started.
                    currentMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                    // The cache directory is created on demand; mkdirs returns false without
                    // failing when it already exists.
                    File dir = new File(currentMap.getDirectory());
                    dir.mkdirs();
                    // The map chooses a file name for the URI and stores it, so getFilePath
                    // returns the target path the downloader writes to.
                    String filename = currentMap.createFilename(fromUri);
                    currentMap.setFilename(fromUri, filename);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", fromUri);

                    String filePath = currentMap.getFilePath(fromUri);
                    intent.putExtra("com.belvebex.onlinemusicnike.extra.TO_PATH", filePath);

                    // The downloader is asked for audio only and told to reject HTML responses.
                    intent.putExtra("com.belvebex.onlinemusicnike.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY", do_autoplay);
                    // The cache file name travels with the request and comes back in every
                    // downloader result, letting FileDownloaderReceiver tell results for the
                    // current file from results for a file that was current when the download
                    // started.
                    intent.putExtra("com.belvebex.onlinemusicnike.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.belvebex.onlinemusicnike.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        intent.putExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // existing files are checked above
                    intent.putExtra("com.belvebex.onlinemusicnike.extra.OVERWRITE", false);
                    ArrayList<String> badTypes = new ArrayList<>();
                    badTypes.add("text/html");
                    intent.putStringArrayListExtra("com.belvebex.onlinemusicnike.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                    // go to the foreground before handing the request to FileDownloader
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // The counter is raised just before startForeground, and each later decrement
                    // comes from a result whose key is pending or whose cache file is current. The
                    // notification id is the same one PROGRESS updates post to, so progress
                    // replaces this foreground notification.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    // The key is added after the downloader is started; until then isPending
                    // returns false for it.
                    addPendingDownload(fromUri);
                    started = true;
                }
            }
        }
        return started;
    }
    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Sends CANCEL to FileDownloader only for items the current map shows as QUEUED or
     * DOWNLOADING. The state here is not changed; it becomes CANCELLED when FileDownloaderReceiver
     * gets the downloader's CANCELLED result, which also releases the counter.
     */
    public final void cancelDownload(String fromUri) {
        if (currentMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState state = currentMap.getState(fromUri);
                if (state == CacheItem.CacheState.QUEUED
                        || state == CacheItem.CacheState.DOWNLOADING) {
                    Context context = getApplicationContext();
                    Intent intent = new Intent("com.belvebex.onlinemusicnike.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
                    intent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", fromUri);
                    intent.putExtra("com.belvebex.onlinemusicnike.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.belvebex.onlinemusicnike.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true for any item marked downloaded once storage is available and the map exists,
     * including when its path is empty and nothing is deleted. An existing file is removed by a
     * FileDeleteTask whose callback updates the map and broadcasts. A file that is already gone is
     * only unmarked in the map, with no DELETED broadcast.
     */
    public final boolean deleteFile(final String fromUri) {
        boolean started = false;
        if (currentMap != null
                && fromUri != null && fromUri.length() > 0) {
            if (StorageUtils.isStorageAvailable()) {
                if (currentMap.isDownloaded(fromUri)) {
                    final String toPath = currentMap.getFilePath(fromUri);
                    if (toPath != null && toPath.length() > 0) {
                        File file = new File(toPath);
                        if (file.exists()) {
                            FileDeleteTask newTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onFileDeleted(boolean result) {
                                    if (result) {
                                        // Clearing the downloaded flag before setting READY means
                                        // a later startDownload for this URI queues a fresh
                                        // download.
                                        currentMap.setDownloaded(fromUri, false);
                                        // in case we tried to play it before it finished
                                        currentMap.setState(fromUri, CacheItem.CacheState.READY);

                                        broadcastDeleted(fromUri, toPath);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            });
                            newTask.execute(toPath);

                        } else {
                            currentMap.setDownloaded(fromUri, false);
                            // in case we tried to play it before it finished
                            currentMap.setState(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    started = true;
                }
            }
        }
        return started;
    }

    /**
     * Once the map has been cleared, an empty item is returned rather than null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        CacheItem item;
        if (currentMap != null)
            item = currentMap.getItem(fromUri);
        else
            item = CacheItem.empty();
        return item;
    }

    /**
     * False once the map has been cleared.
     */
    public final boolean containsItem(String fromUri) {
        boolean result = false;
        if (currentMap != null)
            result = currentMap.contains(fromUri);
        return result;
    }

    /**
     * False once the map has been cleared.
     */
    public final boolean isDownloaded(String fromUri) {
        boolean result = false;
        if (currentMap != null)
            result = currentMap.isDownloaded(fromUri);
        return result;
    }

    /**
     * "" once the map has been cleared.
     */
    public final String getFilePath(String fromUri) {
        String path = "";
        if (currentMap != null)
            path = currentMap.getFilePath(fromUri);
        return path;
    }


    /**
     * An empty name is ignored and switching to the current file returns at once. With no current
     * file yet, the named map absorbs the unnamed current map, so items gathered before any file
     * was named are kept. Otherwise the current map is registered under its own name and saved,
     * then the named file replaces it without merging.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFile))
                    return;
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                // save the current cache before switching
                putCacheMap(currentFile, currentMap);
                saveCache(currentFile);
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Loads the given cache file so that it is merged into the current map
     * and then deleted, unless it was already marked as not found.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null)
                    notfound = prefs.getBoolean("notfound_" + filename, false);
            }
            // Skips files flagged by markNotFound and the current file itself. The loader's LOADED
            // or FILE_NOT_FOUND result, marked with MERGE_AND_DELETE, does the rest in
            // AudioCacheLoaderReceiver.
            if (!notfound && !filename.equals(currentFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.belvebex.onlinemusicnike.extra.FILENAME", filename);
                intent.putExtra("com.belvebex.onlinemusicnike.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Marks or unmarks the item as downloaded in the current map, without changing its state.
     */
    public final void setSaved(String fromUri, boolean saved) {
        if (currentMap != null)
            currentMap.setDownloaded(fromUri, saved);
    }

    /**
     * Goes through the map so stateListener broadcasts the change and marks the map as changed.
     */
    public final void setState(String fromUri, CacheItem.CacheState state) {
        if (currentMap != null)
            currentMap.setState(fromUri, state);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        // Reported for downloads of the current file and for downloads recorded into another cache
        // file by the updater.
        Intent intent = new Intent();
        intent.setAction("com.belvebex.onlinemusicnike.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", fromUri);
        intent.putExtra("com.belvebex.onlinemusicnike.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);

    }

    final void broadcastLoaded(String filename) {
        // Sent after a normal load makes its file current and after a merge-and-delete load is
        // folded into the current map.
        Intent intent = new Intent();
        intent.setAction("com.belvebex.onlinemusicnike.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvebex.onlinemusicnike.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Shared by saver and loader cancellations, which carry only the file name.
        Intent intent = new Intent();
        intent.setAction("com.belvebex.onlinemusicnike.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvebex.onlinemusicnike.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Turns FileDownloader results into map updates and AudioCache broadcasts. A result counts for
     * the current map when it was requested for the current cache file or the current map already
     * holds its key. For DOWNLOADED, CANCELLED and ERROR it also releases the foreground counter
     * when the key is pending or the file is current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.AUDIO_CACHE_FILENAME");
            // A null AUDIO_CACHE_FILENAME never matches, so such results depend on the key being
            // in the current map.
            boolean isCurrentFile = cacheFile != null && cacheFile.equals(currentFile);

            if ("com.belvebex.onlinemusicnike.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // a download started for another cache file only counts if the current map has it too
                    if (isCurrentFile || currentMap.contains(key)) {
                        String path = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.TO_PATH");
                        currentMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                        // A download started elsewhere becomes pending here too, so its later
                        // result removes it from the set.
                        addPendingDownload(key);
                        Intent newintent = new Intent();
                        newintent.setAction("com.belvebex.onlinemusicnike.AudioCache.broadcast.DOWNLOADING");
                        newintent.addCategory(Intent.CATEGORY_DEFAULT);
                        newintent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", key);
                        newintent.putExtra("com.belvebex.onlinemusicnike.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(newintent);
                    }
                }
            }
            if ("com.belvebex.onlinemusicnike.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentMap.contains(key)) {

                        String path = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.TO_PATH");
                        // The downloaded flag is set before the DOWNLOADED state, so stateListener
                        // and its listeners already see the item as downloaded.
                        currentMap.setDownloaded(key, true);
                        currentMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                        boolean do_autoplay = intent.getBooleanExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY", false);

                        // A cancelled PendingIntent is ignored and the download is still recorded.
                        if (do_autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // Pending is read before the key is removed, so a pending key from another
                        // cache file still releases the counter.
                        boolean isPending = isPending(key);
                        boolean releaseNotification = false;
                        if (isCurrentFile || isPending)
                            releaseNotification = true;

                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (releaseNotification) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // the cache file may have changed while downloading, so record the download
                    // in the cache file it was started for
                    if (!isCurrentFile) {
                        String cacheFileName = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.AUDIO_CACHE_FILENAME");
                        String path = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {
                            // The request carries every extra of the downloader result, including
                            // AUTOPLAY and AUTOPLAY_INTENT, plus KEY, PATH and the target cache
                            // file name. It is started as a foreground service, so from API 26 on
                            // the updater must call startForeground soon after starting.
                            Intent saveIntent = new Intent("com.belvebex.onlinemusicnike.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                saveIntent.putExtras(intent.getExtras());
                            saveIntent.putExtra("com.belvebex.onlinemusicnike.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            saveIntent.putExtra("com.belvebex.onlinemusicnike.extra.KEY", key);

                            saveIntent.putExtra("com.belvebex.onlinemusicnike.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                        }
                    }
                }
            } else if ("com.belvebex.onlinemusicnike.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (isCurrentFile || currentMap.contains(key)) {
                        // Missing byte counts default to 0.
                        long progress = intent.getLongExtra("com.belvebex.onlinemusicnike.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.belvebex.onlinemusicnike.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.TO_PATH");

                        // show only the file name part of the path
                        String text = "";
                        if (toPath != null) {
                            // The text keeps only the last path segment: "/music/cache/song.mp3"
                            // becomes "song.mp3". Backslashes are only looked for when there is no
                            // forward slash, and a path with neither is shown whole.
                            String filename = toPath;
                            int lastSlash = filename.lastIndexOf('/');
                            if (lastSlash < 0)
                                lastSlash = filename.lastIndexOf('\\');
                            if (lastSlash >= 0)
                                filename = filename.substring(lastSlash + 1);
                            text = filename;
                        }
                        // The shared builder keeps this text and progress. Posting under the
                        // foreground notification id updates the foreground notification in place.
                        Notification notification = getNotificationBuilder().setContentText(text).setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }

            } else if ("com.belvebex.onlinemusicnike.FileDownloader.broadcast.CANCELLED".equals(action)) { // user cancel
                String key = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The CANCELLED state is only set for keys the current map may hold.
                    if (isCurrentFile || currentMap.contains(key)) {
                        currentMap.setState(key, CacheItem.CacheState.CANCELLED);
                    }

                    // A download started for another cache file that this map lacks still gives
                    // back its pending key and its share of the counter.
                    boolean releaseNotification = false;
                    if (isCurrentFile || isPending(key)) {
                        releaseNotification = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                    }
                    if (releaseNotification) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.belvebex.onlinemusicnike.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // An item outside the current map gets no state change and no error broadcast.
                    if (isCurrentFile || currentMap.contains(key)) {
                        currentMap.setState(key, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorMessage(key, errorMessage);
                        else
                            broadcastError();
                    }

                    // As for a cancel, a download for another cache file is released here too.
                    boolean releaseNotification = false;
                    if (isCurrentFile || isPending(key)) {
                        releaseNotification = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                    }
                    if (releaseNotification) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes the save tracked in savingFile. Every result for that name frees the slot and then
     * starts any load queued in nextFile, so a queued load never starts while its save is running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.belvebex.onlinemusicnike.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.FILENAME");
                // Results for any other name, including those with no FILENAME, are dropped and
                // savingFile stays set.
                if (filename != null && filename.equals(savingFile)) {

                    // Only SAVED stamps lastSavedTime, with the time the save started, so a change
                    // made while the saver ran is saved next time. After CANCELLED or ERROR,
                    // isChanged stays true and the next save attempt still runs.
                    lastSavedTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.belvebex.onlinemusicnike.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.belvebex.onlinemusicnike.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(savedIntent);
                    // Cleared only after the broadcast; until then startSaver still refuses a new
                    // save under this name.
                    savingFile = "";
                    // load the next file once saving has finished
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.belvebex.onlinemusicnike.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save leaves lastSavedTime unchanged, so isChanged stays true for
                    // the next attempt.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.belvebex.onlinemusicnike.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    // A failed save is reported through the generic ERROR, without the file name.
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of SET_DOWNLOADED requests sent by FileDownloaderReceiver. These are matched
     * by KEY, and the counter is only released when the key is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.belvebex.onlinemusicnike.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY", false);
                    // Autoplay fires here from the extras copied into the SET_DOWNLOADED request.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Removing the key before broadcasting means listeners that check
                        // isPending already see the download as finished.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is no longer pending is still reported as downloaded, with no
                        // change to the counter.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.belvebex.onlinemusicnike.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update for a key that is not pending changes nothing and sends
                    // no broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.belvebex.onlinemusicnike.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.KEY");
                if (key != null && key.length() > 0) {
                    // As for a cancel, a failed update only releases the counter for a pending key
                    // and broadcasts no error.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for two kinds of request: a normal load of the current file, and a
     * merge-and-delete load of another file. The MERGE_AND_DELETE extra tells them apart, and both
     * expect the loaded map to be in the static pool under the file's name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belvebex.onlinemusicnike.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.belvebex.onlinemusicnike.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean success = false;
                        // Repeats the non-empty check and also rejects the current file, so a
                        // merge never folds a map into itself by name.
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentFile)) {
                            AudioCacheMap loaded = getCacheMap(filename);
                            if (loaded != null) {
                                success = true;
                                loaded.deleteCallback = mapCallback;
                                loaded.stateListener = stateListener;

                                // The loaded map absorbs the current map's entries and then
                                // becomes the current map under the current file name. For a
                                // moment the pool holds it under both names, until the loaded name
                                // is removed below.
                                if (loaded != currentMap && currentMap != null) {
                                    loaded.merge(currentMap);
                                }
                                // take the loaded map and discard the old one
                                currentMap = loaded;

                                putCacheMap(currentFile, currentMap);
                                // The merged file lives in the app's private files directory. It
                                // is deleted in the background, and a failure to delete does not
                                // undo the merge.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask newTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onFileDeleted(boolean result) {
                                            // the result is ignored
                                        }
                                    });
                                    newTask.execute(path);
                                }
                                // Flagging the file means a later mergeAndDelete for it does
                                // nothing, even if deleting it failed.
                                markNotFound(AudioCacheService.this, filename);
                                // remove from the static map
                                if (filename.length() > 0 && cacheMaps != null)
                                        cacheMaps.remove(filename);
                            }
                        }
                        // A merge that found no pooled map sends nothing and leaves the map
                        // unchanged.
                        if (success) {
                            // Stamping the time makes isChanged true, so the next save writes the
                            // merged map to the current file.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else {
                        // the current file could have been changed while loading
                        if (filename.equals(currentFile)) {
                            // Passing true merges the placeholder map that setCurrentFile created
                            // when the load began into the loaded map, so items added while
                            // loading are kept. A LOADED for a name that is no longer current is
                            // dropped without broadcasting.
                            setCurrentFile(filename, true);
                            if (filename.equals(nextFile))
                                nextFile = "";
                            // The stamp makes isChanged true after every successful load, so a
                            // later ONLY_IF_CHANGED save still writes the merged result.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.belvebex.onlinemusicnike.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.FILENAME");
                // Only the load tracked in loadingFile is reported and cleared; other
                // cancellations are dropped.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.belvebex.onlinemusicnike.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.belvebex.onlinemusicnike.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file is only flagged so later mergeAndDelete
                // calls skip it, with no broadcast and no change to loadingFile.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.belvebex.onlinemusicnike.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.belvebex.onlinemusicnike.extra.MERGE_AND_DELETE", false);
                // Merge errors are not reported, and a normal load error is only reported when it
                // matches the tracked load.
                if (!merge && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

}
