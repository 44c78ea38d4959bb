/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Cancel requests are caught in onStartCommand on the main thread, so they act at once on the
 * active loader or expander. Progress is kept as a PlaylistStatus, both in a volatile field and in
 * SharedPreferences, so other components can query it through readStatus and the is* helpers. The
 * current playlist lives in a static field that loading and expanding replace and that saving
 * reads. Outcomes go to receivers through local broadcasts whose extras carry the filename,
 * playlist id or status.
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

public class Audio445951_PlaylistManager extends IntentService {
	
	/**
	 * Actions matched in onHandleIntent; CANCEL is the only action handled in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.action.CANCEL";

	/**
	 * The status is stored under this key as a PlaylistStatus constant name, in a private
	 * preferences file of this name.
	 */
	private static final String STATUS_KEY = "STATUS";
	private static final String PREFS_NAME = "com.belvebex.onlinemusicnike.Audio445951.PlaylistManager";

	static final String PLAYLIST_LOADED_BROADCAST = "com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST = "com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_BROADCAST = "com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ERROR_BROADCAST = "com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys below use a different prefix from this one.
	 */
	public static final String PACKAGE_PREFIX = "com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.";
	static final String FILENAME_EXTRA = "com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME";
	static final String MAX_AGE_EXTRA = "com.belvebex.onlinemusicnike.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String FILES_RES_ID_EXTRA = "com.belvebex.onlinemusicnike.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = "com.belvebex.onlinemusicnike.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = "com.belvebex.onlinemusicnike.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = "com.belvebex.onlinemusicnike.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String STATUS_EXTRA = "com.belvebex.onlinemusicnike.PlaylistManager.extra.STATUS";
	static final String PLAYLIST_ID_EXTRA = "com.belvebex.onlinemusicnike.PlaylistManager.extra.PLAYLIST_ID";
	static final String SAVE_AFTER_EXPAND_EXTRA = "com.belvebex.onlinemusicnike.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the playlist outlives the service instance that loaded it and later expand or
	 * save requests can use it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced for every load or save and for every expand, so that the main thread can cancel
	 * whichever task is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Nothing in this class clears it, so once set, any later load or expand handled by the same
	 * instance ends as cancelled; saves do not check it.
	 */
	private volatile boolean cancelled;

	/**
	 * Builds the intent for a load request, which onHandleIntent dispatches by its action.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio445951_PlaylistManager.ACTION_LOAD, null, context, Audio445951_PlaylistManager.class);
		intent.putExtra(Audio445951_PlaylistManager.FILENAME_EXTRA, filename);
		// a max age of 0 accepts a saved playlist of any age
		intent.putExtra(
				Audio445951_PlaylistManager.MAX_AGE_EXTRA, 0L);
		// Without this extra, onHandleIntent would use a max age of one day.
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, finds the file stale or missing, or hits an
	 * I/O error. Cancel and failure leave the status as the caller set it; the other cases set it
	 * here. Only a fresh file gives a built playlist, and AudioService is told before the method
	 * returns.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so how long the load takes does not count
				// toward the file's age.
				long currtime = System.currentTimeMillis();
				loader.load(this, filename);

				// check whether state is cancelled or error and if so just
				// return to caller
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}

				// file has loaded
				long playlisttime = loader.lastModified;
				long diff = currtime - playlisttime;
				// Example: with maxage one day (86400000 ms), a file modified an hour ago (diff
				// 3600000) is accepted. A modification time later than now (diff < 0) is treated
				// as stale, and maxage 0 or less accepts any age.
				if ((maxage <= 0) || (!((diff < 0) || (diff > maxage)))) {
					// create playlist and return it
					playlist = loader.build(this);
					// save current status
					setStatus(PlaylistStatus.FRESH);
					// and then update current playlist
					AudioService.onPlaylistLoaded(playlist);
				} else {
					// set status for caller and return null playlist
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// no file of that name
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// FileNotFoundException subclasses IOException and is caught first; all other I/O
				// errors land here.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Reads the stored status, so it works from any context even when no service instance is
	 * running; gives UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences(Audio445951_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Audio445951_PlaylistManager.STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(
						Audio445951_PlaylistManager.STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPackagePrefix() {
		return Audio445951_PlaylistManager.PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist list) {
		Audio445951_PlaylistManager.currentPlaylist = list;
	}

	/**
	 * Uses a loader wrapping the list so that onStartCommand can cancel it. A null list or a null
	 * or empty filename sets ERROR_SAVING and sends an error broadcast without writing.
	 */
	private void savePlaylist(Playlist list, String filename) {
		if ((list != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(list);
			if (loader != null) {
				try {
					// save the playlist
					loader.save(this, filename);

					// save current status
					setStatus(PlaylistStatus.SAVED);

					// say we have saved the list
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(Audio445951_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							Audio445951_PlaylistManager.FILENAME_EXTRA, filename);
					// The saved broadcast carries only the filename.
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					// broadcast an error message
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcast an error message
			broadcastError(filename, null);
		}
	}

	public Audio445951_PlaylistManager() {
		super("Audio445951_PlaylistManager");
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newstatus) {
		// keeps track of state in current instance of app
		this.status = newstatus;
		
		// also updates shared preferences
		SharedPreferences prefs = getSharedPreferences(Audio445951_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(Audio445951_PlaylistManager.STATUS_KEY, newstatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast an error message
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio445951_PlaylistManager.ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio445951_PlaylistManager.STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio445951_PlaylistManager.FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio445951_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		boolean result = false;
		if (Audio445951_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * EXPANDING counts as loading here as well as in isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = Audio445951_PlaylistManager.readStatus(cw);
		boolean result = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio445951_PlaylistManager.readStatus(cw);
		boolean result = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		return result;
	}

	@Override
	public void onCreate() {
		// create the broadcast manager
		super.onCreate();
		// onCreate runs before any intent is delivered, so the manager exists before either
		// handler sends a broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a save in progress is not marked cancelled
		// when the service is destroyed; a running expander is always cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.FileTaskState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time in arrival order, while onStartCommand
		// may change the cancel state on the main thread.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// The status changes to LOADING before the filename is checked, so it is persisted
				// even for requests that are then rejected.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio445951_PlaylistManager.FILENAME_EXTRA);
				final long maxage = intent.getLongExtra(Audio445951_PlaylistManager.MAX_AGE_EXTRA,
						DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if ((filename != null) && (!"".equals(filename))) {
					// create it
					playlist = loadPlaylist(filename, maxage);
					// Three sources of cancellation are checked: the service flag, the loader, and
					// an expander left from an earlier expand on this instance.
					if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())) ) {
						if (playlist == null) {
							// nothing loaded so broadcast result to caller so they know
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio445951_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader reported failure.
							broadcastIntent.putExtra(Audio445951_PlaylistManager.STATUS_EXTRA,status.name());
							broadcastIntent.putExtra(Audio445951_PlaylistManager.FILENAME_EXTRA,filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							// update the current playlist
							Audio445951_PlaylistManager.setCurrentPlaylist(playlist);
							// say we have a new list
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio445951_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(Audio445951_PlaylistManager.FILENAME_EXTRA,filename);
							broadcastIntent.putExtra(Audio445951_PlaylistManager.PLAYLIST_ID_EXTRA,playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// broadcast an error message
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// broadcast an error message
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works on the playlist set by an earlier load or expand; with none, the
				// request ends in ERROR_EXPANDING with neither id nor filename in the broadcast.
				Playlist playlist = Audio445951_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					boolean saveafter = false;
					// Missing resource-id extras default to 0.
					int filesresid = intent.getIntExtra(
							Audio445951_PlaylistManager.FILES_RES_ID_EXTRA, 0);
					int titlesresid = intent.getIntExtra(
							Audio445951_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
					int descsresid = intent.getIntExtra(
							Audio445951_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);
					int typesresid = intent.getIntExtra(
							Audio445951_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(Audio445951_PlaylistManager.FILENAME_EXTRA);
					// An empty filename leaves saveafter false, so no save follows the expansion.
					if (!"".equals(filename)) {
						saveafter = intent.getBooleanExtra(Audio445951_PlaylistManager.SAVE_AFTER_EXPAND_EXTRA, false);
					}

					Playlist expandedlist = null;
					if (cancelled) {
						// broadcast that expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new expander gets the playlist's id and name, and its metadata
							// fields are copied from the current playlist so the expanded list
							// keeps them.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesresid);
								String[] titles = res.getStringArray(titlesresid);
								String[] descs = res.getStringArray(descsresid);
								String[] types = res.getStringArray(typesresid);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.genre = playlist.genre;
								expandedlist = expander.expand(files, titles, descs, types).build();
							}
						}
					}

					// Cancellation is checked after expand returns, because onStartCommand can
					// cancel the expander from the main thread while it runs.
					if ((expander != null) && (expander.isCancelled())) {
						// broadcast that expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedlist != null) {
							// update current status so UI can be updated later
							setStatus(PlaylistStatus.EXPANDED);
							// and update the current playlist list
							AudioService.onPlaylistExpanded(expandedlist);
							if (expandedlist != null) {
								// and update the current playlist
								Audio445951_PlaylistManager.setCurrentPlaylist(expandedlist);
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio445951_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra(Audio445951_PlaylistManager.PLAYLIST_ID_EXTRA, expandedlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs on the same worker thread, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and receivers
							// get the expanded broadcast before the save result.
							if (saveafter) {
								// save the expanded playlist
								savePlaylist(expandedlist, filename);
							}
						} else {
							// broadcast an error message
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// broadcast an error message
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist the last load or expand left; a null one ends in
				// ERROR_SAVING.
				Playlist playlist = Audio445951_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(Audio445951_PlaylistManager.FILENAME_EXTRA);
				// and save it
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect at once instead of waiting behind queued work. The loader is cancelled by setting its
	 * state directly and the expander through cancel(). The cancel intent still reaches
	 * onHandleIntent through super, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* Check whether we are being asked to cancel */
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// set flag so pending work is treated as cancelled
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileTaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// cancel current service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
		
}
