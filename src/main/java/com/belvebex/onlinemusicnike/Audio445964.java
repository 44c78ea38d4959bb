/*
 * Displays one playlist as a scrolling list of tracks with transport controls, and starts, pauses
 * and seeks playback by sending action intents to a bound AudioService. Playback state comes back
 * through local broadcasts, which AudioServiceReceiver turns into seek bar, time label, title and
 * button updates. When the resource track list needs expanding, Audio445964_PlaylistManager loads
 * or expands it and announces the result through broadcasts handled in PlaylistManagerReceiver.
 * Each new playlist is then merged into the service and reconciled with AudioCacheService by a
 * background CacheSyncTask. Shuffle and repeat modes are persisted in shared preferences and read
 * back whenever icons or menus are drawn. Both services are bound and all three receivers
 * registered in onStart, and all are released again in onStop.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Shows one playlist as a list with play controls. Playback runs in AudioService, which is bound
 * from onStart to onStop. Audio445964_PlaylistManager loads, expands and saves the playlist and
 * reports back through local broadcasts. Downloads and cached files go through AudioCacheService.
 * A long click on a row offers track info, ringtone, notification and alarm sounds, sharing, and
 * the playback and download entries that fit the track.
 */
public class Audio445964 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
                   PlaylistAdapter.TrackContextMenuListener {
    /**
     * Theme resource used only to look up the app name for share text. The value -1 means it has
     * not been resolved yet, and onCreate fills it in from AppInfo.getNameRes on first creation.
     */
    int appThemeId = -1;
    private static boolean defaultEnabled = true;

    /**
     * Name of the shared preferences file read by the no-argument getPreferences(). It holds the
     * shuffle and repeat mode names, so they carry over between visits to this screen.
     */
    private static final String STATE_PREFS = "com.belvebex.onlinemusicnike.AudioActivity";
    /**
     * File name handed to the playlist manager for every load, save and expand request, and for
     * the reload intent attached to a download-and-play request. Loading and saving therefore
     * always address the same file.
     */
    private static final String STATE_PLAYLIST_FILENAME = "Audio445964_playlist.json";
    /**
     * Storage key set on every PlaylistExpander built here, both the direct resource build in
     * onCreate and the seed playlist in expandPlaylist.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio445964/playlist_871046_707472_445964";
    /**
     * Key in the activity's own preferences under which savePlaybackState stores the playlist's
     * current index.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * 86400000 ms is 24 hours, the maximum age passed when loading the saved playlist. onCreate
     * passes 0 instead when a track info dialog was showing or being fetched at save time.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Request codes for the storage permission, one per sound type. They double as
     * pendingPermissionType values and map one to one onto RINGTONE_TYPE_RINGTONE, _NOTIFICATION
     * and _ALARM in setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    /**
     * Marker stored in pendingPermissionType when no ringtone operation is waiting for a
     * permission; onActivityResult resumes the operation only when the type differs from it.
     */
    private static final int PERMISSIONS_REQUEST_OPERATION_CANCELED = -1;
    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return
     * from that screen by it.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Values sent to SetRingtoneService as the ringtone type. getSetTypeName turns each into a
     * label and throws IllegalArgumentException for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Context menu group ids. Each entry carries its action in the group id and the playlist index
     * in the item id, and onContextItemSelected dispatches on the group.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD_OFFLINE = 12;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_NO_DIALOG = 14;
    private static final int MENU_GROUP_PLAY_AND_DIALOG = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;

    /**
     * Dialog ids for showDialog. Showing DIALOG_GETTING_TRACK_INFO starts the fetch from
     * onPrepareDialog, and the result then opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The playlist this screen shows. When the bound service already holds the same playlist, this
     * field is switched to the service's instance so both share one current index and state.
     */
    private Playlist playlist;
    /**
     * Fetch currently producing track info, or null. It is cancelled in onDestroy and when the
     * progress dialog is cancelled, and cleared by showTrackInfoDialog once a result arrives.
     */
    TrackInfoTask trackInfoTask;

    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Looked up lazily and looked up again whenever null, so code that runs before the controls
     * exist just skips them.
     */
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;

    /**
     * Receivers are created and registered in onStart only when these are null, then unregistered
     * and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * serviceBound becomes true in onServiceConnected; serviceStarting becomes true as soon as a
     * bind is requested. onStart binds only when both are false, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * Bound cache service, or null before the first connection. Menu actions fall back to sending
     * AudioCacheService intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the context menu and
     * their handlers; the ringtone entry also requires a cellular phone.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there; used to
     * defer dialog removal and the track info dialog until after the current callback.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the START_AT_TRACK extra, -1 when absent. It is consumed and reset to -1 by
     * onServiceConnected or refreshPlaylistView, whichever can play it first.
     */
    private int autoPlayTrack = -1;

    /**
     * When set, index 0 is played once the service and the playlist are both ready; it is cleared
     * after use.
     */
    private boolean startAtFirstTrack;

    /**
     * True when the resource track list must be expanded by the playlist manager. It is saved
     * across recreation and decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set while the framework retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Text last written by setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to decide whether a real title is showing.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView, totalTimeView;
    /**
     * True while the track info dialog should show its content; onPrepareDialog fills the dialog
     * only when this is set, and either dialog button or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Set when a refresh spin was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spin and stopRefreshSpin clears the flag.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the refresh menu item is kept. It is true for expandable playlists, and
     * onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needsRefreshAction;

    /**
     * Track info dialog content is kept in fields rather than only in the view, so
     * onSaveInstanceState can store it and onPrepareDialog can refill a recreated dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;

    // Track info of a stream is only fetched when its URL differs from the last bad one.
    volatile String lastBadHtml;

    /**
     * Item whose track info is being fetched. A non-null value at save time is restored in
     * onCreate and marks the fetch as pending.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Refresh menu item, or null until the options menu is created or when the menu has no refresh
     * action; the spinner helpers check it first.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;

    private AudioCacheManager pendingUpdate;
    /**
     * Most recent cache sync task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Pending ringtone request. These two fields carry the sound type and playlist index across
     * the explanation dialog, the system settings screen and the runtime permission request, and
     * are reset to -1 whenever a request ends or is cancelled.
     */
    private int pendingPermissionType = PERMISSIONS_REQUEST_OPERATION_CANCELED;
    private int pendingItemIndex = -1;

    /**
     * Visibility the current time label takes on the next blink tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * ARGB colour white at alpha 0xDF, used until applyToolbarColors replaces it from the theme or
     * the toolbar text colour.
     */
    private int controlColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * Toolbar swatch colour, stored only when it is not white; it also paints the music controls
     * background.
     */
    private int toolbarColor;
    /**
     * Intent extra names read in onCreate.
     */
    private static final String START_FROM_NOTIFICATION = "fromNotification";
    private static final String START_AT_TRACK = "AutoPlayTrack";

    /**
     * Builds "audio_event" by lowercasing the type name and appending "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is only looked up by setTimeText, so the blinker changes nothing
            // until a time has been written at least once.
            if (currentTimeView != null) {
                // timeBlinkVisible holds the visibility for this tick and is flipped afterwards,
                // so the label alternates on each tick.
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time label to the service's position, then reschedules itself
     * one second later while the service is playing. A position of -1 shows "0:00". It stops once
     * playback stops or seekBar has been cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // ------------------------------- Activity lifecycle -------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base activity's onCreate runs first, since the views looked up below must already be
        // in the content view.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio445964_activity_title);

        // The music controls come from a ViewStub. With the inflated id set to NO_ID, the inflated
        // root keeps the id from its own layout instead of taking the stub's.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            final View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been found by an earlier call, so each is looked up only
        // when null. Every control sends its clicks to onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The track list's size does not depend on its contents, so RecyclerView can skip relayout
        // of itself when the adapter changes.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // Resolved only once, because -1 is the unset marker.
        if (appThemeId == -1) {
            appThemeId = AppInfo.getNameRes(this);
        }

        // trackInfoPending is true when a track-info fetch was in progress at save time.
        boolean trackInfoPending = false;
        // Restores the fields written by onSaveInstanceState. The keys must match the ones used
        // there exactly, or the values silently come back as defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last status text back on the title label right away, before the service
                // connects.
                setTrackTitle(statusText);
            }

            // Spinner and refresh action state come back so onCreateOptionsMenu can restore the
            // refresh item and its spin.
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no start track, so nothing is auto-played.
            autoPlayTrack = intent.getIntExtra(START_AT_TRACK, -1);
            intent.getBooleanExtra(START_FROM_NOTIFICATION, false);
        }

        startAtFirstTrack = false;

        // Unless the manager is already loading or expanding, use the tracks from resource.
        if (! Audio445964_PlaylistManager.isLoading(this)) {
            // Whether the playlist needs expanding is decided from the resource track types and
            // file entries.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio445964_track_types,
                    R.array.Audio445964_track_files);

            if (playlistExpandable) {
                needsRefreshAction = true;

                // With a track info dialog showing or pending, the saved playlist is loaded with a
                // max age of 0 instead of 24 hours. Example: a fetch in progress at rotation gives
                // trackInfoPending true and passes 0.
                long maxAgeMillis = (showingTrackInfo || trackInfoPending ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
                loadSavedPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the stored shuffle and repeat modes, and is shown at once without involving the
                // playlist manager.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = PLAYLIST_STORAGE_KEY;
                final Playlist.PlaylistExpander resourceExpander = playlistExpander
                        .withResources(this,
                                R.array.Audio445964_track_files,
                                R.array.Audio445964_track_titles,
                                R.array.Audio445964_track_descriptions,
                                R.array.Audio445964_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.sourceName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is already loading or expanding, so no new request is started and its
            // broadcast will deliver the playlist. Only a fresh start computes expandability here;
            // after recreation the saved value stays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio445964_track_types,
                        R.array.Audio445964_track_files);
                needsRefreshAction = playlistExpandable;
            }
            if (Audio445964_PlaylistManager.isExpanding(this)) {
                // The spinner is restarted for an expansion still in progress; the
                // PLAYLIST_EXPANDED broadcast stops it.
                startRefreshSpin();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);

        // Display rotation recorded at creation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing white selects the theme-based colours in applyToolbarColors until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * True only when the service is bound, this screen has a playlist, and the service's playlist
     * isSameAs it. Seek bar, transport buttons, blink and broadcasts all use it to decide whether
     * playback state belongs to this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * On connect, the cache service is switched to the shared cache file and this screen's own
     * cache file is merged into it, then a sync runs. cacheBound must be set first because
     * startCacheSync checks it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).service.get();

            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio445964_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound stops later startCacheSync calls until the next connection.
            cacheBound = false;
            pendingUpdate = null;
        }
    };

    // Connection to the AudioService, which plays the tracks.
    final private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder binder) {
            // The service instance is taken from the binder; the flags are set before the controls
            // are redrawn from it.
            audioService = (AudioService) ((ServiceBinder)binder).service.get();

            serviceBound = true;
            refreshPlaybackControls();

            // A paused service on this playlist makes the current time label blink at once.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist without auto-play, starting at index 0,
                // so a later play click starts from the playlist's current index.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds the same playlist, its instance replaces this
                    // screen's one and goes into the adapter, so rows show the service's current
                    // track and state.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter =
                                (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // A requested start track wins over startAtFirstTrack, and both are cleared so a
                // later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startAtFirstTrack = false;
                }
                else if (startAtFirstTrack) {
                    playTrackAt(0);
                    startAtFirstTrack = false;
                }
            }
            // Icons are drawn from the stored modes, which may differ from what was shown before
            // the service connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (! "com.belvebex.onlinemusicnike.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belvebex.onlinemusicnike.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // ----------------------- Playlist loading and saving------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results. LOADED adopts and saves the loaded playlist,
         * NOT_LOADED falls back to expanding, EXPANDED adopts the result and stops the spinner,
         * and ERROR inspects the status extra.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it asks whether the service had no
                // playlist or held the old one of this screen; only then is the service switched
                // to the new one.
                final boolean switchPlaylists = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // The stored modes override whatever the loaded playlist carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio445964_PlaylistManager.getCurrentPlaylist();
                // Without a playlist from the manager the broadcast is ignored and the current
                // list stays.
                if (loadedPlaylist == null) {
                    return;
                }
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // Update any services that are holding or using the playlist.
                mergePlaylist(playlist);
                refreshPlaylistView();
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
                startCacheSync();
                // The loaded playlist, now carrying the stored modes, is written back through the
                // manager.
                savePlaylistToFile();
                if (switchPlaylists) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }
                // Controls are redrawn after the switch, because isPlayingCurrentPlaylist may have
                // changed.
                refreshPlaybackControls();

                if (audioService != null && isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, for example one older than the max age, so the
                // resource list is expanded instead.
                expandPlaylist();
            }
            else if ("com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ordering as for LOADED: the check compares the service with the playlist
                // being replaced.
                final boolean switchPlaylists = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio445964_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update any services that are holding or using the playlist.
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    startCacheSync();
                    if (switchPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not the manager delivered a playlist.
                stopRefreshSpin();
            }
            else if (! "com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status is not a
                    // PlaylistStatus name.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        // Save and load errors leave the screen unchanged.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // A failed expansion only stops the spinner.
                            stopRefreshSpin();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Hands updatedPlaylist to the service while keeping the service's current track. At the call
     * sites playlist already refers to updatedPlaylist, so the first test compares the service's
     * list with the new one. A service holding an unrelated playlist is left untouched.
     */
    void mergePlaylist(final Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(updatedPlaylist)) {
                        return;
                    }

                    // The service's current index is kept when it still points at the item the
                    // service is playing; otherwise the item is looked up in the new list, first
                    // as an item and then by URL. Example: the service plays X at index 3, X sits
                    // at index 5 in the new list, so the index becomes 5.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 ||
                            ! AudioItem.isSameTrack(
                                    serviceList.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Find the current item in the updated playlist, falling back to its URL.
                            currentIndex = updatedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = updatedPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or beyond the new list is not applied, and the playlist keeps
                    // its own current index.
                    if (updatedPlaylist.isValidIndex(currentIndex)) {
                        updatedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes over the service's playback state so rows render it
                // correctly.
                updatedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which simply hands it the new one.
            audioService.setPlaylist(updatedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager service to load the saved file no older than maxAgeMillis; the outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadSavedPlaylist(final long maxAgeMillis) {
        final Intent loadIntent = new Intent("com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.action.LOAD", null, Audio445964.this, Audio445964_PlaylistManager.class);
        loadIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME", STATE_PLAYLIST_FILENAME);
        loadIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The save intent carries only the file name, so the manager's current playlist must be set
     * before the service is started; reversing the two lines would save whatever playlist the
     * manager held before.
     */
    private void savePlaylistToFile() {
        final Intent saveIntent = new Intent("com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.action.SAVE", null, Audio445964.this, Audio445964_PlaylistManager.class);
        saveIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME", STATE_PLAYLIST_FILENAME);
        Audio445964_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with a playlist built without resource arrays but carrying the storage
     * key, modes and source name; the resource ids travel in the intent. The manager saves after
     * expanding, the spinner runs until PLAYLIST_EXPANDED or an expansion error, and the intent
     * uses the application context.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio445964_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.storageKey = PLAYLIST_STORAGE_KEY;
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.sourceName = getClass().getName();
        Audio445964_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445964_track_files);
        expandIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445964_track_titles);
        expandIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445964_track_descriptions);
        expandIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445964_track_types);
        expandIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME", STATE_PLAYLIST_FILENAME);
        expandIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpin();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
     * to the row saved by savePlaybackState in the activity's own preferences.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio445964));
        }
        else {
            final PlaylistAdapter adapter =
                    (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is preparing, or is paused on another
            // playlist. Example: autoPlayTrack 2 with the service paused elsewhere plays row 2;
            // with the service playing, nothing starts, but the request is still dropped.
            if (autoPlayTrack >= 0 ) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // Without a pending first-track start there is nothing to play.
                if (!startAtFirstTrack) {
                    return;
                }
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            startAtFirstTrack = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. Activity.getPreferences(int),
     * used for the list position, reads a separate file tied to this activity class.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode with OFF as default. Because that default is never null, the
     * fallback to playlist, service or OFF only runs when no preferences object is returned; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void refreshPlaybackControls() {

        // Looked up again on every call because onStop sets seekBar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The controls only reflect the AudioService when it plays this playlist.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            // The seek bar's range follows the track duration, and the title is replaced only when
            // no real title is showing, so status or error text already on the label survives.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                final int position = audioService.getPosition();
                String currentTimeText;
                // -1 from the service means no position yet, shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTimeText = TimeFormat.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                setCurrentTimeText(currentTimeText);

                final int duration = audioService.getDuration();
                String totalTimeText = "0:00";
                if (duration != -1) {
                    totalTimeText = TimeFormat.format(duration);
                }
                setTotalTimeText(totalTimeText);

                // A playing service restarts the one-second progress updater.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on every call. A drag seeks only when the service plays
            // this playlist, while the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar,
                                              final int progress,
                                              final boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
        // Put up "no track" info if the AudioService isn't playing the current playlist.
        else {
            seekBar.setEnabled(false);

            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopTimeBlink();
            // The rows are redrawn so none still shows a playing state.
            RecyclerView.Adapter trackAdapter = trackList.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts toggling the current time label; used while this playlist is paused.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * The label is forced visible after stopping so a blink cannot leave it hidden; without
     * currentTimeView the blinker is left running.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // ------------------------------- Play controls -------------------------------------

    void showToast(final String message) {
        // One Toast is created and reused, so a new message replaces the one on screen instead of
        // queuing behind it. Null or empty messages show nothing.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    private Toast toast = null;
    /**
     * Preference keys for the repeat and shuffle mode names, both in the STATE_PREFS file.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * SEQUENTIAL, and any other mode, draws the shuffle icon in the dimmer indicatorColor; SHUFFLE
     * tints the present icon with controlColor to mark it active.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on this screen's playlist and shuffles it when turning shuffle on. The
     * service's playlist is shuffled separately only when it does not have the same items as this
     * playlist. The mode is then committed to preferences synchronously, and a non-empty message
     * is shown as a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist(): null);
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (! audioServicePlaylist.hasSameItems(playlist))) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF draws the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in controlColor, and
     * ALL_TRACKS the plain repeat icon in controlColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Tells the service first, then this playlist, so both hold the new mode before the icon and
     * the stored value change; a null message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Show the pause button while this playlist is playing, the play button otherwise.
    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only when the playback is this playlist's.
        final boolean isPlaylistMatch = playing && isPlayingCurrentPlaylist();

        // Looked up again when null, because the controls may be inflated after the first lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaylistMatch ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaylistMatch ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(final View view) {
        // Clicks without a view are ignored.
        if (view == null) {
            return;
        }

        final int id = view.getId();
        // Play hands this playlist to the service and starts the play action at the playlist's
        // current index, or at 0 without a playlist, with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio445964.this, audioService.getClass());
                intent.putExtra("com.belvebex.onlinemusicnike.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop only send the service's own action; they do nothing while the service
            // is unbound.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, Audio445964.this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, Audio445964.this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise they only move this playlist's current index and redraw the rows, without
            // starting playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(),
                        null, Audio445964.this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio445964.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(
                        new Intent(audioService.getNextAction(), null,
                                Audio445964.this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                else {
                    Toast.makeText(Audio445964.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
            // preferences.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, two
            // clicks from OFF leave ALL_TRACKS with the repeating-all toast.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    // --------------------------- Ringtone operations ------------------------

    private void requestWriteSettingsPermission(int requestCode, int index) {
        // The type and index are stored before the dialog because the result only returns through
        // onActivityResult. OK opens the system write-settings screen for this package, while
        // Cancel, any other button or dismissal clears the pending request.
        pendingPermissionType = requestCode;
        pendingItemIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = PERMISSIONS_REQUEST_OPERATION_CANCELED;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.belvebex.onlinemusicnike"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = PERMISSIONS_REQUEST_OPERATION_CANCELED;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = PERMISSIONS_REQUEST_OPERATION_CANCELED;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 apps do not need a runtime grant to write system settings, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * through back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Validates in order: external storage mounted, a playlist, a valid index, a track that is not
     * live, and a cellular phone when the type is a ringtone. The first failure shows its toast
     * and stops. Example: on a phoneless tablet a notification sound passes while a ringtone is
     * refused.
     */
    private void setRingtoneFromTrack(final int playlistIndex, final int type) {
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null);
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSetTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        else if (!hasCellularPhone() && type == RINGTONE_TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist's folder and the type go to SetRingtoneService, which does the
        // work in the background.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.belvebex.onlinemusicnike.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.belvebex.onlinemusicnike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.belvebex.onlinemusicnike.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * No TelephonyManager counts as having a phone; otherwise any phone type except
     * PHONE_TYPE_NONE does.
     */
    private boolean hasCellularPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setRingtoneWithPermission(int requestCode, int playlistIndex) {
        // Stored first so the permission result callback can finish the request.
        pendingPermissionType = requestCode;
        pendingItemIndex = playlistIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system suggests a rationale, the explanation dialog runs first and its OK
            // starts the real request; otherwise the request is made at once. Either way the
            // result arrives in onRequestPermissionsResult under the same request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = PERMISSIONS_REQUEST_OPERATION_CANCELED;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType equals requestCode here, so the
                                        // result maps back to the same sound type.
                                        ActivityCompat.requestPermissions(Audio445964.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = PERMISSIONS_REQUEST_OPERATION_CANCELED;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingPermissionType = PERMISSIONS_REQUEST_OPERATION_CANCELED;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            else {
                ActivityCompat.requestPermissions(
                        Audio445964.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
                return;
            }
        }

        // With the permission already granted the sound is set directly and the pending state
        // cleared.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                setRingtoneFromTrack(playlistIndex, RINGTONE_TYPE_RINGTONE);
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                setRingtoneFromTrack(playlistIndex, RINGTONE_TYPE_NOTIFICATION);
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                setRingtoneFromTrack(playlistIndex, RINGTONE_TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionType = PERMISSIONS_REQUEST_OPERATION_CANCELED;
        pendingItemIndex = -1;
    }

    private String getSetTypeName(final int type) {
        int nameResourceId = -1;

        // Maps RINGTONE_TYPE_* to the string used in error toasts.
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                nameResourceId = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                nameResourceId = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM:
                nameResourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameResourceId);
    }

    /**
     * Returns "" or the listening_to string wrapped around the description of the item.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds the text for listening_to. Title "Song", artist "A", no album and year "1999"
        // give "Song (A, 1999)", and a stream adds a space and its URL. Without a title the URL
        // alone is used; with neither, or with a null item, the result is empty, so the callers
        // fall back to the app's name.
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }
                if (item.isStream()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + item.url;
                }
                else {
                    nowPlayingText = title;
                }
            }
            else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = item.url;
                }
            }
        }
        // Only a non-empty description is wrapped in the listening_to format.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    @Override
    public void onTrackClick(final int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current, then plays it through the service as long as the adapter has an
     * item at that index and the service is bound. The playlist is handed over again so the
     * service plays this list even if it was playing another one.
     */
    private void playTrackAt(final int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        final AudioItem audioItem = (adapter == null ? null : (AudioItem) adapter.getItem(trackIndex));

        if (audioItem != null && audioService != null) {
            // Re-set the playlist in case the service is playing another one.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, Audio445964.this, audioService.getClass());
            intent.putExtra("com.belvebex.onlinemusicnike.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the connection was lost, the play intent is also used to bind; onServiceConnected
            // then redraws the controls.
            if (! serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackControls();
        }
    }

    /**
     * False without a bound cache service or for a null or empty name; otherwise checks the file
     * at the path the cache service assigns to that name.
     */
    private boolean cachedFileExists(final String fileName) {
        return cacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the playlist index; -1 marks a menu item not built by this screen, which
        // goes to the base activity.
        final int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            // Write-settings access is checked before the storage permission, so on API 23 and
            // later the user may pass through both steps before the sound is set.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                index);
                    }
                    else {
                        requestWriteSettingsPermission(
                                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                index);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION,
                                index);
                    }
                    else {
                        requestWriteSettingsPermission(
                                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION,
                                index);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM,
                                index);
                    }
                    else {
                        requestWriteSettingsPermission(
                                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM,
                                index);
                    }
                    return true;
                }
                break;

            // Shares the now-playing text, or the app name when the item yields none; a missing
            // playlist or item shows a toast instead.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getName(this, appThemeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(Audio445964.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio445964.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download-and-play hands the cache service a PendingIntent that starts playback of
            // this index once the file is ready, together with a second PendingIntent that reloads
            // the saved playlist. Fresh request codes from IdGenerator keep PendingIntents from
            // separate downloads from replacing one another.
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && ! audioItem.source.isLive()) {
                            final int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;

                            // Intent that starts playback once the download has finished.
                            Intent playIntent = new Intent("com.belvebex.onlinemusicnike.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.belvebex.onlinemusicnike.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYLIST_MANAGER_PREFIX", Audio445964_PlaylistManager.getActionPrefix());
                            if ((title != null) && (! title.isEmpty())) {
                                playIntent.putExtra("com.belvebex.onlinemusicnike.extra.TITLE", title);
                            }

                            final Intent reloadPlaylistIntent = Audio445964_PlaylistManager.createLoadIntent(
                                    this,
                                    STATE_PLAYLIST_FILENAME);
                            playIntent.putExtra(
                                    "com.belvebex.onlinemusicnike.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            reloadPlaylistIntent,
                                            0));

                            // Flags 0 create the PendingIntent if none matches; a null result is
                            // reported and the download is not started.
                            final PendingIntent playPendingIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (playPendingIntent == null) {
                                Toast.makeText(
                                        Audio445964.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // Uses the bound cache service when available, otherwise sends a
                            // DOWNLOAD intent carrying the same URL and autoplay intent.
                            if (cacheService != null) {
                                cacheService.startDownload(
                                        audioItem.url,
                                        false,
                                        true, // autoplay
                                        playPendingIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.belvebex.onlinemusicnike.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;
            }

            // Downloads for offline use without autoplay, through the bound service or a DOWNLOAD
            // intent.
            case MENU_GROUP_DOWNLOAD_OFFLINE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (item.isDownloadable() && ! item.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item.url);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.belvebex.onlinemusicnike.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the item falls through and is
            // still reported as handled.
            case MENU_GROUP_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.url);
                            return true;
                        }
                    }
                }
                break;
            }

            // Removes the stored file through the bound service or a DELETE intent.
            case MENU_GROUP_DELETE_CACHED_FILE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(item.url);
                            return true;
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.belvebex.onlinemusicnike.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", item.url);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;
            }

            // Pause and stop act only on the service's current track of this playlist; on any
            // other row nothing is sent.
            case MENU_GROUP_PAUSE: {
                if ((audioService != null) && (playlist != null)) {
                    final boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, Audio445964.this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            }

            case MENU_GROUP_STOP: {
                if ((audioService != null) && (playlist != null)) {
                    final boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, Audio445964.this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            }

            // For the service's current track, playback seeks to 0 and the saved cache progress is
            // reset. For any other row only the saved progress is reset, which needs the bound
            // cache service. Rows are then redrawn.
            case MENU_GROUP_RESET_POSITION: {
                if ((audioService != null) && (playlist != null)) {
                    boolean notifyDataSetChanged = false;
                    final boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        notifyDataSetChanged = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(index), 0);
                        notifyDataSetChanged = true;
                    }
                    if (notifyDataSetChanged) {
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Both play groups play immediately; the track info dialog is not involved.
            case MENU_GROUP_PLAY_AND_DIALOG:
            case MENU_GROUP_PLAY_NO_DIALOG: {
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Breaking out of the switch still reports the item as handled.
        return true;
    }

    // Called by a long click on one of the items in the list view.
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        // No menu is built for a missing playlist or an out-of-range index.
        if (playlist == null || (! playlist.isValidIndex(index))) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a cellular phone, matching the refusal in
        // setRingtoneFromTrack.
        if (ringtoneEnabled && hasCellularPhone()) {
            menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }

        // Pause, stop and play from the beginning act on the service's current track; any other
        // track can be played.
        if ((audioService != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(index)) {
            if (audioService.isPlaying()) {
                menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
            }
            menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
            menu.add(MENU_GROUP_RESET_POSITION, index, 0, R.string.audio_context_menu_play_from_beginning);
        }
        else {
            menu.add(MENU_GROUP_PLAY_NO_DIALOG, index, 0, R.string.audio_context_menu_play);
        }

        // The download entries follow the item's cache state; downloaded means its file is saved.
        // Without a cache service nothing counts as downloaded.
        if (item != null) {
            // Without a bound cache service the state is NONE and nothing counts as downloaded.
            // Example: a queued, not yet saved item shows both download entries and the cancel
            // entry.
            final CacheItem.CacheState cacheState =
                    ((cacheService != null) && cacheService.containsItem(item.url) ?
                            cacheService.getCacheItem(item.url).state : CacheItem.CacheState.NONE);
            final boolean downloaded = (cacheService != null) && cacheService.isDownloaded(item.url);
            if (item.isDownloadable() && ! item.source.isLive() && ! downloaded) {
                menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_DOWNLOAD_OFFLINE, index, 0, R.string.audio_context_menu_download);
            }
            if ((cacheState == CacheItem.CacheState.QUEUED) ||
                    (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                menu.add(MENU_GROUP_DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
            }
            if (downloaded) {
                menu.add(MENU_GROUP_DELETE_CACHED_FILE, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Reconciles the cache states with the playlist once both the cache service and the playlist
     * exist.
     */
    private void startCacheSync() {
        // Runs only once the cache service is bound and a playlist exists. Each call starts a new
        // task, and the field keeps the latest one for onStop to cancel.
        if (cacheBound && (playlist != null)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandled = false;

        // Options not handled here go to the base activity.
        final int itemId = item.getItemId();
        switch (itemId) {
            // Repeat choices apply only when a playlist exists; otherwise the menu item goes to
            // the base activity.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            // Shuffle choices change the mode but still let the base activity see the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.goto_current_track: {
                Toast.makeText(Audio445964.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio445964.this, audioService.getClass()));
                }
                isHandled = true;
                break;

            // Builds share text from the service's title plus a stream's URL; without a service
            // track, from this playlist's current item; and with neither, from the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getName(this, appThemeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                isHandled = true;
                break;
            }

            case R.id.refresh: {
                // Saves list position and playback state before the expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            }

            default:
                break;
        }

        if (isHandled) {
            return true;
        }
        else if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu is shown.
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            final SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final MenuItem playlistModeMenuItem =
                        subMenu.findItem(
                                (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on));
                if (playlistModeMenuItem != null) {
                    playlistModeMenuItem.setChecked(true);
                }
            }
        }

        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            final SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem repeatModeMenuItem = subMenu.findItem(repeatItemId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its own icon, or removed when the share
        // action is disabled.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spin requested before the menu
        // existed starts now.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshSpin();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base activity's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to analytics is the activity title string.
        return getString(R.string.Audio445964_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names for parent navigation come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    @Override
    protected boolean isParentReachable() {
        // Parent reachability is checked with the material flavor.
        String flavor = "material";
        return parentChecker.isReachable(this, flavor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Record the scroll position, the playback state and the current track.
    private void savePlaybackState() {
        if (trackLayoutManager != null) {
            // The first fully visible row is stored, or 0 when none is.
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = (listIndex == RecyclerView.NO_POSITION ? 0 : listIndex);

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state is stored by enum name together with the current
                        // index.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a running track info fetch and drops the item and service references as the
        // activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause records the scroll row and playback state each time the screen leaves
        // the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (! isPlayingCurrentPlaylist()) {
                // Events of another playlist don't concern these controls.
                return;
            }

            if ("com.belvebex.onlinemusicnike.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.STATE");
                intent.getIntExtra("com.belvebex.onlinemusicnike.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the service's title, switches to the pause button, and
                    // resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the position, shows the play button and blanks the title
                        // unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopTimeBlink();
                        if ((statusText != null) &&
                                (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing does a full refresh, which also restarts the progress updater.
                        refreshPlaybackControls();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused switches to the play button and starts the time label blinking.
                        updatePlayPauseButtons(false);

                        startTimeBlink();
                        break;
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows so each shows its current state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belvebex.onlinemusicnike.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied as sent, without a range check.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.belvebex.onlinemusicnike.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.belvebex.onlinemusicnike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, any other text blanks
                // the label unless it already reads no_track.
                if ((nowPlayingText == null || nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if ((statusText != null) &&
                            (! statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (! "com.belvebex.onlinemusicnike.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belvebex.onlinemusicnike.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message leaves it
                // unchanged.
                String errorMessage = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Synchronizes the cache states of the playlist's items with the cache service.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's fields
         * directly off the main thread.
         */
        Audio445964 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean updated = false;

            if (playlist != null && activity.cacheService != null) {
                final AudioCacheService cacheService = activity.cacheService;
                // Whether saved files are kept offline, and whether queued items download on their
                // own.
                boolean storeOffline = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isQueueEnabled();
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), so no row here
                    // matches it.
                    final AudioItem currentItem = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.url;
                        final boolean isCurrentTrack = item.isSameTrack(currentItem);

                        // A saved entry whose file is gone or whose offline storage is off loses
                        // the saved flag. An unsaved DOWNLOADED entry becomes saved if its file
                        // exists and storage is on, and goes back to NONE otherwise.
                        if (cacheService.containsItem(url)) {
                            CacheItem cacheItem = cacheService.getCacheItem(url);
                            if (cacheItem.saved) {
                                // Saved files may be missing, e.g. after restoring settings on another device.
                                if (! (storeOffline && activity.cachedFileExists(cacheItem.fileName))) {
                                    cacheService.setSaved(url, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storeOffline && activity.cachedFileExists(cacheItem.fileName)) {
                                    cacheService.setSaved(url, true);
                                }
                                else {
                                    cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            // The state is read from the entry fetched before the updates above,
                            // not from the cache service afresh.
                            final CacheItem.CacheState cacheItemState = cacheItem.state;

                            // With auto-download on, queued items that can be downloaded and are
                            // not live start downloading.
                            if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    cacheService.download(item.url);
                                }
                            }
                            else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                    cacheItemState == CacheItem.CacheState.STREAMING) &&
                                    (! samePlaylist || ! isCurrentTrack)) {
                                cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current row gets STREAMING or PLAYING while playing and PAUSED while
                        // paused; in any other service state it is left alone. Example: the
                        // service paused on row 4 sets row 4 to PAUSED.
                        if (samePlaylist && isCurrentTrack) {
                            CacheItem.CacheState newCacheState;
                            if (audioService.isPlaying()) {
                                newCacheState = (audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            }
                            else {
                                if (! audioService.isPaused()) {
                                    continue;
                                }
                                newCacheState = CacheItem.CacheState.PAUSED;
                            }
                            cacheService.setState(url, newCacheState);
                            updated = true;
                        }
                    }
                }
                else {
                    // Without a bound service only the saved and downloaded flags are reconciled,
                    // using the same rules.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.url;
                        if (cacheService.containsItem(url)) {
                            CacheItem cacheItem = cacheService.getCacheItem(url);
                            if (cacheItem.saved) {
                                if (storeOffline && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setSaved(url, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storeOffline && activity.cachedFileExists(cacheItem.fileName)) {
                                    cacheService.setSaved(url, true);
                                }
                                else {
                                    cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The result tells onPostExecute whether any cache state changed.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean updated = (Boolean)o;
            // Rows are redrawn only when the task was not cancelled and actually changed
            // something.
            if (! isCancelled() && updated.booleanValue() && activity.trackList != null) {
                RecyclerView.Adapter trackAdapter = activity.trackList.getAdapter();
                if (trackAdapter != null) {
                    trackAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(final int id) {
        // Each dialog is created once by showDialog and reused until removeDialog. The track info
        // view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int whichButton) {
                                        // OK and cancel both clear showingTrackInfo, so the dialog
                                        // is not refilled after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, forgets the item and removes
                // the dialog, so the next request builds a fresh one; with no fetch running the
                // cancel changes nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Prepares the dialog each time it is shown.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Fills the track info dialog from the stored fields, or starts the fetch for the progress
        // dialog.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (! showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title;
                // An empty title shows a placeholder instead of a blank line.
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                else {
                    title = trackInfoTitle;
                }
                titleText.setText(title);
            }
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each optional field hides its heading, divider and text together when empty, and
            // shows all three with the text otherwise.
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumDivider = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearDivider = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, restoring the position saved
                    // before recreation.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With no item left, for example after the fetch was cancelled, the dialog is removed
            // on the next turn of the handler rather than during its own preparation.
            final AudioItem trackInfoItem = gettingTrackInfoItem;
            if (trackInfoItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }
            // Live streams fetch their statistics page, unless the URL is the last one that
            // failed, which shows the item's own info at once.
            if (trackInfoItem.source.isLive()) {
                final String fileName = trackInfoItem.url;
                if (! isDifferentFromLastHtml(fileName)) {
                    showTrackInfoDialog(trackInfoItem, LoadResult.empty());
                    return;
                }

                this.gettingTrackInfoItem = trackInfoItem;
                TrackInfoTask.Callback onReceiveInfo
                        = new TrackInfoTask.Callback() {
                    @Override
                    public final void onResult(final LoadResult result) {
                        // A failed fetch marks the stream bad, so it isn't fetched again.
                        if (result == null) {
                            // A null result also counts as empty in showTrackInfoDialog.
                            lastBadHtml = fileName;
                        }
                        showTrackInfoDialog(trackInfoItem, result);
                    }
                };
                HtmlFetchTask htmlFetchTask = new HtmlFetchTask(onReceiveInfo);
                trackInfoTask = htmlFetchTask;
                htmlFetchTask.execute(new String[] {fileName});
            }
            else {
                this.gettingTrackInfoItem = trackInfoItem;
                TrackInfoTask.Callback metadataCallback
                        = new TrackInfoTask.Callback() {
                    @Override
                    public final void onResult(final LoadResult result) {
                        showTrackInfoDialog(trackInfoItem, result);
                    }
                };

                // Assets are read from the app's assets, under the playlist's folder when one is
                // set. Example: folder "music" and url "a.mp3" open "music/a.mp3". An IOException
                // shows the dialog with an empty result.
                if (trackInfoItem.isAsset()) {
                    AssetInfoLoader assetInfoLoader = new AssetInfoLoader(metadataCallback);
                    trackInfoTask = assetInfoLoader;
                    try {
                        final String assetNameStripped = trackInfoItem.url;
                        final String folder = playlist.folder;
                        final String assetNameDecorated =
                                (folder != null && !"".equals(folder) ?
                                        folder + "/" + assetNameStripped :
                                        assetNameStripped);
                        assetInfoLoader.execute(new AssetFileDescriptor[] {getAssets().openFd(assetNameDecorated)});
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfoDialog(trackInfoItem, LoadResult.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                // Any other item has its metadata fetched by URL.
                MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataCallback);
                trackInfoTask = metadataFetchTask;
                metadataFetchTask.execute(new String[] {trackInfoItem.url});
            }
        }
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the handler. A null or empty
     * result shows only the item title. Otherwise the song title is added after two line
     * separators, and the stream statistics text lists status, listeners, peak, maximum and
     * bitrate.
     */
    private void showTrackInfoDialog(
            final AudioItem trackInfoItem,
            final LoadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText;
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = trackInfoItem.title;
                        shoutcastText = "";
                    }
                    else {
                        String lineSep = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = trackInfoItem.title + lineSep + lineSep + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = trackInfoItem.title;
                        }
                        shoutcastText =
                                getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSep +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(result.currentListeners),
                                        Integer.valueOf(result.uniqueListeners)) + lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(result.peakListeners)) + lineSep +
                                getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(result.maxListeners)) + lineSep +
                                getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared, so those sections stay hidden; the
                    // description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfoItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(trackInfoItem.url);
                }
            });
        }
    }

    /**
     * False for a null name, so a missing URL is treated like the last failed one and is not
     * fetched. Example: lastBadHtml "u" with fileName "u" gives false.
     */
    private boolean isDifferentFromLastHtml(final String fileName) {
        return ((fileName != null) && (! fileName.equals(lastBadHtml)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service, creating it if necessary.
        if (! serviceBound && ! serviceStarting) {
            // The START intent is used only to bind, with BIND_AUTO_CREATE creating the service
            // when needed.
            serviceStarting = true;
            final Intent startIntent = new Intent("com.belvebex.onlinemusicnike.audio.action.START", null,
                    Audio445964.this, AudioService.class);
            startIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the download cache as well.
        if (! cacheBound) {
            // The cache service is bound alongside playback; cacheConnection starts the first
            // sync.
            bindService(new Intent("com.belvebex.onlinemusicnike.AudioCache.action.START", null,
                    Audio445964.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Receives the service's state, text, position, track and error broadcasts. The
            // receivers go through LocalBroadcastManager, so only broadcasts from inside this app
            // arrive.
            final IntentFilter filter = new IntentFilter("com.belvebex.onlinemusicnike.broadcast.STATE_CHANGED");

            filter.addAction("com.belvebex.onlinemusicnike.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvebex.onlinemusicnike.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvebex.onlinemusicnike.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvebex.onlinemusicnike.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Receiver for ringtone results from SetRingtoneService.
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.belvebex.onlinemusicnike.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvebex.onlinemusicnike.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receiver for the playlist manager's load, save, expand and error results.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvebex.onlinemusicnike.Audio445964.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the first connection audioService is null, so this draws the no-track state until
        // onServiceConnected redraws.
        refreshPlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio445964_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // A running sync is cancelled so it cannot redraw a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or still binding. serviceStarting is reset along with serviceBound, so
        // the next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The cache service is unbound and its receivers removed, pairing each registration made
        // in onStart.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped and looked up again after restart; the spinner stops as
        // well.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
        // The service connection starts the blink again when paused.
        stopTimeBlink();
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is loaded into the same container as in onCreate.
        super.onDelayedAdLoad();
        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(Audio445964.this, adContainer);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that an instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void startRefreshSpin() {
        // Replaces the refresh item's view with a progress layout, or records the request when the
        // item does not exist yet.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressPending = false;
        }
        else {
            // The menu item doesn't exist yet, so start spinning once it does.
            refreshProgressPending = true;
        }
    }

    private void stopRefreshSpin() {
        // Restores the refresh item's icon and clears any pending spin.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressPending = false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor_, int textColor) {
        // A white swatch leaves the stored colour and the controls' background unchanged; the text
        // colour is applied either way.
        if (toolbarColor_ != Color.WHITE) {
            this.toolbarColor = toolbarColor_;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    private void applyToolbarColors(int textColor) {
        // White text means the controls take the primary colour of the toolbar theme, while any
        // other text colour is used directly. The indicators use the theme's secondary colour,
        // falling back to controlColor.
        if (textColor == Color.WHITE) {
            int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, themeId));
            }
        }
        else {
            controlColor = textColor;
        }

        indicatorColor = controlColor;
        int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, themeId), controlColor);
        }

        // Every control and label present is tinted; missing views are skipped.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(controlColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(controlColor);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only from a showing dialog; otherwise it is not stored and
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Spinner, refresh action and expandability survive recreation together with the status
        // text.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // A grant finishes the pending request for the matching sound type; a denial or an empty
        // result does nothing more.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingItemIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }

            default: {
                // Codes that are not ringtone requests go to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared in every case.
        pendingPermissionType = PERMISSIONS_REQUEST_OPERATION_CANCELED;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the write access is checked again. If granted, the
        // stored request continues into the storage-permission step; if not, it is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != PERMISSIONS_REQUEST_OPERATION_CANCELED &&
                        pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
                }
            }
            else {
                pendingPermissionType = PERMISSIONS_REQUEST_OPERATION_CANCELED;
                pendingItemIndex = -1;
            }
        }
        // The base activity always sees the result as well.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's last status decides the reload: EXPANDED expands
        // again, and SAVED loads the saved file with the 24-hour max age.
        if (playlistExpandable) {
            AdManager.resume();

            final PlaylistStatus playlistStatus = Audio445964_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadSavedPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Content view used by this screen.
        setContentView(R.layout.audio_main);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the label view does not exist yet.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Writes either the total or the current time label, looking each up on first use and skipping
     * it when absent.
     */
    private void setTimeText(final String labelText, final boolean isTotal) {
        TextView textView;
        if (isTotal) {
            if (totalTimeView == null) {
                totalTimeView = (TextView)findViewById(R.id.time_total);
            }
            textView = totalTimeView;
        }
        else {
            if (currentTimeView == null) {
                currentTimeView = (TextView)findViewById(R.id.time_current);
            }
            textView = currentTimeView;
        }

        if (textView != null) {
            textView.setText(labelText);
        }
    }

    private void setTotalTimeText(final String totalTime) {
        setTimeText(totalTime, true);
    }

    private void setCurrentTimeText(final String currentTime) {
        setTimeText(currentTime, false);
    }
}
