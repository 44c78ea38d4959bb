package com.belvebex.onlinemusicnike;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background
 * service. See {@link #createLoadIntent(Context, String)} for how a load request is created.
 * Results are reported through the support library's {@link LocalBroadcastManager}.
 */
public class Audio446005_PlaylistManager extends IntentService {
    // Actions handled by this service.

    /** Loads the playlist from the file given with {@link #EXTRA_FILENAME}. */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    /** Expands the current playlist from string array resources. */
    private static final String ACTION_EXPAND =
            getActionPrefix() +  "action.EXPAND";

    /** Saves the current playlist to the file given with {@link #EXTRA_FILENAME}. */
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    /** Cancels a running load or expand operation. */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Sent after a successful load, with the filename and the playlist id.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Sent when a load ends without a playlist, with the status and the filename.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Sent on failure or cancel, with the status and, when known, the filename or playlist id.
     */
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    // "Extras" passed as parts of intents received and sent by this service.
    /** Resource id of a string array with the files of the audio selections. Used by ACTION_EXPAND. */
    private static final String EXTRA_FILES_RES_ID =
            "com.belvebex.onlinemusicnike.PlaylistManager.extra.FILES_RES_ID";

    /** Name of the playlist file to load or save. */
    private static final String EXTRA_FILENAME =
            "com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME";

    /**
     * Id of the playlist that was loaded, expanded or failed.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.belvebex.onlinemusicnike.PlaylistManager.extra.PLAYLIST_ID";

    /** Resource id of a string array with the titles of the audio selections. Used by ACTION_EXPAND. */
    private static final String EXTRA_TITLES_RES_ID =
            "com.belvebex.onlinemusicnike.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * When true, the expanded playlist is saved to EXTRA_FILENAME. It is ignored when the filename
     * is empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.belvebex.onlinemusicnike.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Resource id of a string array with the descriptions of the audio selections. Used by
     * ACTION_EXPAND.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.belvebex.onlinemusicnike.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource id of a string array with the track types of the audio selections. Used by
     * ACTION_EXPAND.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.belvebex.onlinemusicnike.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Name of the current {@link PlaylistStatus}. */
    private static final String EXTRA_STATUS =
            "com.belvebex.onlinemusicnike.PlaylistManager.extra.STATUS";

    /** Maximum age of the loaded playlist file in milliseconds; 0 or less accepts any age. */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.belvebex.onlinemusicnike.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Name of the shared preferences that hold the last status. */
    private static final String PREFS_NAME =
            "com.belvebex.onlinemusicnike.Audio446005.PlaylistManager";

    /**
     * Stores the current playlist, so other objects can access it using
     * {@link Audio446005_PlaylistManager#getCurrentPlaylist()}.
     */
    private static Playlist currentPlaylist;

    /** Sends the result broadcasts of this service. */
    private LocalBroadcastManager broadcaster;

    /**
     * volatile because onStartCommand and onDestroy read this on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last value written to shared preferences by updateStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Stores whether the expansion or loading of the current play list has been cancelled. */
    private volatile boolean cancelled;

    /**
     * The name is used for the worker thread of the IntentService.
     */
    public Audio446005_PlaylistManager() {
        super("Audio446005_PlaylistManager");
    }

    /**
     * Creates an {@link Intent} that makes this service load the given playlist file, whatever
     * its age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // Explicit intent, since this class handles the request.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio446005_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // 0 disables the age check. Without this extra, onHandleIntent falls back to a 24 hour
        // limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeOfPreloadedPlaylistMilliSecs) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The current time is taken before the read. The age is this value minus the
                // file's lastModified: now 1,000,000 and lastModified 400,000 give an age of
                // 600,000 ms, fresh under a 24 hour limit.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // A cancelled or failed read returns null without changing the status, so the
                // caller's LOADING stays in place.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    return playlist;
                }
                long playlistAgeMillisecs = now - fileLoader.lastModified;
                // The age limit applies only when positive. A negative age, meaning a file time
                // later than now, also counts as stale.
                if (maxAgeOfPreloadedPlaylistMilliSecs > 0L &&
                        (playlistAgeMillisecs < 0 ||
                                playlistAgeMillisecs > maxAgeOfPreloadedPlaylistMilliSecs)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is only built once the age check has passed.
                playlist = fileLoader.build(this);
                updateStatus(PlaylistStatus.FRESH);
                // Also hand the playlist to the AudioService class.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // An IOException suggests a problem has occurred loading the file.
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been saved yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            // Read in the last saved status if possible
            if (settings.contains("STATUS")) {
                // The key must match the one written in updateStatus. valueOf throws
                // IllegalArgumentException if the stored name is no longer a PlaylistStatus
                // constant.
                status = PlaylistStatus.valueOf(settings.
                        getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the common prefix of the {@link Intent} actions handled and broadcast by this
     * {@link IntentService}.
     */
    public static String getActionPrefix() {
        return "com.belvebex.onlinemusicnike.Audio446005.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio446005_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename fails at once with ERROR_SAVING and an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // The loader is stored in the field so a cancel or onDestroy can reach it during the
        // write.
        fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader == null) {
            return;
        }
        try {
            fileLoader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            // Broadcast success
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is kept in shared preferences so the static isLoadingOrExpanding and similar
     * checks can read it without a service instance.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }

    }

    /**
     * Broadcasts an error together with the current status.
     * @param filename
     * @param playlistReference
     */
    private void broadcastError(
            String filename,
            String playlistReference) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistReference != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistReference);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status ==
                PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this, so none can be sent before onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, onDestroy leaves the loader alone so the write can finish.
        if (!PlaylistStatus.SAVING.equals(status)) {
            if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
                fileLoader.state = Playlist.PlaylistLoader.FileTaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand, save and cancel actions.
     *
     * @param intent The intent in the startService call, with the action to perform and the
     * extras it needs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String action;
        String filename;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeOfPreloadedPlaylistMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeOfPreloadedPlaylistMilliSecs);
                // The cancel checks come first, so a cancelled load reports CANCELLED_LOADING even
                // if a playlist was returned, and that playlist is not kept.
                if (cancelled ||
                        (fileLoader != null && fileLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Loading was cancelled by user
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING after a cancelled or failed read.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                else {
                    // Broadcast success
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is only replaced after a successful load.
                        Audio446005_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // The current static playlist is the one that gets expanded.
                Playlist sourcePlaylist = Audio446005_PlaylistManager.currentPlaylist;
                // Expanding needs a loaded playlist. Without one, the error broadcast carries
                // neither a filename nor a playlist id.
                if (sourcePlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistReference = sourcePlaylist.id;
                // Resource ids of the string arrays that hold the audio selections.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                playlist = null;
                // A cancel that came in before this point skips reading the resources entirely.
                if (cancelled) {
                    // Expansion was cancelled by user
                    playlist = null;
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before expanding, so onStartCommand
                        // and onDestroy can cancel it.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Hand the settings of the current playlist to the expander, then
                            // build the expanded playlist from the string arrays.
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.options = sourcePlaylist.options;
                            playlistExpander.attributes = sourcePlaylist.attributes;
                            playlistExpander.properties = sourcePlaylist.properties;
                            playlistExpander.metadata = sourcePlaylist.metadata;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // This is checked after expand returns, since a cancel may arrive while it runs.
                if (expander != null && expander.isCancelled()) {
                    // Expansion was cancelled by user
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistReference);
                    return;
                }

                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistReference);
                    return;
                }
                updateStatus(PlaylistStatus.EXPANDED);
                // Also hand the playlist to the AudioService class.
                AudioService.onPlaylistExpanded(playlist);
                // Broadcast success
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the shared one before the optional save.
                    Audio446005_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // Optionally save the expanded playlist
                if (saveAfterExpanding) {
                    // The save comes after the expanded broadcast, so the status moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // If nothing has been loaded, this is null and savePlaylist reports ERROR_SAVING.
                playlist = Audio446005_PlaylistManager.currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, before the queued intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread, so a cancel takes effect while onHandleIntent is still
            // busy with an earlier intent on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the running load or expand operation and stop the service.
                cancelled = true;
                if (fileLoader != null) {
                    // fileLoader is also used for saving, so a cancel here can hit a running write
                    // as well as a read.
                    fileLoader.state = Playlist.PlaylistLoader.FileTaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent still goes to super so it is queued like any other; onHandleIntent does
        // nothing for the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }
}
