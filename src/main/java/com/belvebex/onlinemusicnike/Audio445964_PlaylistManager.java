/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers send intents built from the ACTION_ and
 * EXTRA_ keys, with createLoadIntent building loads. onHandleIntent dispatches each request to
 * loadPlaylist, expandPlaylist or savePlaylist, and these record their progress through setStatus.
 * The last playlist loaded or expanded is held in the static currentPlaylist, and expand and save
 * read it, so each needs an earlier load or a setCurrentPlaylist call. Status is also written to
 * shared preferences, where other components poll it through readStatus and the is... helpers,
 * while a cancel intent is acted on in onStartCommand on the main thread.
 */
package com.belvebex.onlinemusicnike;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Handles loading, expanding, and saving playlists in a background thread.
 */
public class Audio445964_PlaylistManager extends IntentService {

    /**
     * Volatile because onHandleIntent runs on the worker thread while onStartCommand and onDestroy
     * run on the main thread; its name is also what every error broadcast sends as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The task in progress, kept in fields so the main thread can cancel it; loadPlaylist and
     * savePlaylist each replace loader with a new one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true in this class; a load checks it after loading returns, an expand
     * checks it before starting.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives a single service instance while the process lives; it is replaced
     * only when a load or an expand succeeds, so a failed request keeps the previous playlist.
     */
    private static Playlist currentPlaylist;

    public Audio445964_PlaylistManager() {
        super("Audio445964_PlaylistManager");
    }

    /**
     * Sends a max age of 0, and loadPlaylist applies its age check only when the max age is above
     * zero, so a load built here accepts a file of any age; an intent without the extra falls back
     * to MAX_AGE_IN_MILLISECONDS instead.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        final Intent intent =
            new Intent(ACTION_LOAD, null, context,
                       Audio445964_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The ACTION_ names below begin with this prefix; the EXTRA_ keys use a different prefix and
     * do not.
     */
    public static String getActionPrefix() {
        return "com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result goes out through this manager, so receivers must register with
        // LocalBroadcastManager in the same process to hear it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {

        // onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
        // cancel handled here reaches a load or expand already running on the worker; in
        // onHandleIntent it would only be seen after that task had ended.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.FileTaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which also cancels a loader or expander that is still
            // running or pending.
            stopSelf();
        }

        // The cancel intent is still queued through the superclass, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

                final long maxAgeInMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        MAX_AGE_IN_MILLISECONDS);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist =
                    loadPlaylist(filename, maxAgeInMillis);

                // Checked after loadPlaylist returns because a cancel can arrive during the load;
                // a cancelled load is reported as CANCELLED_LOADING and is not stored, even if a
                // playlist was built.
                if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Null covers STALE, NOT_FOUND and ERROR_LOADING, and EXTRA_STATUS tells receivers
                // which; if the loader was cancelled or failed without throwing, the status sent
                // is still LOADING.
                if (playlist == null) {
                    final Intent messageIntent = new Intent();
                    messageIntent.setAction(
                        Audio445964_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    messageIntent.addCategory(
                        Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra(
                        Audio445964_PlaylistManager.EXTRA_STATUS,
                        status.name());
                    messageIntent.putExtra(
                        Audio445964_PlaylistManager.EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(messageIntent);
                    return;
                }

                if (playlist != null) {
                    final Intent messageIntent = new Intent();
                    messageIntent.setAction(
                        Audio445964_PlaylistManager.ACTION_PLAYLIST_LOADED);
                    messageIntent.addCategory(
                        Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    messageIntent.putExtra(
                        Audio445964_PlaylistManager.EXTRA_FILENAME, filename);
                    messageIntent.putExtra(
                        Audio445964_PlaylistManager.EXTRA_PLAYLIST_ID,
                        playlist.id);
                    localBroadcastManager.sendBroadcast(messageIntent);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken as a local copy because the static field is replaced further down when the
                // expansion succeeds.
                final Playlist defaultPlaylist = currentPlaylist;

                if (defaultPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String defaultPlaylistId = defaultPlaylist.id;

                // Each of the four ids must name a string-array resource; with the default 0,
                // getStringArray in expandPlaylist throws Resources.NotFoundException, which
                // nothing here catches.
                final int filesResourceId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                final int titlesResourceId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                final int descriptionsResourceId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                final int trackTypesResourceId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Only an empty filename turns saving off; a missing filename is null,
                // "".equals(null) is false, so with the flag set savePlaylist still runs and
                // reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                    (!"".equals(filename)) &&
                    intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist playlist =
                    expandPlaylist(defaultPlaylist,
                                   filesResourceId,
                                   titlesResourceId,
                                   descriptionsResourceId,
                                   trackTypesResourceId);

                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, defaultPlaylistId);
                    return;
                }

                // A cancel that came before the expansion was reported by expandPlaylist.
                if (cancelled && (playlist == null)) {
                    return;
                }

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, defaultPlaylistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told of the new playlist before receivers get the broadcast.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    final Intent messageIntent = new Intent();
                    messageIntent.setAction(
                        Audio445964_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                    messageIntent.addCategory(
                        Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    messageIntent.putExtra(
                        Audio445964_PlaylistManager.EXTRA_PLAYLIST_ID,
                        playlist.id);
                    localBroadcastManager.sendBroadcast(messageIntent);
                }

                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static field holds at this moment; if no playlist was ever
                // loaded or set, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the loader finishes, is neither cancelled nor failed, and
     * passes the age check, setting FRESH; otherwise it returns null with status STALE, NOT_FOUND
     * or ERROR_LOADING, or with status unchanged. FileNotFoundException is caught before
     * IOException because it is a subclass of it.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeInMillis) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return playlist;
        }

        try {
            // Read before loading so that the time the load takes does not count toward the file's
            // age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }

            // With now 10,000, lastModified 4,000 and a max age of 5,000, timeDiff is 6,000, which
            // exceeds 5,000, so the file is STALE; a negative timeDiff, a modification time in the
            // future, is treated as stale too.
            final long timeDiff = (now - loader.lastModified);
            if ((maxAgeInMillis > 0) &&
                ((timeDiff < 0) || (timeDiff > maxAgeInMillis))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Built only after the age check, so a stale file is never turned into a playlist.
            playlist = loader.build(this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }

        catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }

        catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private Playlist expandPlaylist(final Playlist defaultPlaylist,
                                    final int filesResourceId,
                                    final int titlesResourceId,
                                    final int descriptionsResourceId,
                                    final int trackTypesResourceId) {

        // Returns null on cancel, missing input or missing resources. The caller treats null as
        // ERROR_EXPANDING unless the expansion was cancelled.
        Playlist playlist = null;

        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, defaultPlaylist.id);
            return playlist;
        }

        if (defaultPlaylist == null) {
            return playlist;
        }

        final Resources res = getResources();
        if (res == null) {
            return playlist;
        }

        expander = new Playlist.PlaylistExpander(defaultPlaylist.id,
                                                 defaultPlaylist.name);
        if (expander == null) {
            return playlist;
        }

        // The four arrays are handed to the expander as they are; how their entries are paired is
        // decided inside PlaylistExpander.
        final String[] files = res.getStringArray(filesResourceId);
        final String[] titles = res.getStringArray(titlesResourceId);
        final String[] descriptions = res.getStringArray(descriptionsResourceId);
        final String[] trackTypes = res.getStringArray(trackTypesResourceId);

        // The expanded playlist takes its folder, cache directory, name and date from the one it
        // expands, and its id through the constructor, so receivers see the same id before and
        // after.
        expander.folder = defaultPlaylist.folder;
        expander.cacheDir = defaultPlaylist.cacheDir;
        expander.name = defaultPlaylist.name;
        expander.date = defaultPlaylist.date;

        playlist = expander.
            expand(files, titles, descriptions, trackTypes).
            build();

        return playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename before touching the file; on success it
     * sets SAVED and broadcasts ACTION_PLAYLIST_SAVED with the filename, on IOException it sets
     * ERROR_SAVING and sends an error.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {

        if ((playlist == null) ||
            (filename == null) ||
            ("".equals(filename))) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the loader field means onDestroy sees this save task, which it leaves running
        // while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            final Intent intent = new Intent();
            intent.setAction(
                Audio445964_PlaylistManager.ACTION_PLAYLIST_SAVED);
            intent.addCategory(
                Intent.CATEGORY_DEFAULT);
            intent.putExtra(
                Audio445964_PlaylistManager.EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
        }

        catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The loader is left alone while status is SAVING so that a save in progress is not cut off;
     * an expander that is running or pending is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.FileTaskState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit writes synchronously, so the status is stored before the caller goes on and
     * readStatus sees it at once; being stored in preferences, it stays after the process ends
     * until the next setStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs =
            getSharedPreferences("com.belvebex.onlinemusicnike.Audio445964.PlaylistManager",
                                 Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * Each call here follows a setStatus, because EXTRA_STATUS is read from the status field at
     * the moment of sending; the filename and id extras are added only when not null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {

        final Intent intent = new Intent();
        intent.setAction(Audio445964_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            contextWrapper.getSharedPreferences("com.belvebex.onlinemusicnike.Audio445964.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status =
                PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * An expand counts as loading here, so this is true for both LOADING and EXPANDING.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        boolean loading = false;
        final PlaylistStatus status = readStatus(contextWrapper);

        if ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING)) {

            loading = true;
        }

        return loading;
    }

    /**
     * EXPANDING is true both here and in isLoading, so a caller cannot tell an expand from a load
     * or save by one of these alone.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        boolean savingOrExpanding = false;
        final PlaylistStatus status = readStatus(contextWrapper);

        if ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING)) {
            savingOrExpanding = true;
        }

        return savingOrExpanding;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * 1000 * 60 * 60 * 24 is 86,400,000 milliseconds, small enough to be computed in int
     * arithmetic before widening to long.
     */
    static final long MAX_AGE_IN_MILLISECONDS = (1000 * 60 * 60 * 24); // 1 day

    static final String ACTION_LOAD =
        "com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.action.LOAD";

    static final String ACTION_EXPAND =
        "com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.action.EXPAND";

    static final String ACTION_SAVE =
        "com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.action.SAVE";

    static final String ACTION_CANCEL =
        "com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILES_RES_ID =
        "com.belvebex.onlinemusicnike.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID =
        "com.belvebex.onlinemusicnike.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.belvebex.onlinemusicnike.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.belvebex.onlinemusicnike.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_FILENAME =
        "com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME";

    static final String EXTRA_MAX_AGE_MILLISECS =
        "com.belvebex.onlinemusicnike.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.belvebex.onlinemusicnike.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_PLAYLIST_ID =
        "com.belvebex.onlinemusicnike.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_STATUS =
        "com.belvebex.onlinemusicnike.PlaylistManager.extra.STATUS";

    static final String ACTION_PLAYLIST_LOADED =
        "com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.broadcast.PLAYLIST_LOADED";

    static final String ACTION_PLAYLIST_SAVED =
        "com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String ACTION_PLAYLIST_EXPANDED =
        "com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String ACTION_ERROR =
        "com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.broadcast.ERROR";
}
