/*
 * Runs playlist load, expand and save requests one at a time on a background worker, picked by
 * intent action, and reports each outcome through local broadcasts. Each step records a status
 * both in a volatile field and in private shared preferences, so static helpers such as getStatus
 * and isLoadingOrExpanding can read progress from any context without a service instance. A
 * successfully loaded or expanded playlist goes into a static field that setCurrentPlaylist and
 * getCurrentPlaylist share. Expand and save work on that field, so they rely on a load or
 * setCurrentPlaylist having run first. Cancel requests are caught in onStartCommand, which sets a
 * flag and cancels the running loader or expander.
 */
package com.belvebex.onlinemusicnike;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio445959_PlaylistManager extends IntentService {
    
    private static final String ACTION_CANCEL = "com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.action.SAVE";
    /**
     * Extra keys omit the Audio445959 segment that the action strings carry, so senders and
     * receivers must use these exact strings.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belvebex.onlinemusicnike.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.belvebex.onlinemusicnike.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belvebex.onlinemusicnike.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.belvebex.onlinemusicnike.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.belvebex.onlinemusicnike.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.belvebex.onlinemusicnike.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belvebex.onlinemusicnike.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belvebex.onlinemusicnike.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives each service instance. It is replaced on a successful load or expand,
     * or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * It is never reset, so once set, every later load or expand handled by this instance reports
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Both task fields are replaced for each request and read from the main thread by
     * onStartCommand and onDestroy to cancel work in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * broadcastError reads this field for its status extra, so setStatus must run before any
     * broadcastError call.
     */
    private volatile PlaylistStatus status;

    public Audio445959_PlaylistManager()
    {
        // The name labels the worker thread. The UNKNOWN status is only in memory; the preferences
        // keep whatever an earlier instance wrote.
        super("Audio445959_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, com.belvebex.onlinemusicnike.Audio445959_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, because that check
        // needs maxAge > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever the loader is cancelled or fails, the file is stale, missing or
     * unreadable. Only a built playlist is returned, after AudioService has been told of it.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so time spent reading the file does not add to
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Here the status is left unchanged, still LOADING from onHandleIntent. The caller
                // tells a cancel apart by asking the loader.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    return null;
                }
                // A positive maximum age rejects files older than that age (or dated in the future)
                long age = now - loader.lastModified;
                // Example: maxAge 86400000 and lastModified 90000000 ms before now gives age
                // 90000000, which is above maxAge, so the result is STALE.
                if (maxAge > 0L && (age < 0L || age > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.build(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                // This catch must stay before the IOException catch, since FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file and STATUS key that setStatus writes, and gives UNKNOWN if
     * the key was never written. valueOf throws IllegalArgumentException if the stored text is not
     * a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.belvebex.onlinemusicnike.Audio445959.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
        {
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playliststatus;
    }
    
    public static String getPrefix()
    {
        // Broadcast actions are this prefix plus a suffix, for example the prefix followed by
        // broadcast.ERROR.
        return "com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.";
    }    

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. On success, the return keeps the error path from running. An IOException falls
     * through to it.
     */
    private void savePlaylistFile(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getPrefix().concat("broadcast.PLAYLIST_SAVED"));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    /**
     * The field is set first, then persisted. commit writes synchronously, so static readers see
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.belvebex.onlinemusicnike.Audio445959.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when they are non-null. Receivers always
     * get the current status name.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getPrefix().concat("broadcast.ERROR"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These predicates read the persisted status, so callers need only a context, not a running
     * service.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast path uses this manager, so no handler may send before onCreate has run.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left alone. Otherwise a pending or running loader is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.FileTaskState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Handled on the worker thread, one intent at a time, in arrival order.
        if (intent == null)
        {
            return;
        }
        
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the maximum age is one day. createLoadIntent always sends 0
            // instead.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);            
            if (filename != null && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the null result, so a cancelled load sends an
                // error broadcast with CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if (playlist == null)
                {
                    // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader was cancelled or failed.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPrefix().concat("broadcast.PLAYLIST_NOT_LOADED"));
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix().concat("broadcast.PLAYLIST_LOADED"));
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared current playlist in this
                        // branch.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
            } else
            {
                // A null or empty filename never reaches the loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // Expansion always starts from the shared current playlist, so it needs an earlier
            // load or setCurrentPlaylist.
            Playlist playlist = currentPlaylist;
            if (playlist != null)
            {
                String playlistId = playlist.id;
                // Each resource id is 0 when its extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean saveAfterExpanding = false;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this check, since "".equals(null) is false. Saving
                // then ends in ERROR_SAVING inside savePlaylistFile.
                if (!"".equals(filename))
                {
                    if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    {
                        saveAfterExpanding = true;
                    }
                }
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    // The expander is stored in the field before it runs, so onStartCommand can
                    // cancel it mid-expand. It copies author, link, image and category from the
                    // source playlist.
                    if (resources != null && (expander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null) {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String types[] = resources.getStringArray(trackTypesResId);
                        expander.author = playlist.author;
                        expander.link = playlist.link;
                        expander.image = playlist.image;
                        expander.category = playlist.category;
                        expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                    }
                }
                // Cancellation wins over any result that expand may still have produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // The order is: status, then AudioService, then the shared playlist is
                    // replaced and broadcast, then the optional save, which moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding)
                    {
                        savePlaylistFile(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else
            {
                // With no current playlist, the error broadcast carries neither a filename nor a
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // The save uses the shared current playlist. savePlaylistFile sets SAVING again
            // itself.
            setStatus(PlaylistStatus.SAVING);
            savePlaylistFile(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy. super still queues the cancel intent, and onHandleIntent then
        // does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.FileTaskState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which cancels any task still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
