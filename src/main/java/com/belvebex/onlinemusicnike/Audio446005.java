/*
 * Runs a playlist screen for audio tracks. It shows a Playlist in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and keeps the on-screen
 * controls in step with both. The list is either built at once from resource arrays or, when those
 * are expandable, loaded, expanded and saved by Audio446005_PlaylistManager, which hands its
 * result back through a static current playlist and a local broadcast. Controls and context-menu
 * actions reach the services through startService intents or direct calls on the bound objects,
 * and state changes come back as local broadcasts handled by the inner receivers. onStart binds
 * and registers everything; onStop saves, cancels the cache sync and unbinds.
 */
package com.belvebex.onlinemusicnike;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the adapter's click and context-menu listener, so refreshPlaylistView
 * passes this activity three times when it builds the PlaylistAdapter.
 */
public class Audio446005 extends AndromoActivity implements View.OnClickListener,

		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered on the local broadcast manager in onStart and removed in onStop, so the controls
	 * follow the service only while the activity is started. Each branch handles one action from
	 * the filter built in onStart.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Service broadcasts only matter while the service plays this activity's playlist.

			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.belvebex.onlinemusicnike.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.STATE");
				intent.getIntExtra("com.belvebex.onlinemusicnike.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant, and NullPointerException when the extra is missing. The
				// service must always send a valid state name.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// A new track is being prepared. The title comes from the service, the pause
					// button shows, and the seek bar and time restart at zero before any position
					// broadcast arrives.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayControls(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Stopped:
						// onStop clears seekBar, so it is looked up again here before it is reset.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayControls(false);
						stopBlinking();

						// Only a title other than the no-track text is blanked, so that
						// placeholder stays visible after a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// refreshPlaybackUi reloads the duration, position and title from the service
					// and restarts the one-second progress loop while the service is playing.
					case Playing:
						refreshPlaybackUi();
						updatePlayControls(true);
						stopBlinking();
						break;

					// Paused shows the play button and starts the blink of the current time. The
					// other states call stopBlinking to end it.
					case Paused:
						updatePlayControls(false);

						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// Every state change rebuilds all rows of the list. recyclerView is set in
				// onCreate, before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.belvebex.onlinemusicnike.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position uses the same unit as the seek bar's maximum, which
				// refreshPlaybackUi takes from getDuration.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.belvebex.onlinemusicnike.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.belvebex.onlinemusicnike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.NOW_PLAYING_TEXT");

				// A missing or empty title falls back to the no-track text. A real title is
				// replaced by an empty one while the service is stopped and the view shows
				// something other than the no-track text, which matches the Stopped branch above.
				if (trackTitle == null || trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						trackTitle = "";
					}
				}

				setTrackTitle(trackTitle);
			}
			else if ("com.belvebex.onlinemusicnike.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.belvebex.onlinemusicnike.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title line. A broadcast without a message leaves
				// the title as it is.
				String errorMessage = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles the replies to the LOAD, EXPAND and SAVE requests sent to
	 * Audio446005_PlaylistManager. The list itself is not in the broadcast; it is read from the
	 * manager's static current playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent broadcast)
		{
			String intentAction = broadcast.getAction();

			if ("com.belvebex.onlinemusicnike.Audio446005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				// Computed before `playlist` is replaced below, because isSameAs must compare
				// against the list the service was given. A service with no playlist yet also
				// counts as playing this one.
				boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Both modes are read before playlist is replaced. They come from the app
				// preferences, and the old playlist is used only as a fallback.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Null when the manager holds no list. In that case nothing below runs and the
				// current list stays on screen.
				Playlist savedPlaylist = Audio446005_PlaylistManager.getCurrentPlaylist();

				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;

					// Keep the current repeat and shuffle modes on the loaded playlist.

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track over into the new list and hands the
					// list to the service, keeping its playback state.
					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The sync has to start after the swap because it walks the new list. It does
					// nothing until the cache service is bound.
					startCacheSync();

					// The manager's save action writes its current playlist, so this stores the
					// freshly loaded list together with the modes applied above.
					requestSave();

					// playingPlaylist was computed against the old list. When it is true, the
					// service gets the new object even if updateServicePlaylist left the service's
					// list alone.
					if (playingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					// A service that is paused on this list restarts the time blink, as
					// onServiceConnected does.
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.belvebex.onlinemusicnike.Audio446005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
			{
				// With no saved list to load, the list is expanded from the resources instead.
				// expandPlaylist also starts the refresh spinner.
				expandPlaylist();
			}
			else if ("com.belvebex.onlinemusicnike.Audio446005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
			{
				// Same swap as PLAYLIST_LOADED, except that no save is requested: expandPlaylist
				// already asks the manager to save after expanding.
				boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio446005_PlaylistManager.getCurrentPlaylist();

				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;

					// Keep the current repeat and shuffle modes on the expanded playlist.

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					startCacheSync();

					if (playingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh spinner ends whether or not a list came back.
				stopRefresh();
			}
			else if ("com.belvebex.onlinemusicnike.Audio446005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
			{
			}
			else if ("com.belvebex.onlinemusicnike.Audio446005.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				String statusName = broadcast.getStringExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					switch (PlaylistStatus.valueOf(statusName))
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						// Only an expand failure changes the screen: it ends the spinner that
						// expandPlaylist started.
						case ERROR_EXPANDING:
							stopRefresh();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart and removed in onStop for the two results of SetRingtoneService, which
	 * setAs starts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belvebex.onlinemusicnike.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.belvebex.onlinemusicnike.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Runs off the main thread. For each playlist item it checks the cache entry against the file
	 * on disk and against the service's current track, then returns whether any entry changed so
	 * onPostExecute can redraw. The activity field must be set before execute, as startCacheSync
	 * does.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio446005 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			// Without a playlist or a bound cache service there is nothing to check, and the
			// result is false.
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isQueueEnabled();

				if (activity.audioService != null)
				{
					String itemUrl;
					// isCurrent is true when the service is on a list with the same identity as
					// this one. Only then can an item be marked as playing.
					boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// With the service on another playlist, items are compared against
					// AudioItem.empty(). The updates below also require isCurrent.
					AudioItem audioItem, currentItem = null;

					if (isCurrent)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					// isCancelled is checked on every step, so the cancel(true) in onStop ends the
					// loop between items.
					int n = activity.playlist.size();

					for (int i = 0; i < n && !this.isCancelled(); i++)
					{
						audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							itemUrl = audioItem.url;

							boolean isCurrentItem = audioItem.isSameTrack(currentItem);

							// Items the cache does not know skip the file checks, but the current
							// item can still be marked as playing further down.
							if (activity.cacheService.containsItem(itemUrl))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);

								if (cacheItem.saved == true)
								{
									// A saved entry loses its saved mark when caching is off, when
									// its file name is missing or empty, or when no file exists at
									// the path from getFilePath.
									if (!cacheEnabled || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
									{
										activity.cacheService.setSaved(itemUrl, false);
										changed = true;
									}
								}
								else
								{
									// An unsaved entry in the DOWNLOADED state becomes saved if
									// its file exists and is reset to NONE otherwise. Either way
									// the row changes.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
										{
											activity.cacheService.setSaved(itemUrl, true);
										}
										else
										{
											activity.cacheService.setState(itemUrl, CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}

								// A QUEUED entry starts downloading when queueing is on. A PLAYING
								// or STREAMING mark on any item other than the service's current
								// one becomes STOPPED, so at most one row shows as playing.
								CacheItem.CacheState state = cacheItem.state;

								if (queueEnabled && state == CacheItem.CacheState.QUEUED)
								{
									// Live sources and items that are not downloadable stay queued
									// and are not downloaded.
									if (audioItem.isDownloadable() && !audioItem.source.isLive())
									{
										activity.cacheService.download(audioItem.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem))
								{
									activity.cacheService.setState(itemUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item takes STREAMING, PLAYING or PAUSED from
							// the service state. A stopped service leaves that entry unchanged.
							if (isCurrent && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setState(itemUrl, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setState(itemUrl, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setState(itemUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the saved and downloaded checks run, and
					// playing marks are left as they are.
					String itemUrl;

					AudioItem audioItem;

					int n = activity.playlist.size();

					for (int i = 0; i < n && !this.isCancelled(); i++)
					{
						audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							itemUrl = audioItem.url;

							if (activity.cacheService.containsItem(itemUrl))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);

								if (cacheItem.saved == true)
								{
									if (!(cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()))
									{
										activity.cacheService.setSaved(itemUrl, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
										{
											activity.cacheService.setSaved(itemUrl, true);
										}
										else
										{
											activity.cacheService.setState(itemUrl, CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{

		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changed = ((Boolean) result).booleanValue();

			if (this.isCancelled())
				return;

			// Only a reported change makes the adapter rebuild its rows.
			if (changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share text for one item: the title, then artist, album and year in brackets with
	 * missing parts left out, then the URL for streams. Example: title T, no artist, album B, year
	 * Y gives "T (B, Y)"; a title alone gets no brackets. With no title, the URL alone is used.
	 */
	private String buildListeningText(AudioItem item)
	{
		String nowListeningTo = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							title += album;

							if (hasYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								title += year;
							}
						}
					}

					title += ")";
				}

				// For a stream, the URL is added after a space that follows the title text.
				if (item.isStream())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += item.url;
				}

				nowListeningTo = title;
			}
			else
			{
				String url = item.url;

				if (url != null && url.length() > 0)
					nowListeningTo = item.url;
			}
		}

		// With neither title nor URL the result is empty, so the callers fall back to the app's name.
		return nowListeningTo.length() > 0 ? getString(R.string.listening_to, nowListeningTo) : "";
	}

	// Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound.

	private void saveWithPermission(int type, int trackIndex)
	{
		// The request is stored before any prompt, because the permission and settings answers
		// arrive later in onRequestPermissionsResult or onActivityResult and read it back from
		// these fields.
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		// Setting a sound needs write access to external storage. Without it this method only
		// asks, and the sound is set later from onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, the permission request waits until the user
			// accepts the explanation. Declining or cancelling drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code is the pending type, 1, 2 or 3, which
								// onRequestPermissionsResult maps to a RingtoneManager type.
								ActivityCompat.requestPermissions(Audio446005.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			// The type itself is the request code, matching the cases in
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// Permission has already been granted.

		switch (type)
		{
			case 1:
				setAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			// Request code 3 (alarm) maps to TYPE_ALARM (4), unlike 1 and 2, which equal
			// TYPE_RINGTONE and TYPE_NOTIFICATION. getTypeName accepts only those three types, so
			// passing 3 to setAs would throw.
			case 3:
				setAs(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// The pending request is used up once setAs has been called.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio446005_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code requestWriteSettings passes when it opens the system
		// write-settings screen.
		if (requestCode == 50)
		{
			// The result code is ignored; whether the setting was granted is read again with
			// canWriteSettings. If granted, the stored request resumes with the storage permission
			// check; otherwise it is dropped.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					saveWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();

		// Play hands the whole list to the service and asks for the list's current index, or 0
		// when there is no list.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The list is set on the bound service object before the play intent is sent, so
				// the intent's track index refers to this list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent serviceIntent;

				serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.belvebex.onlinemusicnike.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYER_TYPE", 0);

				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// Prev and next go through the service only while it plays this list. Otherwise they
			// just move this list's current index and redraw, without starting playback.
			if (isPlayingPlaylist())
			{
				Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between the two modes, and the toast names the new one.
			Playlist.ShuffleMode mode = getShuffleMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap moves the repeat mode on by one: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
			// ALL_TRACKS back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();

			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Each item's id is a track index and its group id is the action, as set in
	 * onCreateTrackContextMenu: 1 to 4 set a sound or share, 6 shows track info, and 11 to 19
	 * control playback and downloads.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();

		// An item id of -1 is not treated as a track and goes to the superclass.
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		// Group 6: track info

		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null)
				{
					audioItem.source.isLive();

					// The item waits in gettingTrackItem. onPrepareDialog for the progress dialog
					// reads it and starts the fetch.
					gettingTrackItem = audioItem;
					showDialog(DIALOG_TRACKINFO_PROGRESS);
				}
			}

			return true;
		}

		Intent intent = null;

		switch (groupId)
		{
			// Groups 1 to 3 need WRITE_SETTINGS first. Without it the request goes through the
			// system settings screen and resumes in onActivityResult.
			case 1:
			{
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						saveWithPermission(1, trackIndex);
					}
					else
					{
						requestWriteSettings(1, trackIndex);
					}
				}
				return true;
			}

			case 2:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						saveWithPermission(2, trackIndex);
					}
					else
					{
						requestWriteSettings(2, trackIndex);
					}
				}
				return true;
			}

			case 3:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						saveWithPermission(3, trackIndex);
					}
					else
					{
						requestWriteSettings(3, trackIndex);
					}
				}
				return true;
			}

			case 4:
			{
				if (shareAllowed)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null)
						{
							String listeningToText = buildListeningText(audioItem);

							if (listeningToText.length() == 0)
							{
								listeningToText = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
							}

							// A plain-text ACTION_SEND lets any app that accepts text receive the
							// share line.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				return true;
			}

			case 11:
			{
				// Download and play

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						// Each PendingIntent below gets its own request code from
						// IdGenerator.next. PendingIntents with equal intents and equal codes
						// would otherwise be the same PendingIntent.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						// The play intent is not sent now. It is wrapped in a PendingIntent and
						// handed to the cache as the autoplay intent, and it carries the list id,
						// the manager prefix and a load intent for this screen's JSON file.
						Intent playIntent = new Intent("com.belvebex.onlinemusicnike.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.belvebex.onlinemusicnike.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYLIST_MANAGER_PREFIX", Audio446005_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.belvebex.onlinemusicnike.extra.TITLE", title);
						}

						Intent loadIntent = Audio446005_PlaylistManager.createLoadIntent(this, "Audio446005_playlist.json");
						playIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (playPendingIntent != null)
						{
							// Uses the bound cache service when there is one; otherwise
							// AudioCacheService gets a DOWNLOAD intent with the same autoplay
							// extras.
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.url, false, true, playPendingIntent);
							}
							else
							{
								intent = new Intent("com.belvebex.onlinemusicnike.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY", true);
								intent.putExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY_INTENT", playPendingIntent);

								startService(intent);
							}
							// break leads to the end of the method, which returns true.
							break;
						}

						// Reached only when getService returned null.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			}

			case 12:
			{
				// Download

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						// Uses the bound cache service when present; otherwise it starts
						// AudioCacheService with a DOWNLOAD intent and autoplay off.
						if (cacheService != null)
						{
							cacheService.download(audioItem.url);
							return true;
						}

						intent = new Intent("com.belvebex.onlinemusicnike.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY", false);

						startService(intent);
						return true;
					}
				}
				return true;
			}

			case 13:
			{
				// Cancel download

				if (playlist != null && cacheService != null)
				{
					// Cancelling needs the bound cache service; without it nothing happens.
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.url);
						return true;
					}
				}
				return true;
			}

			case 14:
			case 15:
			{
				// Groups 14 and 15 both play the chosen track. Only 14 is added to the menu.
				playTrack(trackIndex);
				break;
			}

			case 16:
			{
				// Pause

				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					// Acts only on the service's current track of this list, the same test the
					// menu used to offer the item. startIndex and auto-play are reset before the
					// pause intent goes out.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(serviceIntent);
					return true;
				}
				return true;
			}

			case 17:
			{
				// Stop

				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(serviceIntent);
					return true;
				}
				return true;
			}

			case 18:
			{
				// Play from beginning

				if (audioService != null && playlist != null)
				{
					// The service seeks to 0 only when this is its current track of this list.
					// With the cache service bound, the stored progress for the track's URL is
					// zeroed in both cases.
					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUrl(trackIndex), 0);
						}

						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUrl(trackIndex), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			}

			case 19:
			{
				// Delete cached file

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						if (cacheService != null)
						{
							// Deletes through the bound cache service when present, otherwise
							// through a DELETE intent to AudioCacheService.
							cacheService.deleteFile(audioItem.url);
							return true;
						}

						intent = new Intent("com.belvebex.onlinemusicnike.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", audioItem.url);

						startService(intent);
						return true;
					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}

		getEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The views below are looked up right after super.onCreate, so the layout from the
		// setContentView override must be in place by then.
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio446005_activity_title);

		// The control bar is a ViewStub inflated with the music_controls layout. If inflation
		// gives no view, the stub is hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();

			if (inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because updatePlayControls switches them.
		// The other buttons only need the click listener.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler: this call and the later adapter calls are made
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the app name resource has not been read yet.
		if (appNameRes == -1)
		{
			appNameRes = AppInfo.getNameRes(this);
		}

		// Set when a track-info fetch was running at save time. The list is then loaded with a
		// maxAge of 0.
		boolean refreshingFromSavedState = false;

		// Restores the dialog, title and refresh state saved in onSaveInstanceState under the same
		// keys.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

			// A non-null item means the progress dialog was up. onPrepareDialog starts the fetch
			// again from this item.
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK);
			if (gettingTrackItem != null)
			{
				refreshingFromSavedState = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			// -1 means no track was requested. A value of 0 or more is played once the service is
			// connected and the list is ready.
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// When the manager is idle, an expandable list is loaded from its saved JSON and a plain
		// one is built at once from the resource arrays. While the manager is busy, its result
		// arrives later through PlaylistManagerReceiver.
		if (!Audio446005_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio446005_track_types, R.array.Audio446005_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 24 hours, the same value onRestart passes.
				long maxAge = DateUtils.DAY_IN_MILLIS;

				// A restored dialog or fetch passes 0 instead of a day.
				if (showingTrackInfo || refreshingFromSavedState)
				{
					maxAge = 0;
				}

				startPlaylistLoad(maxAge);
			}
			else
			{
				// Build the playlist locally from the resources.

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Must match the storage key expandPlaylist uses.
				expander.storageKey = "Audio446005/playlist_871046_707472_446005";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio446005_track_files, R.array.Audio446005_track_titles, R.array.Audio446005_track_descriptions, R.array.Audio446005_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.sourceName = getClass().getName();

				// Built synchronously, so the adapter gets a list at once without a round trip
				// through the manager.
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio446005_track_types, R.array.Audio446005_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows the refresh spinner again for an expansion that is still running.
			if (Audio446005_PlaylistManager.isExpanding(this))
			{
				startRefresh();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 tells applyTheme to take the active color from the toolbar theme.
		// onToolbarSwatchReady later passes a real icon color.
		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: DIALOG_SHOWTRACKINFO shows the fetched info and
		// DIALOG_TRACKINFO_PROGRESS waits for it. Closing either clears the flag or the fetch it
		// belongs to.
		switch (id)
		{
			case DIALOG_SHOWTRACKINFO:
			{
				// Contents are filled in onPrepareDialog()
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// onPrepareDialog fills the info view only while showingTrackInfo is set.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}

			case DIALOG_TRACKINFO_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Stops the running task with interruption and forgets the item, so
						// onSaveInstanceState no longer saves it. removeDialog drops the managed
						// dialog so the next showDialog builds a fresh one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							Audio446005.this.removeDialog(DIALOG_TRACKINFO_PROGRESS);
						}
					}
				});

				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When shareMenuVisible is set, Share is pinned to the toolbar with its icon; otherwise
		// the item is removed.
		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when a refresh action is needed. If a refresh started
		// before the menu existed, startProgressWhenReady turns its spinner on now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				startRefresh();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);

		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running track-info fetch and drops the service reference. Unbinding has
		// already happened in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// handled stays false for the two shuffle items, so after the mode is set they are also
		// passed to the superclass.
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				// The repeat items act only when a list exists; without one they go on to the
				// superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.share:
			{
				String listeningToText = "";

				// Prefers the service's now-playing title, never sharing the no-track placeholder,
				// and adds the stream URL. Without a track it uses this list's current item, and
				// the app's name is the last fallback.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTrackTitle();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						listeningToText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isStream())
					{
						if (listeningToText.length() > 0)
						{
							listeningToText += " ";
						}

						listeningToText += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					listeningToText = buildListeningText(playlist.getCurrentItem());
				}

				if (listeningToText.length() == 0)
				{
					listeningToText = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved first so refreshPlaylistView can restore it when
				// the expanded list arrives.
				savePosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(serviceIntent);
				}
				handled = true;
				break;
			}

			default:
				break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Each time the screen leaves the foreground, stores the first fully visible row and the
		// list's state.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Fills the info dialog from the trackInfo fields each time it is shown. Each optional
		// section hides its heading, rule and text when empty.
		if (id == DIALOG_SHOWTRACKINFO)
		{
			// Without the flag or the inflated view there is nothing to fill.
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}

			TextView textView;

			textView = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (textView != null)
			{
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					textView.setText(trackInfoTitle);
				}
				else
				{
					// An empty title shows a placeholder instead of hiding the row, so the title
					// is the only section always shown.
					textView.setText(getString(R.string.track_has_no_title));
				}
			}

			View heading, hr;

			heading = trackInfoView.findViewById(R.id.artist_heading);
			hr = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

			// Artist, album, year, the status block and the description all follow this
			// show-or-hide pattern.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if (hr != null)
				{
					hr.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if (hr != null)
				{
					hr.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			hr = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if (hr != null)
				{
					hr.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if (hr != null)
				{
					hr.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			hr = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if (hr != null)
				{
					hr.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if (hr != null)
				{
					hr.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			hr = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if (hr != null)
				{
					hr.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if (hr != null)
				{
					hr.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			hr = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if (hr != null)
				{
					hr.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// The saved offset is applied in a posted runnable, after the new text has
					// been laid out. Scrolling at once would be limited by the old content height.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if (hr != null)
				{
					hr.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_TRACKINFO_PROGRESS)
		{
			// Chooses the fetch task: live sources use HtmlFetchTask, assets use AssetInfoLoader
			// on an opened descriptor, and everything else uses MetadataFetchTask. Each path ends
			// in showTrackInfo, which closes this dialog and opens the info dialog.
			final AudioItem item = gettingTrackItem;

			if (item != null)
			{
				if (item.source.isLive())
				{
					// A URL that gave no info last time skips the fetch and shows the item's own
					// fields at once.
					if (isNewHtml(item.url))
					{
						gettingTrackItem = item;

						TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
						{
							@Override
							public final void onResult(LoadResult result)
							{
								// Remember a stream page that gave no info so it isn't fetched again.
								if (result == null || result == LoadResult.empty())
								{
									lastBadHtml = item.url;
								}

								showTrackInfo(item, result);
							}
						};

						HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{item.url});
						return;
					}

					showTrackInfo(item, LoadResult.empty());
					return;
				}

				gettingTrackItem = item;

				TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
				{
					@Override
					public final void onResult(LoadResult result)
					{
						showTrackInfo(item, result);
					}
				};

				if (item.isAsset())
				{
					AssetInfoLoader assetTask = new AssetInfoLoader(callback);
					trackInfoTask = assetTask;

					try
					{
						// Assets sit under the playlist's folder when it has one: folder music and
						// file a.mp3 open music/a.mp3.
						String assetName = item.url;
						String folder = playlist.folder;
						String path;

						if (folder == null || "".equals(folder))
						{
							path = assetName;
						}
						else
						{
							path = folder + "/" + assetName;
						}

						// openFd throws IOException when the asset cannot be opened as a
						// descriptor, for example when it is stored compressed.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException exc)
					{
						exc.printStackTrace();

						// On failure the fetch state is cleared and the progress dialog removed,
						// without showing any info.
						trackInfoTask = null;
						gettingTrackItem = null;

						// removeDialog is posted instead of called directly, because this runs
						// inside onPrepareDialog for that same dialog.
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									Audio446005.this.removeDialog(DIALOG_TRACKINFO_PROGRESS);
								}
							});
						}
						return;
					}
				}

				MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
				trackInfoTask = metadataTask;
				metadataTask.execute(new String[]{item.url});
				return;
			}

			// With no item there is nothing to fetch, so only the progress dialog is removed.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Audio446005.this.removeDialog(DIALOG_TRACKINFO_PROGRESS);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each time the menu opens, checks the submenu items that match the stored shuffle and
		// repeat modes.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleSubMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null)
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();

			if (repeatSubMenu != null)
			{
				int id = R.id.repeat_mode_off;
				MenuItem menuItem;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						break;
				}

				menuItem = repeatSubMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * requestCode is the pending type 1, 2 or 3, and the track comes from pendingTrackIndex. A
	 * denial sets nothing, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Same mapping as saveWithPermission: request code 3 becomes TYPE_ALARM. The
					// track index comes from the value saved before the permission prompt.
					setAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists refresh on restart. A manager status of EXPANDED triggers a new
		// expansion, and SAVED triggers a load with a maximum age of one day.
		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus playlistStatus = Audio446005_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate restores. The scroll offset is read from the live dialog only
	 * while it is showing; otherwise it is not saved, and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackItem != null)
		{
			savedInstanceState.putParcelable(GETTING_TRACK, gettingTrackItem);
		}

		savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding marks a bind in progress so a second onStart does not bind again.
		// onServiceConnected then sets serviceBound.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent serviceIntent;

			serviceIntent = new Intent("com.belvebex.onlinemusicnike.audio.action.START", null, Audio446005.this, AudioService.class);
			serviceIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYER_TYPE", 0);

			// The connection callback arrives later, so audioService can still be null, or an old
			// reference, when the lines below run.
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound the same way; its connection callback switches the cache file
		// and starts the sync.
		if (!cacheBound)
		{
			bindService(new Intent("com.belvebex.onlinemusicnike.AudioCache.action.START", null, Audio446005.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when absent. onStop unregisters and nulls
		// it, so every start registers exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belvebex.onlinemusicnike.broadcast.STATE_CHANGED");

			filter.addAction("com.belvebex.onlinemusicnike.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belvebex.onlinemusicnike.broadcast.POSITION_CHANGED");
			filter.addAction("com.belvebex.onlinemusicnike.broadcast.TRACK_CHANGED");
			filter.addAction("com.belvebex.onlinemusicnike.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belvebex.onlinemusicnike.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belvebex.onlinemusicnike.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belvebex.onlinemusicnike.Audio446005.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belvebex.onlinemusicnike.Audio446005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belvebex.onlinemusicnike.Audio446005.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belvebex.onlinemusicnike.Audio446005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belvebex.onlinemusicnike.Audio446005.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		// If audioService is still null here, the controls show the no-track state until
		// onServiceConnected refreshes them.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable lists are saved when the screen stops, unless the manager is already saving
		// or expanding.
		if (playlistExpandable)
		{
			if (!Audio446005_PlaylistManager.isSavingOrExpanding(this))
			{
				requestSave();
			}
		}

		// Cancelling makes the sync loop stop at its next isCancelled check.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still on the way is released too. Both flags are reset so the next onStart binds
		// again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clears these cached views; setTrackTitle and refreshPlaybackUi look them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefresh();
		// The service connection starts the blink again when paused.
		stopBlinking();
	}

	@Override
	protected void onToolbarSwatchReady(int bodyColor, int iconColor)
	{
		// -1 means no body color, and the control bar keeps its color.
		if (bodyColor != -1)
		{
			toolbarColor = bodyColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(iconColor);
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// PlaylistAdapter.TrackClickListener

	@Override
	public final void onTrackClick(int trackIndex)
	{
		// Negative indexes are ignored.
		if (trackIndex < 0)
			return;

		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	// PlaylistAdapter.TrackContextMenuListener

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		// The group ids encode the actions read back in onContextItemSelected, and every item id
		// is the track index.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item needs a phone radio. hasPhoneService treats a missing
			// TelephonyManager as a radio being present.
			if (ringtoneAllowed && hasPhoneService())
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}

			// Playback entries: pause, stop and restart for the service's current track, play for
			// any other.
			if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
			{
				if (audioService.isPlaying())
				{
					menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
				}

				menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
				menu.add(18, trackIndex, 0, R.string.audio_context_menu_play_from_beginning);
			}
			else
			{
				menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
			}

			if (item != null)
			{
				// Download entries follow the item's cache state; downloaded means its file is
				// saved. Without the cache service nothing counts as downloaded.
				CacheItem.CacheState cacheState = cacheService != null && cacheService.containsItem(item.url) ? cacheService.getCacheItem(item.url).state : CacheItem.CacheState.NONE;
				boolean downloaded = cacheService != null && cacheService.isDownloaded(item.url);

				// Download items appear for downloadable, non-live items that are not yet
				// downloaded. Cancel appears only while queued or downloading, and delete only
				// once downloaded.
				if (item.isDownloadable() && !item.source.isLive() && !downloaded)
				{
					menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
				}

				if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
				{
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}

				if (downloaded)
				{
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}

	// Reconciles the cache entries with the playlist once both the cache service and the playlist
	// exist.
	private void startCacheSync()
	{
		// cacheConnection sets cacheBound before it calls this method, so the playlist may still
		// be null then. PlaylistManagerReceiver calls it again once a list arrives.
		if (cacheBound && playlist != null)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * True for any URL other than the last one that gave no info. A null URL counts as not new.
	 */
	private boolean isNewHtml(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	private boolean cachedFileExists(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Fills the fields onPrepareDialog reads. A real result puts its song title under the item
	 * title and builds a status block from the online flag, listener counts and bitrate. Artist,
	 * album and year are always cleared, and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, LoadResult result)
	{
		String shoutcastText;

		if (result != null && result != LoadResult.empty())
		{
			String separator = System.getProperty("line.separator");

			// Example: item title Radio and song title Tune give Radio, two line separators, then
			// Tune, so an empty line separates them.
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;

			shoutcastText = new StringBuilder()
					.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from a fetch task's callback. The fetch state is cleared right away, and the dialog
	 * work is posted to the activity's handler.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					Audio446005.this.removeDialog(DIALOG_TRACKINFO_PROGRESS);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio446005.this.showDialog(DIALOG_SHOWTRACKINFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Hands a newly loaded or expanded list to the service while keeping its current track. When
	 * the service's list differs in content but has the same identity, the current track is found
	 * again in the new list, first by item and then by URL. A service list with another identity
	 * is left alone.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Carry the current track over into the new playlist.

					int index = servicePlaylist.getCurrentIndex();

					// The service's own index is trusted only while it still points at the item
					// the service reports as current. Otherwise the item is searched for, and -1
					// results when it is not in the new list.
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's playback state, which savePosition later
				// stores.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Moves this list to the track, then asks the service to play that index. The item is looked
	 * up through the adapter, so nothing plays until the adapter exists. When the service is not
	 * bound, the play intent is also used to bind, and the UI refreshes from onServiceConnected.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.belvebex.onlinemusicnike.extra.TRACK_INDEX", trackIndex);

				startService(serviceIntent);

				// Clearing the cached title view makes setTrackTitle look it up again.
				trackTitleView = null;

				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Writes to this activity's private preferences: listIndex, which refreshPlaylistView reads
	 * back, and the list's playback state and current index.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION means no row is fully visible, and it is stored as 0.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (first == RecyclerView.NO_POSITION)
			{
				first = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", first);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before the method
					// returns.
					editor.commit();
				}
			}
		}
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gives the display name of a RingtoneManager type for the error toasts in setAs.
	 */
	private String getTypeName(int type)
	{
		int resourceId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:

				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:

				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:

				resourceId = R.string.alarm_sound;
				break;

			default:
				// Only these three types are valid. Callers map the menu's 3 to TYPE_ALARM before
				// calling setAs.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resourceId);
	}

	/**
	 * Without a TelephonyManager the device counts as having phone service; otherwise
	 * PHONE_TYPE_NONE means there is no radio.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhoneService = true;
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (phoneManager != null)
		{
			hasPhoneService = (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasPhoneService;
	}

	/**
	 * Before API 23, WRITE_SETTINGS is granted at install, so it counts as granted. From 23 on,
	 * the user must allow it in system settings.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSettings = Settings.System.canWrite(this);
		else
			canWriteSettings = true;

		return canWriteSettings;
	}

	/**
	 * With -1, the active color is the toolbar theme's primary color; when there is no toolbar
	 * theme, it keeps its previous value, initially 0xDFFFFFFF. Any other value is used as given.
	 * The inactive color is the theme's secondary color derived from the active one. Shuffle and
	 * repeat start inactive; the other controls get the active color.
	 */
	private void applyTheme(int iconColor)
	{
		if (iconColor == -1)
		{
			int attrId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			if (attrId != 0)
			{
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, attrId));
			}
		}
		else
		{
			activeColor = iconColor;
		}

		inactiveColor = activeColor;

		int attrId;
		attrId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

		if (attrId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, attrId), activeColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);

		if (playIcon != null)
		{
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);

		if (prevIcon != null)
		{
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);

		if (nextIcon != null)
		{
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	// Types: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.

	private void setAs(int trackIndex, int type)
	{
		// The checks run in order: mounted storage, a valid item, a non-live source, and for
		// ringtones a phone radio. Each failure shows a toast and returns; only then does
		// SetRingtoneService get the item, the list's folder and the type.
		String storageState = Environment.getExternalStorageState();

		// Nothing is set unless external storage is mounted. The toast names the target type, so
		// `type` must already be one of the three RingtoneManager types here.
		if (!Environment.MEDIA_MOUNTED.equals(storageState))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

			if (item != null)
			{
				if (item.source.isLive())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				// Notification and alarm sounds can be set without a phone radio; only the
				// ringtone needs one.
				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.belvebex.onlinemusicnike.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.belvebex.onlinemusicnike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.belvebex.onlinemusicnike.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up once and cached. onStop does not clear it, unlike trackTitleView.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Creates the adapter on first use and otherwise gives it the current list, then scrolls to
	 * the row savePosition stored. With the service connected, it also runs a requested auto-play
	 * once.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio446005));
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int first = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(first);
			}
		}

		if (playlist != null && audioService != null)
		{
			// A requested track plays only when the service is preparing or is paused on another
			// list, and the request is used up either way. Example: autoPlayTrack 3 with the
			// service paused on a different list plays track 3 and resets autoPlayTrack to -1.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending auto-play the method ends here, leaving pendingAutoPlay false.
				if (!pendingAutoPlay)
				{
					return;
				}

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * While the service plays this list, rebuilds the control bar from it: seek bar enabled,
	 * duration, position, title, and play or pause. Otherwise everything resets to zero and the
	 * no-track text.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title comes from the service only when no view is cached yet or no real
					// title is shown, so a status or error text already on screen is kept.
					if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();

					// A position or duration of -1 shows as 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1)
					{
						setTotalTime(TimeFormat.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// Starts the one-second progress loop, which reschedules itself while the
						// service keeps playing.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is set on each refresh. Only user drags seek, and only while the
				// service plays this list, but the time text follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{

					}
				});

				updatePlayControls(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Pause shows only when playing is true and the service is on this list; otherwise play shows.
	 * When both buttons are found, exactly one is visible.
	 */
	private void updatePlayControls(boolean playing)
	{
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Stops the pause blink and makes the time visible again, since the blink may have left it
	 * invisible. It needs the time view already cached by setCurrentTime.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Seeds the manager's current playlist with an expander-built list that carries the modes,
	 * then sends EXPAND with the resource arrays and the JSON file name. The result returns as
	 * PLAYLIST_EXPANDED, and the refresh spinner starts at once.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.belvebex.onlinemusicnike.Audio446005.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio446005_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.storageKey = "Audio446005/playlist_871046_707472_446005";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.sourceName = getClass().getName();

		Audio446005_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILES_RES_ID", R.array.Audio446005_track_files);
		intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio446005_track_titles);
		intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio446005_track_descriptions);
		intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio446005_track_types);
		intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME", "Audio446005_playlist.json");
		intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefresh();
	}

	/**
	 * The manager saves its static current playlist, so it is set to this list before the intent
	 * goes out. The file name matches the one load and expand use.
	 */
	private void requestSave()
	{
		Intent intent = new Intent("com.belvebex.onlinemusicnike.Audio446005.PlaylistManager.action.SAVE", null, this, Audio446005_PlaylistManager.class);
		intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME", "Audio446005_playlist.json");
		Audio446005_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * statusText is kept even when there is no view, so onSaveInstanceState and the title checks
	 * elsewhere see the latest text.
	 */
	private void setTrackTitle(String statusText)
	{
		this.statusText = statusText;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
		{
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Removes the spinner action view and cancels a spinner that was waiting for the menu.
	 */
	private void stopRefresh()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void startRefresh()
	{
		// Without the refresh item yet, start the progress once the menu is created.

		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * True when the service is connected and its list has the same identity as this one. The
	 * receivers and controls use it to ignore other lists.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The age limit is passed
	 * through as given: 0 for a restored track-info state, a day otherwise.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.belvebex.onlinemusicnike.Audio446005.PlaylistManager.action.LOAD", null, Audio446005.this, Audio446005_PlaylistManager.class);
		intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME", "Audio446005_playlist.json");
		intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		Audio446005.this.startService(intent);
	}

	/**
	 * Asks the user to allow WRITE_SETTINGS in the system screen. The answer comes back in
	 * onActivityResult with request code 50, which resumes the stored request.
	 */
	private void requestWriteSettings(int type, int trackIndex)
	{
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings screen for this app only.
						intent.setData(Uri.parse("package:com.belvebex.onlinemusicnike"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button id.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Reuses one Toast, so a new mode message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Shuffle on tints the icon with the active color and off with the inactive one. The drawable
	 * is reset only for the off case and the default.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			int color;

			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain icon and differ
	 * only in tint, inactive or active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null)
		{
			int color;

			switch (repeatMode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this list and to the service's list, then stores it under PLAYLIST_MODE,
	 * which getShuffleMode reads. The service's list is shuffled again only when hasSameItems
	 * reports that its items differ from this list's.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean sameTracks = playlist != null ? servicePlaylist.hasSameItems(playlist) : false;

				if (!sameTracks)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * The stored name wins, and with no stored value the default is SEQUENTIAL. The list and
	 * service fallbacks apply only when no preferences object comes back. valueOf throws if the
	 * stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * One preferences file holds the shuffle and repeat modes. The scroll position uses
	 * getPreferences instead, which is private to this activity.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.belvebex.onlinemusicnike.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Mirrors getShuffleMode, with the key REPEAT_MODE and the default OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Sets the mode on the service first, then on this list, redraws the indicator and stores the
	 * mode under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private static boolean defaultFlag = true;
	private static AndromoActivity.ParentReachabilityChecker reachabilityChecker = new AndromoActivity.ParentReachabilityChecker();

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate.
	 */
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String GETTING_TRACK = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * Intent extra read in onCreate that names a track to auto-play.
	 */
	private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

	/**
	 * Dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_SHOWTRACKINFO = 2;
	private static final int DIALOG_TRACKINFO_PROGRESS = 3;

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; it is kept across recreation.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it keeps its value between
	 * onStop and the next connection.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the dialog content between setTrackInfo and onPrepareDialog and
	 * are carried across recreation in the saved state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null while the progress dialog is waiting.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream that gave no info; isNewHtml uses it to skip fetching that URL
	 * again.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to play once the service connects or the list is refreshed.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheManager cacheManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate reads the app name resource.
	 */
	int appNameRes = -1;
	/**
	 * pendingRequestCode and pendingTrackIndex hold a sound request across the permission prompts;
	 * -1 means none.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Default tint until applyTheme sets the theme colors.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags control both the context menu items and their handlers.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Phase of the pause blink, flipped on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track requested through the AUTOPLAY_TRACK extra; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Gets the AudioService instance through a ServiceBinder. On connect it refreshes the
	 * controls. It gives the service this list when the service has none or an empty one, or
	 * adopts the service's list when it has the same identity so both share one object, and then
	 * runs any requested auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// A service list with another identity is kept as it is; this list stays on
					// screen and isPlayingPlaylist is false.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// If a request came in to play a specific track, do that.

				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else
				{
					if (pendingAutoPlay)
					{
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service switches to the shared audio_cache.dat file and calls
	 * mergeAndDelete on this screen's own cache file before the first sync starts.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio446005_cache.dat");

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			cacheManager = null;
		}
	};

	// Toggles the current time view to blink while paused.

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips the time view between visible and invisible. Without a cached time
			// view nothing blinks.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays, moving the seek bar and the time text. It
	 * stops rescheduling itself as soon as the service is not playing or is gone.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
				return;

			if (seekBar == null)
				return;

			int position = audioService.getPosition();

			if (position == -1)
			{
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.format(position));
			}

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};
}
