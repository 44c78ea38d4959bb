/*
 * Activity screen that shows a track list, drives a bound playback service and a bound download
 * cache service, and keeps a playlist manager service in step through local broadcasts. onCreate
 * either builds the list from resource arrays at once or asks the manager to load or expand it.
 * The manager's PLAYLIST_LOADED and PLAYLIST_EXPANDED replies swap the new list in, pass it to the
 * playback service and start a cache sync. onStart binds both services and registers three
 * receivers, and onStop saves an expandable list, unbinds and unregisters, so both service
 * references stay null until their connection callbacks run. Shuffle and repeat choices live in
 * shared preferences, and track info, ringtone setting and downloads each run a short flow of
 * dialogs, permission requests and background tasks held in pending fields.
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
 * One object takes the control bar clicks and the list adapter's tap and context-menu callbacks,
 * so every kind of user input reaches the shared playlist and service fields from here.
 */
public class Audio445959 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * PLAYLIST_FILENAME is the file the playlist manager loads from and saves to. The prefix
     * builds the three manager action names below, and the broadcast names filtered in onStart
     * begin with the same prefix.
     */
    private static final String
		PLAYLIST_FILENAME = "Audio445959_playlist.json",
		PLAYLIST_MANAGER_PREFIX = "com.belvebex.onlinemusicnike.Audio445959.";
    private static final String
		ACTION_EXPAND_PLAYLIST = PLAYLIST_MANAGER_PREFIX + "PlaylistManager.action.EXPAND",
		ACTION_LOAD_PLAYLIST = PLAYLIST_MANAGER_PREFIX + "PlaylistManager.action.LOAD",
		ACTION_SAVE_PLAYLIST = PLAYLIST_MANAGER_PREFIX + "PlaylistManager.action.SAVE";
    private static final String
		EXTRA_FILENAME = "com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME",
		EXTRA_TRACK_INDEX = "com.belvebex.onlinemusicnike.extra.TRACK_INDEX",
		EXTRA_PLAYER_TYPE = "com.belvebex.onlinemusicnike.extra.PLAYER_TYPE";
    /**
     * Context-menu group ids for the sound and share actions. RINGTONE, NOTIFICATION and ALARM
     * also serve as permission request codes in checkStoragePermissionThenSet, which lets
     * onRequestPermissionsResult map a grant back to the sound type.
     */
    private static final int
		RINGTONE = 1,
		NOTIFICATION = 2,
		ALARM = 3,
		SHARE_TRACK = 4,
		TRACK_INFO = 6;
    /**
     * More group ids. onCreateTrackContextMenu adds each entry with one of these as group id and
     * the track position as item id, and onContextItemSelected switches on the group, so every
     * group id must differ from every other one in both lists.
     */
    private static final int
		PLAY_AFTER_DOWNLOAD = 11,
		ADD_TO_CACHE = 12,
		RESET_CACHE_ITEM = 13,
		PLAY_NOW = 14,
		PLAY_SELECTED = 15,
		PAUSE_TRACK = 16,
		STOP_TRACK = 17,
		RESET_POSITION = 18,
		REMOVE_FROM_CACHE = 19;
    /**
     * Ids of the two managed dialogs: the track info dialog and the indeterminate wait shown while
     * its data is fetched.
     */
    private static final int
		DIALOG_TRACK_INFO_ID = 2,
		DIALOG_GETTING_TRACK_INFO_ID = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     * START_PROGRESS_WHEN_ACTION_READY_KEY holds refreshSpinning and NEED_REFRESH_ACTION_KEY holds
     * refreshAvailable.
     */
    private static final String
		CURRENT_TRACK_INFO_KEY = "GettingTrackInfo",
		LAST_BAD_HTML_KEY = "LastBad7Html",
		SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo",
		TRACK_INFO_TITLE = "TrackInfoTitle",
		TRACK_INFO_ALBUM = "TrackInfoAlbum",
		TRACK_INFO_ARTIST = "TrackInfoArtist",
		TRACK_INFO_YEAR = "TrackInfoYear",
		TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
		TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
		TRACK_INFO_SCROLL_Y = "TrackInfoScrollY",
		START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady",
		NEED_REFRESH_ACTION_KEY = "NeedRefreshAction",
		PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable",
		STATUS_TEXT_KEY = "StatusText";

	/**
	 * Shared by all instances of this screen; isParentReachable passes it the style name.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
	private static boolean enabled = true;

	/**
	 * Last swatch received by onToolbarSwatchReady, used as the control bar background.
	 */
	private int swatchColor;

    /**
     * Registered in onStart for the two result actions of the ringtone service and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!"com.belvebex.onlinemusicnike.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.belvebex.onlinemusicnike.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

    /**
     * Receives the playlist manager's replies. A loaded or expanded list replaces the field, takes
     * the stored shuffle and repeat modes, and goes to the playback service; a failed load falls
     * back to expanding from resources; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the field is replaced: the service counts as ours when it has
				// no list or still holds the one shown here, and only then is it pointed at the
				// new list further down.
				boolean audioServicePlaylistIsOurs = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// Modes come from preferences first, so the new list takes the user's stored
				// choices rather than its own.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio445959_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// With the service bound, carries its current track and playback state into
					// the new list and makes the service use it.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the loaded branch saves here; the expanded branch below does not, since
					// expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (audioServicePlaylistIsOurs)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					syncCache();
					updateFromService();
					// When the service is paused on this list, the elapsed time starts blinking
					// again, as it does when the connection comes up.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// On this reply the list is rebuilt by expansion from the resource arrays instead.
				expandPlaylist();
			}
			else if ("com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean audioServicePlaylistIsOurs = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio445959_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (audioServicePlaylistIsOurs)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					syncCache();
				}
				// The spinner stops whether or not the manager produced a list.
				stopRefreshSpinner();
			}
			else if ("com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra names a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for any other text. Only an expansion error changes the
				// screen, by stopping the refresh spinner.
				final String statusString = intent.getStringExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Track info dialog contents, held in fields so onSaveInstanceState can store them and
	 * onPrepareDialog can fill a recreated dialog after a restart.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
    /**
     * True while the info dialog is up; its OK button and its cancel both clear it.
     */
    boolean showingTrackInfo;
	// Variables used to handle the getting track info process
    AudioItem pendingItem;
    /**
     * Running fetch for pendingItem. The wait dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Location of the last live item whose fetch gave a null result; asking again for that
     * location shows an empty result without fetching. Volatile because a fetch callback writes
     * it.
     */
    volatile String lastBadHtml;
	/**
	 * View inflated for the info dialog; onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Sound type and track index held across the write-settings and storage permission detours. -1
	 * in either means nothing is pending, and each path that ends the flow resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown on screen; null until it is built or the manager replies. Once
	 * onServiceConnected adopts the service's list, both refer to one instance.
	 */
	private Playlist playlist;
	/**
	 * When true, refreshAdapter and onServiceConnected start track 0. onCreate sets it false, so
	 * only autoPlayTrack starts playback on launch.
	 */
	private boolean resumeFromStart;
	private MenuItem refreshMenuItem;
	/**
	 * refreshSpinning is true only when a spinner was asked for before the refresh menu item
	 * existed; onCreateOptionsMenu then starts it.
	 */
	private boolean refreshSpinning;
	/**
	 * refreshAvailable keeps the refresh item in the menu; only an expandable list sets it.
	 */
	private boolean refreshAvailable;
	/**
	 * String resource of the app name, resolved once in onCreate for the share fallback text.
	 */
	int appNameRes = -1;
	/**
	 * True when the resource arrays describe a list the manager must load or expand, rather than
	 * one built here in onCreate.
	 */
	private boolean playlistExpandable;
	private boolean retainedInstance;
	/**
	 * One toast reused by showToast, so quick taps replace its text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Tint colors, both recomputed by applyToolbarColors. The active one tints the controls, times
	 * and enabled indicators; the inactive one tints indicators that are off.
	 */
	private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver serviceReceiver;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. bindRequested marks a bind in flight, so
	 * onStart does not bind twice and onStop unbinds even before the connection arrives.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Switches for the context-menu entries and the share action; all start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareTrackEnabled = true;
	private boolean shareMenuEnabled = true;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
	/**
	 * Last text put in the title view. It is saved in the bundle and compared with the no_track
	 * string to decide when the title may be replaced.
	 */
	private String statusText;
	private SeekBar seekBar;
	/**
	 * Phase of the paused-time blink that blinkTimer flips on each tick.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created with the activity, so runnables posted from task callbacks run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent to play once both the list and the service are ready;
	 * -1 means none and it returns to -1 after use.
	 */
	private int autoPlayTrack = -1;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True between the cache connection's connect and disconnect callbacks, or until onStop
	 * unbinds; syncCache waits for it.
	 */
	private boolean cacheBound;
	/**
	 * The cache sync in progress; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	private AudioCacheManager loaderTask;

	/**
	 * Gives "audio_event": the type name in lower case followed by the suffix.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase().concat("_event");
	}

	/**
	 * Tints the shuffle button with the active color for SHUFFLE and the inactive one for
	 * SEQUENTIAL. Any other mode resets the icon, applies the inactive tint and returns early. The
	 * view is missing until the control bar is inflated, hence the check.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the shown list and to the service's list, reshuffling on SHUFFLE, then
	 * stores it under PLAYLIST_MODE for getShuffleMode. The service's list is reshuffled only when
	 * there is no shown list or its items differ from the shown list's, so a list with the same
	 * items is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		Playlist localPlaylist = playlist;
		if (localPlaylist != null)
		{
			localPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				localPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(localPlaylist != null ? !servicePlaylist.hasSameItems(localPlaylist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		// A null message, as the menu choices pass, sets the mode without a toast.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. The theme
	 * colorPrimary filter set for ALL_TRACKS is replaced by the SRC_IN filter with the active
	 * color at the end, so ALL_TRACKS and ONE_TRACK end up with the same tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service through its setter and onto the shown list, then stores it
	 * under REPEAT_MODE so getRepeatMode reads it back on the next call.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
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
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The toast is created once with empty text and then only gets new text; a null or empty
	 * message shows nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * After the system write-settings screen: if writing is now allowed and a request is pending,
	 * the flow moves on to the storage check; if not, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					{
						checkStoragePermissionThenSet(pendingRingtoneType, pendingTrackIndex);
					}
				}
				else
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * with back goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Pause shows only when the service is playing this screen's list, so playback of another list
	 * leaves the play button up. The buttons are looked up once and kept.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null location other than the last failed one; the info flow fetches only
	 * then.
	 */
	private boolean isNewBadHtml(String location)
	{
		return location != null && !location.equals(lastBadHtml);
	}

	/**
	 * False without the cache service or a file name; otherwise tests whether a file exists at the
	 * path the service gives for that name.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Title "Song", artist "Band", album "Live" gives "Song (Band, Live)". With only the album it
	 * gives "Song (Live)", and with neither it gives "Song". Streams get their location appended
	 * after a space. Without a title, the location alone is used. The result is wrapped in
	 * listening_to; with neither it is empty, so the callers fall back to the app's name.
	 */
	private String describeTrack(AudioItem item)
	{
		String message = "";
		boolean hasArtist, hasAlbum, hasYear;
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					message = title + " (";
					if (hasArtist)
					{
						message += artist;
						if (hasAlbum)
						{
							message += ", " + album;
						}
						if (hasYear)
						{
							message += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						message += album;
						if (hasYear)
						{
							message += ", " + year;
						}
					}
					else if (hasYear)
					{
						message += year;
					}
					message += ")";
				}
				else
				{
					message = title;
				}
				if (item.isStream())
				{
					if (message.length() > 0)
					{
						message += " ";
					}
					message += item.url;
				}
			}
			else
			{
				String location = item.url;
				if (location != null && location.length() > 0)
				{
					message = item.url;
				}
			}
		}
		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}

	/**
	 * Records the request, then sets the sound at once when storage writing is granted. Without
	 * the grant it asks for it, using the menu group id as request code; when the system says a
	 * rationale is due, a confirm dialog comes first, and declining or canceling it clears the
	 * pending pair. A grant arrives in onRequestPermissionsResult, which reads pendingTrackIndex.
	 */
	private void checkStoragePermissionThenSet(final int type, int index)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio445959.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else
		{
			// Maps the menu group ids onto RingtoneManager types; any other value sets nothing but
			// still clears the pending pair.
			switch (type)
			{
				case RINGTONE:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * True when the service is bound and holds a list that isSameAs the shown one; the transport
	 * controls, the receiver and the seek bar all test this before acting on the service.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Takes a RingtoneManager type, as setAsRingtone passes it, not a menu group id; any other
	 * value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		final int[] name = {R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};
		switch (type)
		{
			case SELECT_RINGTONE:
				return getString(name[0]);

			case SELECT_NOTIFICATION:
				return getString(name[1]);

			case SELECT_ALARM:
				return getString(name[2]);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Below VERSION_CODES.M there is no runtime grant for writing system settings, so the answer
	 * is true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means no phone radio.
	 * It hides the ringtone entry and refuses a ringtone on such devices.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Keeps the pending pair and, on OK, opens the system screen for this package's write-settings
	 * grant; the answer comes back through onActivityResult under REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsThenSet(int type, int index)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.belvebex.onlinemusicnike"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Play hands the shown list to the service and starts it at the list's current index. Prev and
	 * next go to the service only when it plays this list; otherwise they just move the local
	 * cursor and redraw the rows, so nothing starts playing.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a list the index sent is 0.
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0 );
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
				Playlist.ShuffleMode oldMode = getShuffleMode();
				if (oldMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode each
				// time.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * There are three start paths. With the manager idle and an expandable list, the manager
	 * loads or builds the list and replies by broadcast. With the manager idle and fixed tracks,
	 * the list is built here at once. While the manager is loading or expanding, only the bundle
	 * state and the spinner are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio445959_activity_title);
		// The control bar comes from a stub; NO_ID keeps the inflated layout's own root id instead
		// of giving it the stub's.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Every control button routes to onClick; buttons missing from the layout are skipped.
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		// The recycler is used here and in later handlers without a null check, so the layout must
		// contain it.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		if (appNameRes == -1)
		{
			appNameRes = AppInfo.getNameRes(this);
		}

		// A saved pendingItem means a fetch was under way, so gettingTrackInfo turns true;
		// together with showingTrackInfo it changes the max age passed to loadPlaylist.
		boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
		{
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(CURRENT_TRACK_INFO_KEY);
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// Puts the saved status text back in the title view at once.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			refreshAvailable = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
        Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no track to start.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		// Left false here, so refreshAdapter and onServiceConnected start playback only for
		// autoPlayTrack.
		resumeFromStart = false;
		if (!Audio445959_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio445959_track_types, R.array.Audio445959_track_files);
			if (playlistExpandable)
			{
				refreshAvailable = true;
				// A playlist younger than a day is reused unless track info is being restored.
				loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// A fixed list is built here from the four resource arrays with the stored shuffle
				// and repeat modes; its storage key matches the one expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio445959/playlist_871046_707472_445959";
				expander = expander.withResources(this,
					R.array.Audio445959_track_files, R.array.Audio445959_track_titles,
					R.array.Audio445959_track_descriptions, R.array.Audio445959_track_types
				);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.sourceName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, expandability is worked out here; after
			// a restart the bundle already supplied it.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio445959_track_types, R.array.Audio445959_track_files);
				refreshAvailable = playlistExpandable;
			}
			// Shows the spinner again while an expansion started before the restart is still running.
			if (Audio445959_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
        // Volume keys then control the music stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors take the active color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Context menu items carry the track position as item id and the action as group id; see
		// onCreateTrackContextMenu.
		final int itemID = item.getItemId();
		// An id of -1 goes to the superclass rather than being read as a track position.
		if (itemID == -1)
		{
			return super.onContextItemSelected(item);
		}
		final int groupID = item.getGroupId();
		Intent intent = null;
		switch (groupID)
		{
			// Ringtone, notification and alarm share one flow: if settings can be written, go on
			// to the storage check; otherwise ask for the write-settings grant first, which
			// resumes through onActivityResult. A disabled entry breaks out and still returns
			// true.
			case RINGTONE:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionThenSet(RINGTONE, itemID);
					}
					else
					{
						requestWriteSettingsThenSet(RINGTONE, itemID);
					}
					return true;
				}
				break;
			case NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionThenSet(NOTIFICATION, itemID);
					}
					else
					{
						requestWriteSettingsThenSet(NOTIFICATION, itemID);
					}
					return true;
				}
				break;
			case ALARM:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionThenSet(ALARM, itemID);
					}
					else
					{
						requestWriteSettingsThenSet(ALARM, itemID);
					}
					return true;
				}
				break;

			// Shares the text from describeTrack, or "listening to" with the app name when that is
			// empty. Failed lookups toast and break, which still returns true.
			case SHARE_TRACK:
				if (shareTrackEnabled)
				{
					AudioItem selected = null;
					if (playlist != null)
					{
						selected = playlist.getItem(itemID);
						if (selected != null)
						{
							String message = describeTrack(selected);
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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
				break;

			// Downloads only downloadable, non-live items. With the cache service bound it is
			// called directly; otherwise a DOWNLOAD intent starts the service with autoplay off.
			case ADD_TO_CACHE:
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemID);
					if (selected != null && selected.isDownloadable() &&
						!selected.source.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(selected.url);
							return true;
						}
						intent = new Intent("com.belvebex.onlinemusicnike.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", selected.url);
						intent.putExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;

			// Deletes the cached file through the bound service or, while unbound, through a
			// DELETE intent.
			case REMOVE_FROM_CACHE:
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemID);
					if (selected != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteFile(selected.url);
							return true;
						}
						else
						{
							intent = new Intent("com.belvebex.onlinemusicnike.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", selected.url);
							startService(intent);
							return true;
						}
					}
				}
				break;

			// Builds a PLAY intent for this track carrying the playlist id, the manager prefix and
			// a pending load intent for the playlist file, and wraps it in a PendingIntent for the
			// cache service to fire after the download. Each PendingIntent gets a fresh
			// IdGenerator request code, so it stays separate from earlier ones instead of matching
			// them.
			case PLAY_AFTER_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemID);
					if (selected != null && selected.isDownloadable() &&
						!selected.source.isLive())
					{
						int requestId = IdGenerator.next();
						Playlist localPlaylist = playlist;
						String title = selected.title;
						Intent playIntent = new Intent("com.belvebex.onlinemusicnike.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, itemID);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (localPlaylist != null)
						{
							playIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYLIST_ID", localPlaylist.id);
						}
						playIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYLIST_MANAGER_PREFIX", Audio445959_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.belvebex.onlinemusicnike.extra.TITLE", title);
						}
						Intent loadIntent = Audio445959_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						// A null PendingIntent ends with an error toast and no download.
						if (autoplayIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(selected.url, false, true, autoplayIntent);
							}
							else
							{
								Intent service = new Intent("com.belvebex.onlinemusicnike.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", selected.url);
								service.putExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY", true);
								service.putExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(service);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;

			// Both play entries start the track at once through playTrackAt.
			case PLAY_NOW:
			case PLAY_SELECTED:
				playTrackAt(itemID);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case PAUSE_TRACK:
				// Pause and stop act only when the service plays this playlist and the index is
				// its current one.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemID))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case STOP_TRACK:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemID))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			// For the service's current track this rewinds playback and zeroes the cached
			// progress; for any other track only the cached progress is zeroed, which needs the
			// cache service. Rows are redrawn only when something changed.
			case RESET_POSITION:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUrl(itemID), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUrl(itemID), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Stores the item and shows the wait dialog; onPrepareDialog then starts the fetch for
			// pendingItem.
			case TRACK_INFO:
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemID);
					if (selected != null)
					{
						selected.source.isLive();
						pendingItem = selected;
						showDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
				break;

			// Cancels a queued or running download; the menu offers this entry only in those cache
			// states.
			case RESET_CACHE_ITEM:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selected = playlist.getItem(itemID);
					if (selected != null)
					{
						audioCacheService.cancelDownload(selected.url);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Reached after the breaks above, so disabled entries and failed lookups still report the
		// item as handled.
		return true;
	}

	/**
	 * Managed dialogs are built once and reused; removeDialog discards one so the next showDialog
	 * builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
				// Kept in a field for onPrepareDialog and for the scroll offset saved in
				// onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Audio445959.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Audio445959.this.showingTrackInfo = false;
						}
					})
					.create();
				break;

			case DIALOG_GETTING_TRACK_INFO_ID:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Canceling the wait stops the running fetch, clears the pending pair and removes
				// the dialog so the next request builds a new one.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							Audio445959.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
				});
				dialog = pd;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs before each show. The info dialog gets each field filled, with its heading, rule and
	 * text hidden when the value is empty; the wait dialog starts the fetch that suits
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_ID)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					// An empty title shows the track_has_no_title text instead.
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// Scrolling is posted so it applies after the new description has been
						// laid out; trackInfoScrollY is the offset saved in the bundle, or 0 from
						// showTrackInfo.
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null)
						{
							scrollview.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollview.scrollTo(0, trackInfoScrollY);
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
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO_ID)
		{
			// A live item fetches its page unless the same location failed last time, when an
			// empty result is shown at once. Other items read tags from an asset descriptor or
			// from their location.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.source.isLive())
				{
					if (isNewBadHtml(item.url))
					{
						pendingItem = item;
						TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
						{
							@Override
							public void onResult(LoadResult result)
							{
								if (result == null)
								{
									// A null result marks this location so the next request skips
									// the fetch.
									lastBadHtml = item.url;
								}
								showTrackInfo(item, result);
							}
						};
						HtmlFetchTask task = new HtmlFetchTask(listener);
						pendingTask = task;
						task.execute(item.url);
					}
					else
					{
						showTrackInfo(item, LoadResult.empty());
					}
				}
				else
				{
					pendingItem = item;
					TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
					{
						@Override
						public void onResult(LoadResult result)
						{
							showTrackInfo(item, result);
						}
					};
					if (item.isAsset())
					{
						final AssetInfoLoader task = new AssetInfoLoader(listener);
						pendingTask = task;
						try
						{
							AssetFileDescriptor fd = null;
							String filename = item.url;
							// Asset paths are relative to the playlist folder when one is set. For
							// example, folder "music" and location "a.mp3" open "music/a.mp3". A
							// playlist still loading when a recreated screen restores this has none.
							String path = playlist != null ? playlist.folder : null;
							if (path != null && !"".equals(path))
							{
								filename = path + "/" + filename;
							}
							fd = getAssets().openFd(filename);
							task.execute(fd);
						}
						catch (IOException exception)
						{
							exception.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							// Removal is posted rather than run here, since this code runs inside
							// the dialog's own preparation.
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
									}
								});
							}
						}
					}
					else
					{
						final MetadataFetchTask task = new MetadataFetchTask(listener);
						pendingTask = task;
						task.execute(item.url);
					}
				}
			}
			else
			{
				// With no pending item there is nothing to fetch, as after a restart that saved
				// none, so the wait dialog is dropped.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					});
				}
			}
		}
	}

	/**
	 * Share is pinned to the toolbar when enabled. The refresh item is kept only for expandable
	 * lists, and a spinner asked for before the menu existed starts now that the item is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (refreshAvailable)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Refresh stores the scroll and playback state, then expands the list again. The shuffle
	 * entries leave handled false, so the superclass also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		String message;
		boolean handled = false;
		switch (id)
		{
			case R.id.goto_current_track:
				handled = true;
				message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				handled = true;
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

			// Repeat choices apply only once a list exists.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// Shares the service's track title when it has a track, skipping the no_track text,
			// plus a stream's location; otherwise describes the shown list's current item;
			// otherwise names the app.
			case R.id.share:
				String trackInfo;

				AudioItem currentItem = null;
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
                    trackInfo = audioService.getTrackTitle();
					if (trackInfo != null && trackInfo.length() > 0 && !trackInfo.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackInfo);
					}
					currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					currentItem = playlist.getCurrentItem();
					shareText = describeTrack(currentItem);
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Stores the scroll position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes before each display
	 * of the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				MenuItem itemChild = sub.findItem(
					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
				);
				if (itemChild != null)
				{
					itemChild.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				MenuItem itemChild = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				itemChild = sub.findItem(id);
				if (itemChild != null)
				{
					itemChild.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the menu group ids from checkStoragePermissionThenSet. A grant sets the
	 * sound for the pending index; a denial or an empty result array sets nothing. The pending
	 * pair is cleared after the switch on every path, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case NOTIFICATION:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case ALARM:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists refresh on return. EXPANDED expands again, and SAVED reloads the
		// file with the same one-day limit used in onCreate.
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Audio445959_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the info dialog state, the last failed location, the spinner and menu flags and the
	 * status text for onCreate. The scroll offset is read from the view only while the dialog
	 * shows; otherwise the stored field is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable(CURRENT_TRACK_INFO_KEY, pendingItem);
        }
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST,trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshSpinning);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshAvailable);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds the playback service once per start, with bindRequested blocking a second bind until
	 * onStop, binds the cache service, and registers each of the three local receivers that is not
	 * yet registered.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.belvebex.onlinemusicnike.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			Intent intent = new Intent("com.belvebex.onlinemusicnike.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (serviceReceiver == null)
		{
			// Playback service broadcasts: state, now-playing text, position, track change and
			// error.
			IntentFilter filter = new IntentFilter("com.belvebex.onlinemusicnike.broadcast.STATE_CHANGED");
			filter.addAction("com.belvebex.onlinemusicnike.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belvebex.onlinemusicnike.broadcast.POSITION_CHANGED");
			filter.addAction("com.belvebex.onlinemusicnike.broadcast.TRACK_CHANGED");
			filter.addAction("com.belvebex.onlinemusicnike.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
			{
				broadcastManager.registerReceiver(serviceReceiver, filter);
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
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			// Playlist manager broadcasts handled by PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belvebex.onlinemusicnike.Audio445959.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the controls from the service reference held so far; onServiceConnected
		// refreshes them again once bound.
		updateFromService();
	}

	/**
	 * Undoes onStart: saves an expandable list, cancels the cache sync, unbinds both services,
	 * unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable list is written on stop unless the manager is already saving or expanding it.
		if (playlistExpandable)
		{
			if (!Audio445959_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds also when only a bind is pending, matching the bindService call in onStart or
		// playTrackAt.
		if (serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (serviceReceiver != null)
		{
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropped views are looked up again on the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
		// The service connection starts the blink again when paused.
		showCurrentTimeView();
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

	/**
	 * A swatch of -1 leaves the control bar background unchanged; the primary color becomes the
	 * active tint either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
	{
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColors(primaryColor);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio445959_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Preferences holding REPEAT_MODE and PLAYLIST_MODE; savePlaybackState and refreshAdapter use
	 * the per-activity getPreferences file instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.belvebex.onlinemusicnike.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. valueOf never returns null, so the fallbacks to the
	 * list, the service and OFF run only when no preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode;
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			repeatMode = null;
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			shuffleMode = null;
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row as listIndex, with 0 when no row is fully visible, which
	 * refreshAdapter scrolls back to, plus the list's playback state and current index.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is set even when the view is missing, so the text still reaches the bundle.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * With the service playing this list, enables the seek bar, sets its range to the duration,
	 * shows the times and title, and starts the progress loop while playing. Otherwise it resets
	 * everything to the no-track state. The seek bar is looked up on every call because onStop
	 * drops it.
	 */
	private void updateFromService()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown one only when no view was cached, no
					// text is shown or it reads no_track, so an error or now-playing text already
					// set stays.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					String time;
					if (position != -1)
					{
						seekBar.setProgress(position);
						time = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					int total = audioService.getDuration();
					if (total != -1)
					{
						time = TimeFormat.format(total);
					}
					else
					{
						time = "0:00";
					}
					setTotalTimeText(time);
					if (audioService.isPlaying())
					{
						// progressUpdater posts itself again while playing, so one post starts the
						// loop.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when the service plays this list; the
						// time text follows the thumb in either case.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{

					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showCurrentTimeView();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Publishes an expander-built list with the stored modes as the manager's current one, then
	 * asks the manager to expand it from the four resource arrays and save the result to
	 * PLAYLIST_FILENAME. The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio445959_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio445959/playlist_871046_707472_445959";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.sourceName = getClass().getName();
		Audio445959_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445959_track_files);
		intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445959_track_titles);
		intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445959_track_descriptions);
		intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445959_track_types);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use or swaps the list into the existing one, then scrolls to
	 * the saved listIndex. With the service bound, a pending autoPlayTrack starts when the service
	 * is preparing, or paused on another list, and is then cleared; resumeFromStart does the same
	 * for track 0.
	 */
	private void refreshAdapter()
	{
		if (trackList == null)
		{
			return;
		}
		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445959)
			);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean audioServicePlaylistIsOurs = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !audioServicePlaylistIsOurs))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!resumeFromStart)
				{
					return;
				}
				boolean audioServicePlaylistIsOurs = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !audioServicePlaylistIsOurs))
				{
					playTrackAt(0);
				}
			}
			resumeFromStart = false;
		}
	}

	/**
	 * maxAge is passed through in milliseconds; the reply arrives at PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio445959_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The manager saves its current list, so this list is set there before the SAVE action starts.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio445959_PlaylistManager.class);
		saveIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		Audio445959_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Carries the service's current track and playback state over to a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's list equals the field, only the playback state is copied. A
				// service list that is not the same playlist as the new one leaves everything
				// unchanged, and the method returns before handing the list over.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// Re-finds the track the service is on. If the service's own index is -1, or
					// no longer points at its current item, the item is looked up in the new list,
					// first as an item and then by its location.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 ||
						!AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index that is not valid in the new list leaves its cursor where it was.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Swaps the refresh item for a progress view. Without the item yet, the request is kept in
	 * refreshSpinning for onCreateOptionsMenu; with the item, the flag is cleared.
	 */
	private void startRefreshSpinner()
	{
		boolean pending = false;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
		else
		{
			pending = true;
		}
		refreshSpinning = pending;
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshSpinning = false;
	}

	/**
	 * Once bound, a service with no list or an empty one gets the shown list without autoplay,
	 * while a service holding the same list has its instance adopted, so screen and service share
	 * one cursor. A pending autoPlayTrack or resumeFromStart then starts playback.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			updateFromService();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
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
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					resumeFromStart = false;
				}
				else if (resumeFromStart)
				{
					playTrackAt(0);
					resumeFromStart = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * The cache service is switched to audio_cache.dat before the merge and the sync, so both work
	 * on that file; syncCache runs here because it needs cacheBound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			// Merge the old file into the new one.
			audioCacheService.mergeAndDelete("Audio445959_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			loaderTask = null;
		}
	};

	/**
	 * Runs a CacheSyncTask once the cache service is bound and the playlist exists.
	 */
	private void syncCache()
	{
		if (cacheBound && playlist != null)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Moves the list cursor, then, if the adapter has an item there and the service is bound,
	 * hands the list over and sends a PLAY intent with the index. Dropping trackTitleView makes
	 * updateFromService show the service's title. While unbound, the same intent is used to bind.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateFromService();
			}
		}
	}

	/**
	 * Stops the blink and leaves the time visible; it does nothing until the time view has been
	 * looked up.
	 */
	private void showCurrentTimeView()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the time view between visible and invisible; started when playback pauses
	 * and stopped by showCurrentTimeView.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	@Override
	public void onTrackClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Each entry carries the position as item id and the action as group id, so
		// onContextItemSelected can decode both.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackEnabled)
			{
				menu.add(SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
			}
			if (item != null)
			{
				// The download entries follow the track's cache entry (downloaded: its file is
				// saved), the playback entries the service's current track, under the same
				// conditions onContextItemSelected tests.
				CacheItem.CacheState cacheState = audioCacheService != null && audioCacheService.containsItem(item.url) ?
					audioCacheService.getCacheItem(item.url).state : CacheItem.CacheState.NONE;
				boolean downloaded = audioCacheService != null && audioCacheService.isDownloaded(item.url);
				if (item.isDownloadable() && !item.source.isLive() && !downloaded)
				{
					menu.add(PLAY_AFTER_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(ADD_TO_CACHE, position, 0, R.string.audio_context_menu_download);
				}
				if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
				{
					menu.add(RESET_CACHE_ITEM, position, 0, R.string.audio_context_menu_cancel_download);
				}
				// Pause appears only while playing; stop and restart appear for the service's
				// current track whatever its state, and every other track offers play.
				if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					if (audioService.isPlaying())
					{
						menu.add(PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
					}
					menu.add(STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
					menu.add(RESET_POSITION, position, 0, R.string.audio_context_menu_play_from_beginning);
				}
				else
				{
					menu.add(PLAY_NOW, position, 0, R.string.audio_context_menu_play);
				}
				if (downloaded)
				{
					menu.add(REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}

	/**
	 * Sets activeColor from the given color, or from the toolbar theme's primary color when -1
	 * comes in, then takes inactiveColor as the theme's secondary color for that active color, or
	 * the active color itself without a theme. Controls and times get the active tint; the shuffle
	 * and repeat indicators start inactive until their update methods run.
	 */
	private void applyToolbarColors(int color)
	{
		if (color != -1)
		{
			activeColor = color;
		}
		else
		{
			int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, themeId));
				activeColor = color;
			}
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, themeId), activeColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Clears the pending pair at once, then on the main thread swaps the wait dialog for the info
	 * dialog. A real result adds its song title under the item title and a status block of
	 * listener counts and bitrate; a null or empty one shows only the item's title and
	 * description.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					String message = "";
					if (result != null && result != LoadResult.empty())
					{
						String separator = System.getProperty("line.separator");
						// For item title "Radio" and song title "Tune", the dialog title is
						// "Radio", two line breaks, then "Tune"; an empty song title leaves just
						// "Radio".
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
						String status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
						message = status + separator + currentListeners + separator + peakListeners + separator + maxListeners + separator + bitrate;
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = message;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					Audio445959.this.isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Posts itself again every 1000 ms while the service plays; the loop ends when playback stops,
	 * the service is gone or onStop drops the seek bar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Needs mounted external storage, a list and a valid index. A live stream, or a ringtone on a
	 * device without telephony, is refused with a toast; otherwise the ringtone service gets the
	 * item, the list folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int position, final int type)
	{
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			String message = "";
			if (playlist != null)
			{
				final AudioItem selected =
					playlist.isValidIndex(position) ?
						playlist.getItem(position) : null;
				if (selected != null)
				{
					if (selected.source.isLive())
					{
						message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.belvebex.onlinemusicnike.SetRingtoneService.AUDIO_ITEM", selected);
							intent.putExtra("com.belvebex.onlinemusicnike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.belvebex.onlinemusicnike.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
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
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this screen's list, so another list's
	 * playback never touches these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if ("com.belvebex.onlinemusicnike.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// valueOf throws if the extra is missing or is not a state name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// Preparing shows pause and a zero time while the track loads.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						showCurrentTimeView();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped blanks the title unless it already reads no_track.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showCurrentTimeView();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updateFromService();
						updatePlayPauseButtons(true);
						showCurrentTimeView();
						break;
					// Paused starts the time blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.belvebex.onlinemusicnike.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.belvebex.onlinemusicnike.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.belvebex.onlinemusicnike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.belvebex.onlinemusicnike.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.belvebex.onlinemusicnike.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache entries of the playlist's tracks in line with the files on disk and the playback state.
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * Owner activity, set before execute; the task reads its fields from the background
		 * thread.
		 */
		Audio445959 owner;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * For each item with a cache entry, a saved flag is dropped when the file check is off or
		 * the file is gone, and a downloaded but unsaved entry becomes saved if its file exists,
		 * else NONE. With the service bound, queued entries restart when the queue is on, a
		 * PLAYING or STREAMING mark moves to STOPPED on any other track, and the service's track
		 * is marked STREAMING, PLAYING or PAUSED.
		 */
		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean changed = false;
			Playlist localPlaylist = owner.playlist;
			if (localPlaylist == null || owner.audioCacheService == null)
			{
				if (owner.playlist != null)
				{
					AudioCacheService audioCacheService = owner.audioCacheService;
				}
				return changed;
			}
			final boolean checkingCacheForDeletedFiles = CacheSettings.isCacheEnabled();
			final boolean queueEnabled = CacheSettings.isQueueEnabled();
			if (owner.audioService != null)
			{
				Playlist servicePlaylist = owner.audioService.getPlaylist();
				boolean playingCurrentPlaylist = localPlaylist.isSameAs(servicePlaylist);
				AudioItem currentItem = playingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
				AudioItem item;
				int size = localPlaylist.size();
				for (int i = 0; i < size; i++)
				{
					if (isCancelled())
					{
						break;
					}
					item = localPlaylist.getItem(i);
					if (item == null)
					{
						continue;
					}
					String id = item.url;
					final boolean isCurrentTrack = item.isSameTrack(currentItem);
					if (owner.audioCacheService.containsItem(id))
					{
						CacheItem cacheItem = owner.audioCacheService.getCacheItem(id);
						if (cacheItem.saved)
						{
							if (!checkingCacheForDeletedFiles || !owner.cacheFileExists(cacheItem.fileName))
							{
								owner.audioCacheService.setSaved(id, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							if (checkingCacheForDeletedFiles && owner.cacheFileExists(cacheItem.fileName))
							{
								owner.audioCacheService.setSaved(id, true);
							}
							else
							{
								owner.audioCacheService.setState(id, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						final CacheItem.CacheState state = cacheItem.state;
						if (queueEnabled && state == CacheItem.CacheState.QUEUED)
						{
							if (item.isDownloadable() && !item.source.isLive())
							{
								owner.audioCacheService.download(item.url);
							}
						}
						else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
						{
							if (!playingCurrentPlaylist || !isCurrentTrack)
							{
								owner.audioCacheService.setState(id, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}
					if (playingCurrentPlaylist)
					{
						if (isCurrentTrack)
						{
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
								{
									owner.audioCacheService.setState(id, CacheItem.CacheState.STREAMING);
								}
								else
								{
									owner.audioCacheService.setState(id, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (owner.audioService.isPaused())
							{
								owner.audioCacheService.setState(id, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				AudioItem item;
				int size = localPlaylist.size();
				for (int i = 0; i < size; i++)
				{
					if (isCancelled())
					{
						break;
					}
					item = localPlaylist.getItem(i);
					if (item == null)
					{
						continue;
					}
					String id = item.url;
					if (!owner.audioCacheService.containsItem(id))
					{
						continue;
					}
					CacheItem cacheItem = owner.audioCacheService.getCacheItem(id);
					if (cacheItem.saved)
					{
						if (!checkingCacheForDeletedFiles || !owner.cacheFileExists(cacheItem.fileName))
						{
							// Remove the "saved" flag when the file no longer exists.
							owner.audioCacheService.setSaved(id, false);
							changed = true;
						}
					}
					else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
					{
						if (checkingCacheForDeletedFiles && owner.cacheFileExists(cacheItem.fileName))
						{
							owner.audioCacheService.setSaved(id, true);
						}
						else
						{
							owner.audioCacheService.setState(id, CacheItem.CacheState.NONE);
						}
						changed = true;
					}
				}
			}
			return new Boolean(changed);
		}

		/**
		 * Rows are redrawn only when some entry changed and the task was not canceled.
		 */
		@Override
		protected final void onPostExecute(Boolean changed)
		{
			if (!isCancelled())
			{
				if (changed.booleanValue())
				{
					if (owner.trackList != null)
					{
						RecyclerView.Adapter adapter = owner.trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	/**
	 * RingtoneManager types, the values setAsRingtone passes on to getRingtoneTypeName.
	 */
	private static final int SELECT_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	private static final int SELECT_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
	private static final int SELECT_ALARM = RingtoneManager.TYPE_ALARM;
	/**
	 * Asks the manager to save the list once expansion ends, set by expandPlaylist.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belvebex.onlinemusicnike.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Launch extras read in onCreate.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
}
