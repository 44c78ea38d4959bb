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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class Audio445966_PlaylistManager extends IntentService {

	/**
	 * An IntentService must always have an empty constructor for the Android
	 * system to construct the IntentService's thread when required
	 */
	public Audio445966_PlaylistManager() {
		// The name passed to the superclass names the worker thread; intents are handled one at a
		// time on that thread, in arrival order.
		super("Audio445966_PlaylistManager");
	}

	public static final String EXTRA_FILES_RES_ID = "com.belvebex.onlinemusicnike.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.belvebex.onlinemusicnike.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belvebex.onlinemusicnike.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belvebex.onlinemusicnike.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.belvebex.onlinemusicnike.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.belvebex.onlinemusicnike.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.belvebex.onlinemusicnike.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belvebex.onlinemusicnike.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the cached playlist outlives this service instance, which is destroyed once its
	 * queue is empty. LOAD, EXPAND and SAVE all read or replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never reset here, so it stays true for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Create an Intent to load the playlist from a file.
	 * 
	 * @param context
	 *            the Context
	 * @param filename
	 *            the name of the playlist's file
	 * @return an intent containing the parameters to load a playlist
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(
				"com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.action.LOAD", null,
				context, Audio445966_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load the playlist.
	 * 
	 * @param filename
	 *            the name of the playlist's file
	 * @param maxAgeMillis
	 *            the maximum age of the file, or 0 for no limit
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long lastModMillis = playlistStore.lastModified;
					// Example: with maxAgeMillis 86400000 and a file modified 90000000 ms ago, the
					// age exceeds the limit, so the status becomes STALE and null is returned. A
					// negative age (a file dated in the future) is also stale, but only when a
					// limit is set.
					long ageMillis = currentTime - lastModMillis;
					if (maxAgeMillis > 0L
							&& (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// Status is set only after a successful read. If read throws, the
						// IOException handler sets ERROR_LOADING instead.
						playlist = playlistStore.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnf) {
				// A missing file is reported as NOT_FOUND, separate from other I/O failures.
				// FileNotFoundException must be caught before IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Read the status of the playlist from shared preferences.
	 * 
	 * @param context
	 *            the Context
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.belvebex.onlinemusicnike.Audio445966.PlaylistManager", Context.MODE_PRIVATE);
		// The stored string must match a PlaylistStatus constant name; valueOf throws for any
		// other value.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Return the value of the string that begins every action : "com.belvebex.onlinemusicnike.Audio445966.PlaylistManager."
	 */
	public static String getActionPrefix() {
		return "com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.";
	}

	/**
	 * Set the current playlist used by the PlaylistManager. The PlaylistManager
	 * caches the current playlist in static RAM.
	 * 
	 * @param playlist
	 *            the playlist to be cached in static RAM
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio445966_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save the playlist to a file.
	 * 
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Starts as true so every path that does not reach the success broadcast reports
		// ERROR_SAVING, including a null playlist or a null or empty filename.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent res = new Intent();
				res.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				res.addCategory(Intent.CATEGORY_DEFAULT);
				res.putExtra(Audio445966_PlaylistManager.EXTRA_FILENAME, filename);
				// PLAYLIST_SAVED carries the filename so receivers can match it to their request.
				broadcaster.sendBroadcast(res);
				error = false;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Convenience method to read the shared status of the playlist.
	 * 
	 * @param context
	 *            the Context
	 */
	static boolean isExpanding(final ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = Audio445966_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	/**
	 * Convenience method to read the shared status of the playlist.
	 * 
	 * @param context
	 *            the Context
	 */
	static boolean isLoading(final ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = Audio445966_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}

	/**
	 * Convenience method to read the shared status of the playlist.
	 * 
	 * @param context
	 *            the Context
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = Audio445966_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		return saving;
	}

	/**
	 * Set the status of the playlist and write it to shared preferences.
	 * 
	 * @param status
	 *            the new status
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.belvebex.onlinemusicnike.Audio445966.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus called from another component sees
				// the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message.
	 * 
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent res = new Intent();
		res.setAction(getActionPrefix() + "broadcast.ERROR");
		res.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use the status name to tell why the operation failed, for example NOT_FOUND,
		// CANCELLED_LOADING or ERROR_SAVING.
		res.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			res.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			res.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(res);
	}

	/**
	 * Get the current playlist used by the PlaylistManager. The PlaylistManager
	 * caches the current playlist in static RAM.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio445966_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing is not cancelled, so a save in progress can finish when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.FileTaskState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander
						.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Process the action of the intent.
	 * 
	 * @param intent
	 *            the Intent that determines the action
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra, files older than one day (86400000 ms) are treated as
				// stale. createLoadIntent always sends 0, meaning no limit.
				final long maxAgeMilisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilisecs);
					// Cancellation is checked after loading, so a CANCEL that arrives during the
					// load makes the result count as CANCELLED_LOADING even if a playlist was
					// read.
					if (!cancelled
							&& (playlistStore == null || !playlistStore
									.isCancelled())
							&& (playlistExpander == null || !playlistExpander
									.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// cache the playlist and broadcast success
								Intent res = new Intent();
								res.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_LOADED");
								res.addCategory(Intent.CATEGORY_DEFAULT);
								Audio445966_PlaylistManager.currentPlaylist = playlist;
								res.putExtra(
										Audio445966_PlaylistManager.EXTRA_FILENAME,
										filename);
								res.putExtra(Audio445966_PlaylistManager.EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcaster.sendBroadcast(res);
							}
						} else {
							// A null playlist here means STALE, NOT_FOUND or ERROR_LOADING. That
							// status is sent so receivers can decide whether to fetch again.
							Intent res = new Intent();
							res.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_NOT_LOADED");
							res.addCategory(Intent.CATEGORY_DEFAULT);
							res.putExtra(Audio445966_PlaylistManager.EXTRA_STATUS,
									status.name());
							res.putExtra(Audio445966_PlaylistManager.EXTRA_FILENAME,
									filename);
							broadcaster.sendBroadcast(res);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = Audio445966_PlaylistManager.currentPlaylist;
				if (sourcePlaylist != null) {
					final String sourcePlaylistId = sourcePlaylist.id;
					Playlist targetPlaylist = null;
					// All four resource ids default to 0. Resources.getStringArray throws for an
					// id that does not exist, so callers must supply every id.
					final int filenamesId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.url);
							if (playlistExpander != null) {
								String[] filenames = res
										.getStringArray(filenamesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res
										.getStringArray(descriptionsId);
								String[] trackTypes = res
										.getStringArray(trackTypesId);
								playlistExpander.name = sourcePlaylist.name;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.path = sourcePlaylist.path;
								playlistExpander.count = sourcePlaylist.count;
								targetPlaylist = playlistExpander.expand(
										filenames, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (targetPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(targetPlaylist);
						if (targetPlaylist != null) {
							// cache the expanded playlist and broadcast success
							Intent res = new Intent();
							res.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_EXPANDED");
							res.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the cache means a later SAVE or EXPAND works on the
							// expanded playlist, not the source.
							Audio445966_PlaylistManager.currentPlaylist = targetPlaylist;
							res.putExtra(
									Audio445966_PlaylistManager.EXTRA_PLAYLIST_ID,
									targetPlaylist.id);
							broadcaster.sendBroadcast(res);
						}
						if (save) {
							savePlaylist(targetPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes whatever playlist is currently cached. If nothing is cached,
				// the result is ERROR_SAVING.
				final Playlist playlist = Audio445966_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if ("com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Cancel the corresponding PlaylistLoader when a cancel intent is received.
	 * 
	 * @param intent
	 *            the cancel intent
	 * @return the value returned by the superclass
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		// onStartCommand runs on the main thread before the intent is queued. This lets CANCEL
		// take effect while the worker is still busy with an earlier intent.
		if (intent != null
				&& "com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.FileTaskState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
