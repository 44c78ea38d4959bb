/*
 * Runs playlist work in the background as an IntentService, one queued intent at a time: LOAD
 * reads a playlist file, EXPAND builds a larger playlist from string-array resources, and SAVE
 * writes a playlist to a file. onHandleIntent dispatches on the action and hands the work to a
 * PlaylistLoader or PlaylistExpander held in fields. Results pass between intents through the
 * static sharedPlaylist. Status changes go through setStatus, which stores them both in a field
 * and in SharedPreferences, so the static isLoading, isSaving and isExpanding checks work from any
 * ContextWrapper. Outcomes go out as local broadcasts, and a CANCEL intent is acted on in
 * onStartCommand rather than in the work queue.
 */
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

public class Audio445962_PlaylistManager extends IntentService {

  /**
   * Static so it outlives a service instance. It is set by a successful LOAD or EXPAND and by
   * setSharedPlaylist, and it is the input that EXPAND and SAVE work on.
   */
  private static Playlist sharedPlaylist = null;

  /**
   * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
   * onHandleIntent replaces them on the worker thread. Each load and each save puts a new loader
   * here.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled; // Set when a cancel action arrives.

  /**
   * Holds the last value given to setStatus, and is what the broadcasts report in their STATUS
   * extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // Used for broadcasting local intents.
  private LocalBroadcastManager lbm;

  public Audio445962_PlaylistManager() {
    super("Audio445962_PlaylistManager");
  }

  /**
   * The intent names this class, so it reaches only this service. Its extra keys use a different
   * prefix from its action string, and receivers must use the same keys.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        "com.belvebex.onlinemusicnike.Audio445962.PlaylistManager.action.LOAD",
        null,
        context,
        Audio445962_PlaylistManager.class);
    intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME", filename);
    // Use zero to load the playlist regardless of how old it is.
    intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, and also when the loader ends up
   * cancelled or failed. In that last case the status is left as it was.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The current time is taken before the file is read, so the age is measured from the start
        // of the load. For example, with a one-day max age of 86,400,000 ms and a file last
        // modified two hours earlier, the age is 7,200,000 and the playlist is fresh. A negative
        // age counts as stale unless maxAgeMillis is zero or less.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.lastModified;
          if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
            Playlist pl = loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist here. The caller then stores it in
            // sharedPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(pl);
            return pl;
          } else {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }
  
  /**
   * Returns UNKNOWN when no status was ever written. Enum valueOf throws if the stored string is
   * not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        "com.belvebex.onlinemusicnike.Audio445962.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(
          prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix() {
    return "com.belvebex.onlinemusicnike.Audio445962.PlaylistManager.";
  }

  static boolean isExpanding(ContextWrapper context) {
    // EXPANDING counts as both loading and saving in the two checks below.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  /**
   * A null or empty filename, or a null playlist, ends at once with ERROR_SAVING, and the
   * filename, which may be null, goes into the error broadcast. Otherwise the status goes SAVING,
   * then SAVED or ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Replaces the loader field, so a cancel request or onDestroy during the save sees this
    // loader.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);

      // Announce that the playlist has been saved.
      Intent intent = new Intent();
      intent.setAction("com.belvebex.onlinemusicnike.Audio445962.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME", filename);
      lbm.sendBroadcast(intent);

      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    lbm = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left running. Any other running or pending loader is marked cancelled
    // by setting its state directly, while the expander is stopped through cancel().
    if (status != PlaylistStatus.SAVING && loader != null &&
        (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.FileTaskState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist playlist = null;

    if (intent != null) {
      final String action = intent.getAction();
      if ("com.belvebex.onlinemusicnike.Audio445962.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME");
        // A zero max age means to ignore the age and load the playlist.
        final long maxAge = intent.getLongExtra(
            "com.belvebex.onlinemusicnike.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Load the playlist from the named file.
        playlist = loadPlaylist(filename, maxAge);
        // The cancelled flag is set by a CANCEL that arrived on the main thread while the load
        // ran. The cancel takes precedence over any playlist that was loaded.
        if (cancelled || (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null) {
          // Notify the application that the playlist was loaded.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.belvebex.onlinemusicnike.Audio445962.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // sharedPlaylist is set before the broadcast, so a receiver that calls getSharedPlaylist
          // gets this playlist.
          sharedPlaylist = playlist;
          broadcastIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME", filename);
          broadcastIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.PLAYLIST_ID",
              playlist.id);
          lbm.sendBroadcast(broadcastIntent);                
        } else {
          // Notify the application that the playlist could not be loaded.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.belvebex.onlinemusicnike.Audio445962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status tells receivers why the load failed: STALE, NOT_FOUND or ERROR_LOADING. A
          // loader that reported failure without throwing leaves the status at LOADING.
          broadcastIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME", filename);
          lbm.sendBroadcast(broadcastIntent);                
        }
      } else if ("com.belvebex.onlinemusicnike.Audio445962.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The loaded playlist is the one to expand.
        final Playlist loaded = sharedPlaylist;
        if (loaded == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The id is kept so that failure broadcasts can name the source playlist even when no
        // expanded playlist results.
        String playlistId = loaded.id;
        // Resource ids of the string arrays to expand from, and where to save
        // the result.
        int filesResId = intent.getIntExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descsResId = intent.getIntExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME");
        // An empty filename turns saving off. A null filename still passes, and savePlaylist then
        // ends with ERROR_SAVING.
        boolean saveAfterExpanding = "".equals(filename) ? false :
          intent.getBooleanExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        // Checked before any expander is built, so a cancel that arrived earlier skips the
        // expansion entirely.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, loaded.id);
          playlist = null;
          return;
        } else {
          // Expand the loaded playlist and create the expanded playlist.
          Resources resources = getResources();
          if (resources != null) {
            expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
            if (expander != null) {
              // String arrays with the tracks to add.
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descsResId);
              String[] types = resources.getStringArray(trackTypesResId);
              // The expanded playlist takes its URLs from the loaded one.
              expander.sourceUrl = loaded.sourceUrl;
              expander.fileUrl = loaded.fileUrl;
              expander.titleUrl = loaded.titleUrl;
              expander.descriptionUrl = loaded.descriptionUrl;
              playlist = expander.expand(files, titles, descriptions, types).build();
            } else {
              playlist = null;
            }
          } else {
            playlist = null;
          }
        }

        // Report the outcome of the expansion.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);          
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the expanded playlist, which also becomes sharedPlaylist.
          AudioService.onPlaylistExpanded(playlist);

          if (playlist != null) {
            // Notify the application that the playlist was expanded.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.belvebex.onlinemusicnike.Audio445962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            broadcastIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            lbm.sendBroadcast(broadcastIntent);                
          }

          // The status then moves on from EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            // Write the expanded playlist to disk.
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if ("com.belvebex.onlinemusicnike.Audio445962.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME");
        // Saves whatever the last LOAD or EXPAND left shared. A null playlist ends with
        // ERROR_SAVING.
        playlist = sharedPlaylist;

        // Save the playlist to the file system.
        savePlaylist(playlist, filename);
      } else if ("com.belvebex.onlinemusicnike.Audio445962.PlaylistManager.action.CANCEL".equals(action)) {
        // Handled in onStartCommand().
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.belvebex.onlinemusicnike.Audio445962.PlaylistManager.action.CANCEL".equals(action)) {
        // Signal running work to stop.
        cancelled = true;

        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.FileTaskState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        // Stop the service.
        stopSelf();
      }
    }

    // Let the superclass handle the intent.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * commit() writes the preferences synchronously, so a readStatus call elsewhere sees the new
   * status as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    // Keep the status in the service object for recording the status locally.
    this.status = status;

    // Record the status in the shared preferences.
    SharedPreferences prefs = getSharedPreferences(
        "com.belvebex.onlinemusicnike.Audio445962.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Reports the current status field, so callers call setStatus before this. The filename and
   * playlist id are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId) {
    // Notify listeners that an operation on the playlist failed.
    Intent intent = new Intent();
    intent.setAction("com.belvebex.onlinemusicnike.Audio445962.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    lbm.sendBroadcast(intent);                
  }
}
