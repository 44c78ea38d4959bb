package com.belvebex.onlinemusicnike;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Progress
 * is stored as a status in shared preferences so other components can poll it through the static
 * getters. Results go out as local broadcasts.
 */
public class Audio445959_PlaylistManager extends IntentService {
    
    private static final String ACTION_CANCEL = "com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.action.SAVE";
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
     * Shared by all callers. It is set before each LOADED or EXPANDED broadcast, so receivers can
     * read the new playlist from getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private volatile PlaylistStatus status;

    public Audio445959_PlaylistManager()
    {
        super("Audio445959_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so this load accepts a
     * file of any age.
     */
    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, com.belvebex.onlinemusicnike.Audio445959_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, s);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Age is measured from before load starts, so the time spent reading does not
                // count toward it.
                long l1 = System.currentTimeMillis();
                loader.load(this, s);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    return null;
                }
                // A positive maximum age rejects files older than that age (or dated in the future)
                l1 = l1 - loader.lastModified;
                if (l > 0L && (l1 < 0L || l1 > l))
                {
                    // With a maximum age of 86,400,000 ms, a file modified 90,000,000 ms before
                    // the load began is STALE and no playlist is built.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.build(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come
                // first. A missing file is NOT_FOUND, not ERROR_LOADING.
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

    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        // Stays UNKNOWN until setStatus has written a value.
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.belvebex.onlinemusicnike.Audio445959.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
        {
            // Stored strings come only from setStatus via name(), so valueOf finds a matching
            // constant.
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playliststatus;
    }
    
    /**
     * Common prefix for broadcast actions. Receivers must match getPrefix() plus the suffix, for
     * example broadcast.PLAYLIST_SAVED.
     */
    public static String getPrefix()
    {
        return "com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.";
    }    

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylistFile(Playlist playlist, String s)
    {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING with an
        // error broadcast.
        if (playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getPrefix().concat("broadcast.PLAYLIST_SAVED"));
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, s);
                localBroadcastManager.sendBroadcast(intent);
                // Returning here keeps the error broadcast below for failures only.
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
        return;
    }

    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        // commit() writes synchronously, so a getStatus call made right after this one sees the
        // new status.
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
     * Sends broadcast.ERROR carrying the current status, so callers set the failure status first.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction(getPrefix().concat("broadcast.ERROR"));
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (s != null)
        {
            intent.putExtra(EXTRA_FILENAME, s);
        }
        if (s1 != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, s1);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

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
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String s = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the maximum age is 0x5265c00 = 86,400,000 ms, or 24 hours.
            // createLoadIntent always sends 0 instead.
            long l = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265c00L);            
            if (s != null && !"".equals(s))
            {
                Playlist playlist = loadPlaylist(s, l);
                // Cancellation is checked before the result, so a cancel request reports
                // CANCELLED_LOADING even when a playlist was built.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s, null);
                } else
                if (playlist == null)
                {
                    // The status extra tells receivers why nothing was loaded, for example STALE
                    // or NOT_FOUND.
                    Intent intent1 = new Intent();
                    intent1.setAction(getPrefix().concat("broadcast.PLAYLIST_NOT_LOADED"));
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra(EXTRA_STATUS, status.name());
                    intent1.putExtra(EXTRA_FILENAME, s);
                    localBroadcastManager.sendBroadcast(intent1);
                } else
                {
                    if (playlist != null)
                    {
                        Intent intent2 = new Intent();
                        intent2.setAction(getPrefix().concat("broadcast.PLAYLIST_LOADED"));
                        intent2.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        intent2.putExtra(EXTRA_FILENAME, s);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(intent2);
                        return;
                    }
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playList = null;
            Playlist playlist2 = currentPlaylist;
            if (playlist2 != null)
            {
                String s3 = playlist2.id;
                // Callers must supply all four array resource ids. Each one is passed straight to
                // getStringArray.
                int i = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int j = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int k = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int i1 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                int j1 = 0;
                String s4 = intent.getStringExtra(EXTRA_FILENAME);
                if (!"".equals(s4))
                {
                    if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    {
                        j1 = 1;
                    }
                }
                
                // A cancel that arrived earlier skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist2.id);
                    return;
                } else if (playlist2 != null) {
                    Resources resources = getResources();
                    if (resources != null && (expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.name)) != null) {
                        String as[] = resources.getStringArray(i);
                        String as1[] = resources.getStringArray(j);
                        String as2[] = resources.getStringArray(k);
                        String as3[] = resources.getStringArray(i1);
                        expander.author = playlist2.author;
                        expander.link = playlist2.link;
                        expander.image = playlist2.image;
                        expander.category = playlist2.category;
                        playList = expander.expand(as, as1, as2, as3).build();
                    }
                }
                // A cancel during expansion wins over a built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, s3);
                } else if (playList != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playList);
                    if (playList != null) {
                        Intent intent3 = new Intent();
                        intent3.setAction(getPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
                        intent3.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playList;
                        intent3.putExtra(EXTRA_PLAYLIST_ID, playList.id);
                        localBroadcastManager.sendBroadcast(intent3);
                    }
                    // Saving follows the EXPANDED broadcast and works on the expanded playlist,
                    // not the original.
                    if (j1 != 0)
                    {
                        savePlaylistFile(playList, s4);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, s3);
                }
            } else
            {
                // Expansion needs a playlist from an earlier load. Without one there is no id to
                // report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves currentPlaylist, which may be null. In that case savePlaylistFile reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylistFile(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // This runs on the main thread before the intent is queued. Cancellation therefore reaches
        // a job already running in onHandleIntent instead of waiting behind it.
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
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }
}
