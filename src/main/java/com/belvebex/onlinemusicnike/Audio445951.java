/*
 * Shows a playlist in a RecyclerView, drives playback through a bound AudioService and per-track
 * download state through a bound AudioCacheService, and offers per-track actions such as track
 * info, downloads, sharing and setting a sound. onCreate either builds the playlist from
 * string-array resources or asks Audio445951_PlaylistManager to load or expand it. The manager
 * answers with local broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers three receivers, and onStop undoes all of it. Most handlers call
 * isCurrentPlaylistPlaying before copying service state into the seek bar, title, buttons and
 * rows. Shuffle and repeat modes are kept in a shared preferences file.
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
 * Acts as its own click listener for the transport and mode buttons. It is also the row-tap and
 * row-context-menu listener of the PlaylistAdapter that refreshTrackList creates, which receives
 * this activity for those roles.
 */
public class Audio445951 extends AndromoActivity
    implements View.OnClickListener,
                PlaylistAdapter.TrackClickListener,
                PlaylistAdapter.TrackContextMenuListener
{

    /**
     * Registered for the SetRingtoneService RINGTONE_SET and ERROR actions in onStart and removed
     * in onStop. setAsSound starts that service, so its outcome arrives here as a local broadcast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvebex.onlinemusicnike.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.belvebex.onlinemusicnike.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }

    }   // End of SetRingtoneReceiver


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }   // End of AudioCacheServiceReceiver


    /**
     * Receives the audio service's local broadcasts between onStart and onStop. It turns state,
     * position, now-playing text and error broadcasts into updates of the player controls and the
     * track rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only update the UI when the current playlist is the one being
            // played by the audio service
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // The STATE extra must hold the name of an AudioService.PlaybackState constant,
            // because valueOf throws for a null or unknown name.
            if ("com.belvebex.onlinemusicnike.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.STATE");
                intent.getIntExtra("com.belvebex.onlinemusicnike.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch(state) {
                    // While a track is preparing, the pause button is shown at once and the
                    // position is reset to zero, so the controls do not keep the previous track's
                    // time until playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast arriving after a
                        // restart looks the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared to an empty string only when it is not already the
                        // no_track placeholder, so a screen that shows no_track keeps it after a
                        // stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlayerControls reads the new duration and position from the
                        // service and schedules progressRunnable. That runnable keeps moving the
                        // seek bar once a second while the service reports playing.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused track is shown by making the current-time text blink through
                        // blinkTimer. The other states call stopBlinking, which makes the text
                        // visible again.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every STATE_CHANGED broadcast ends by redrawing all rows through
                // notifyDataSetChanged, whichever state it carried.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belvebex.onlinemusicnike.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes straight into the seek bar, whose maximum
                    // updatePlayerControls sets from getDuration. TimeFormat turns the same number
                    // into the current-time text, and a missing extra gives 0.
                    int seekPosition = intent.getIntExtra("com.belvebex.onlinemusicnike.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.belvebex.onlinemusicnike.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder. A real text is still
                // blanked when the service reports Stopped and the title is not already the
                // placeholder, matching the Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.belvebex.onlinemusicnike.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.belvebex.onlinemusicnike.broadcast.ERROR".equals(action)) {
                // A missing ERROR_MESSAGE extra leaves the title unchanged. Otherwise the error
                // text replaces the title and is also kept in statusText.
                String errorMessage = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }   // End of AudioServiceReceiver

    // Receivers
    int appTitleResId = -1;                     // How the app refers to itself
    /**
     * Each of these three receivers is null while unregistered. onStart creates and registers one
     * only when its field is null, and onStop unregisters it and sets the field back to null, so
     * repeated start and stop cycles do not register twice.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate and used for every register and unregister call. The receivers see only
     * broadcasts sent through this same local manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * pendingRequestCode and pendingTrackIndex remember which sound type (1 ringtone, 2
     * notification, 3 alarm) and which row a permission request is for, with -1 meaning none. They
     * last through the permission prompt or the system settings page and are reset to -1 once that
     * request is finished or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The CacheSyncTask started last by startCacheSync; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * True while the track-info dialog (id 2) should be on screen. showTrackInfo sets it and the
     * dialog's OK and cancel handlers clear it. It is saved across recreation, and while it is set
     * onCreate passes a maximum age of 0 to loadPlaylist instead of one day.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is captured in onSaveInstanceState and
     * applied in onPrepareDialog after layout, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what onPrepareDialog puts into the track-info dialog. showTrackInfo
     * fills them, the instance-state bundle carries them across recreation, and a null or empty
     * value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched. It is set when the Track info menu entry is
     * chosen, read by onPrepareDialog for dialog 3, and cleared when the fetch ends, fails or is
     * cancelled. A non-null value saved in the bundle marks track info as pending after
     * recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running track-info fetch, kept so that the progress dialog's cancel handler and
     * onDestroy can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last live stream whose HTML fetch gave a null result. isNewTrackHtml returns
     * false for it, so asking for that stream's info again skips the fetch and shows empty info at
     * once.
     */
    volatile String lastBadHtml;

    // Save/restore state
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the track resources describe a playlist that the playlist manager must expand. It
     * decides between loading and building in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or track-list refresh starts track 0, unless
     * autoPlayTrack has already chosen a track.
     */
    private boolean autoRefreshPending;
    private boolean retainingConfig;
    /**
     * The playlist shown in the list. It can be replaced by a loaded or expanded playlist, or by
     * the service's own instance when the two describe the same list. The service receives it
     * through setPlaylist before each play request made here.
     */
    private Playlist playlist;
    private CacheSyncTask pendingCacheTask;

    // UI
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu keeps the refresh item. startRefreshSpinner and
     * stopRefreshSpinner swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu starts
     * the spinner when it sees the flag, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Looked up again by updatePlayerControls and set to null in onStop, so every other user
     * checks it for null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so that quick mode changes replace the message instead of
     * queuing several.
     */
    private Toast toast = null;
    /**
     * Tint of the transport buttons and time texts. applyToolbarColors replaces this starting
     * value from the toolbar theme or the swatch foreground, and derives iconColor from it.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Copy of the text last given to setTrackTitle. It is compared with the no_track string to
     * tell whether the placeholder is showing, and it is saved across recreation.
     */
    private String statusText;

    // Player controls
    private boolean serviceBound = false;
    /**
     * Set to true just before bindService on the player connection and reset only in onStop.
     * Together with serviceBound it stops onStart from binding again while a connection is
     * pending.
     */
    private boolean serviceConnecting = false;
    /**
     * Set when the player connection connects and cleared only in onDestroy, so after a disconnect
     * it can still hold the old service; every use checks it for null.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    // Track context menu features
    private boolean ringtoneMenuEnabled = true;
    /**
     * These menu flags, together with ringtoneMenuEnabled above, are not assigned anywhere else in
     * this class. Each context-menu entry and its handler therefore depend only on their other
     * checks.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;

    // Blinking text
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its main thread, so every runnable posted to it runs on the UI
     * thread. The track-info callbacks use it to remove and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time view between visible and invisible. blinkVisible starts
     * false, so the first tick hides the text, and ticks do nothing until the view has been looked
     * up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Progress display
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {

                // Copies the service position into the seek bar and time text, and a position of
                // -1 shows 0:00. The runnable reposts itself on the seek bar every 1000 ms only
                // while the service reports playing, so pausing or stopping ends the loop.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // Orientation change
    private int displayRotation = -1;

    // Simple status
    private static boolean enabled = true;
    /**
     * Shared by all instances. isParentReachable asks it whether a parent screen is reachable for
     * the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker navHelper = new AndromoActivity.ParentReachabilityChecker();

    // Automatic playback
    private int autoPlayTrack = -1;

    // Player control connections
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Stores the service and refreshes the controls, then resumes blinking for a paused track
        // of this playlist. It then reconciles the two playlists, performs any pending autoplay
        // and finally redraws the mode icons.
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {

            // Called on the UI thread after the call to bindService()
            ServiceBinder playerBinder = (ServiceBinder) binder;
            // The binder must be the app's ServiceBinder wrapping an AudioService; any other
            // binder makes these casts throw.
            audioService = (AudioService) playerBinder.service.get();
            serviceBound = true;
            updatePlayerControls();

            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // Update playlist
            if (playlist != null && audioService != null) {
                // An empty service takes this activity's playlist. A service already holding the
                // same list keeps its instance and the activity adopts it, so the shuffled order
                // and current index come from the service. A service holding a different list is
                // left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's playlist so changes like shuffle
                    // mode are shown properly
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Update list now that playlist has been updated
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launching intent's AutoPlayTrack extra is played once and
                // then cleared, which also cancels a pending track-0 play. autoRefreshPending on
                // its own plays the first track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoRefreshPending = false;
                }
                else if (autoRefreshPending) {
                    playTrack(0);
                    autoRefreshPending = false;
                }
            }

            // Update repeat and shuffle in the event that they have been changed
            updateShuffleAndRepeatIcons();
        }

        // Only serviceBound is cleared. audioService keeps its last value and serviceConnecting
        // stays true, so onStart does not bind again until onStop has reset both flags.
        @Override
        public void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Once the cache service is up, it is switched to audio_cache.dat and given this
        // activity's own cache file name through mergeAndDelete. Only after both calls is the
        // first CacheSyncTask started, so that pass works against the file chosen here.
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheBinder.service.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio445951_cache.dat");
            startCacheSync();
        }

        // Clears cacheBound, so startCacheSync does nothing until the service connects again.
        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, takes the stored shuffle and repeat modes, is pushed to the audio service and shown.
     * When nothing could be loaded, the playlist is expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it tells whether the service
                // holds the old local list or no list at all. In that case the new list is forced
                // into the service below.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap because getRepeatMode and getShuffleMode fall
                // back to the current playlist when no preferences are available.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio445951_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleAndRepeatIcons();

                    // Save playlist for next time
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();
                    // The new list can hold different URLs, so a fresh cache pass reconciles their
                    // saved and download states.
                    startCacheSync();

                    // If the audio service is paused on this playlist then start the pause blinker
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that nothing was loaded, the playlist is expanded from
                // resources instead. The outcome comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as PLAYLIST_LOADED with two differences. No save is
                // requested here, because expandPlaylist asks the manager to save after expanding.
                // The refresh spinner is stopped even when no playlist came back.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio445951_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleAndRepeatIcons();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    startCacheSync();
                }
                stopRefreshSpinner();
            }
            else if ("com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.broadcast.ERROR".equals(action)) {
                // When present, the STATUS extra must name a PlaylistStatus constant. Only an
                // expansion error needs handling: it stops the spinner that expandPlaylist
                // started.
                String statusName = intent.getStringExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
    }   // End of PlaylistManagerReceiver

    /**
     * Reconciles the cache service's records with the files on disk and with what the audio
     * service is doing, one playlist item at a time, on the AsyncTask background thread.
     * onPostExecute redraws the rows on the UI thread when a record changed. The activity field
     * must be set before execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio445951 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] arguments) {

            // Stays false unless a record was changed, so a pass with nothing to do causes no
            // redraw.
            boolean updateUI = false;
            Playlist currentList = activity.playlist;

            if (currentList != null && activity.audioCacheService != null) {
                // With keeping files turned off, every saved record is treated as having no file,
                // so each one loses its saved mark. Queued items are downloaded only when the
                // queue setting is on.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isQueueEnabled();

                // Make sure that all downloaded files are saved and that the state
                // of all playing and paused downloads are updated
                if (activity.audioService != null) {
                    // Play state is matched to a row only when the service plays this same
                    // playlist. Otherwise currentItem is AudioItem.empty() instead of the
                    // service's item.
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int position = 0; position < count; position++) {
                        // Cancellation is checked before each item, so the cancel(true) in onStop
                        // ends the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        boolean isCurrent = item.isSameTrack(currentItem);

                        // Update all downloaded items as necessary
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // Worked example: a saved record whose file exists stays saved only
                            // when keepFiles is true. With keepFiles false it becomes unsaved even
                            // though the file is still there.
                            if (cacheItem.saved) {
                                // Mark the item unsaved if its file is gone
                                if (!(keepFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setSaved(uri, false);
                                    updateUI = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download not yet marked saved becomes saved when its
                                // file exists and files are kept. Otherwise its state is reset to
                                // NONE.
                                if (keepFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setSaved(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updateUI = true;
                            }

                            // Start queued downloads and stop items that are no longer current
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only when auto-caching is on and the
                            // item is downloadable and not live; a live item stays queued.
                            if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING mark on any item that is not the
                                // service's current item of this playlist is turned into STOPPED.
                                if (!currentPlaylist || !isCurrent) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updateUI = true;
                                }
                            }
                        }

                        // Update current item
                        if (currentPlaylist && isCurrent) {
                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. This runs even when the cache
                            // service has no record for the URL.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                updateUI = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                updateUI = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service, only the saved and downloaded marks are
                    // reconciled, using the same rules as the branch above; play marks are left as
                    // they are.
                    int count = activity.playlist.size();
                    for (int position = 0; position < count; position++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        if (!activity.audioCacheService.containsItem(uri)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.saved) {
                            if (keepFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setSaved(uri, false);
                        }
                        else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (keepFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setSaved(uri, true);
                            }
                            else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        updateUI = true;
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so that the untyped AsyncTask can pass the flag on to onPostExecute.
            return new Boolean(updateUI);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. A cancelled task or a null trackList skips the redraw.
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }   // End of CacheSyncTask


    /**
     * Lower-cases the literal and appends the suffix, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445951_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Creates the two managed dialogs: id 2 holds the track info, and id 3 is the spinner shown
     * while that info loads. showDialog reuses a created dialog until removeDialog drops it, and
     * onPrepareDialog fills it or starts its work on each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views. Both OK and cancel
                // clear showingTrackInfo, so the dialog is not brought back after recreation.
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                // Progress dialog while the track info is loading
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner aborts the fetch and drops the dialog, so the
                        // next request builds a fresh one. With no fetch running, the dialog is
                        // just dismissed.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills dialog 2 from the trackInfo fields. For dialog 3 it starts the fetch whose result
     * later opens dialog 2, so each showing of dialog 3 starts a new fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the dialog is no longer meant to show or its view has not
            // been inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // Set title
            TextView titleCellView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleCellView != null) {
                // A null or empty title shows the track_has_no_title text; the title row itself is
                // never hidden.
                titleCellView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Set artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistCellView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, stream status, description) has a
            // heading, a line view and a text. All three are shown when the value is non-empty and
            // set to GONE otherwise, so an empty value leaves no gap.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistCellView != null) {
                    artistCellView.setText(trackInfoArtist);
                    artistCellView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistCellView != null) {
                    artistCellView.setVisibility(View.GONE);
                }
            }

            // Set album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumCellView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumCellView != null) {
                    albumCellView.setText(trackInfoAlbum);
                    albumCellView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumCellView != null) {
                    albumCellView.setVisibility(View.GONE);
                }
            }

            // Set year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearCellView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearCellView != null) {
                    yearCellView.setText(trackInfoYear);
                    yearCellView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearCellView != null) {
                    yearCellView.setVisibility(View.GONE);
                }
            }

            // Set shoutcast data, if any
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastCellView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastCellView != null) {
                    shoutcastCellView.setText(trackInfoShoutcast);
                    shoutcastCellView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastCellView != null) {
                    shoutcastCellView.setVisibility(View.GONE);
                }
            }

            // Set description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionCellView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionCellView != null) {
                    descriptionCellView.setText(trackInfoDescription);
                    descriptionCellView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {

                        // Restore the scroll position once the text has been laid out
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionCellView != null) {
                    descriptionCellView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem. When there is none, the spinner is
            // removed and an error toast is shown.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams get their status from an HTML fetch. If the same URL already
                // failed, the fetch is skipped and the dialog opens with empty info straight away.
                if (audioItem.source.isLive()) {
                    // Fetch shoutcast/icecast data for live streams
                    if (isNewTrackHtml(audioItem.url)) {
                        pendingTrackItem = audioItem;
                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {

                            @Override
                            public void onResult(LoadResult result) {
                                if (result == null) {
                                    // A null result records the URL as bad so the next request for
                                    // it skips the fetch. The dialog still opens, with empty
                                    // stream data.
                                    lastBadHtml = audioItem.url;
                                    showTrackInfo(audioItem, LoadResult.empty());
                                }
                                else {
                                    showTrackInfo(audioItem, result);
                                }
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{ audioItem.url });
                        return;
                    }
                    showTrackInfo(audioItem, LoadResult.empty());
                    return;
                }

                // Fetch audio metadata
                pendingTrackItem = audioItem;
                TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {

                    // On failure, clears the request state, then posts the dialog removal and toast
                    // through handler, which was created on the activity's thread.
                    @Override
                    public void onResult(LoadResult result) {
                        if (result != null) {
                            showTrackInfo(audioItem, result);
                            return;
                        }
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(
                                            Audio445951.this,
                                            (audioItem.title == null || audioItem.title.length() == 0 ? getString(R.string.no_track) : audioItem.title),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };
                // Bundled assets are read through an AssetFileDescriptor. The path joins the
                // playlist folder and the file name with a slash: folder music and file a.mp3 give
                // music/a.mp3, while a null or empty folder leaves just a.mp3.
                if (audioItem.isAsset()) {
                    AssetInfoLoader task = new AssetInfoLoader(listener);
                    metadataTask = task;
                    try {
                        String fileName = audioItem.url;
                        String folder = playlist.folder;
                        String pathName = (folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName);
                        task.execute(new AssetFileDescriptor[]{ getAssets().openFd(pathName) });
                    }
                    catch (IOException e) {
                        // openFd throws for a missing asset or one that cannot be opened as a
                        // descriptor. The request state is then cleared and the same failure toast
                        // as for a null result is shown.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(
                                            Audio445951.this,
                                            (audioItem.title == null || audioItem.title.length() == 0 ? getString(R.string.no_track) : audioItem.title),
                                            Toast.LENGTH_LONG
                                            ).show();
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other item is fetched from its URL by MetadataFetchTask.
                MetadataFetchTask task = new MetadataFetchTask(listener);
                metadataTask = task;
                task.execute(new String[]{ audioItem.url });
                return;
            }
            // Reached only when pendingTrackItem is null. The spinner is removed and the toast
            // shown from a posted runnable rather than inside this prepare call.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(
                                Audio445951.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the controls, restores the track-info and refresh state and reads the autoplay
     * index. It then either starts a playlist load or builds the playlist directly. The services
     * are bound later in onStart, so no playback state is read here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio445951_activity_title);

        // Music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated from a ViewStub. With NO_ID as the inflated id, the new
        // layout keeps the id given in its own XML.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility often; the other buttons are only wired to onClick.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the recycler view
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Get app title resource ID
        if (appTitleResId == -1) {
            appTitleResId = AppInfo.getNameRes(this);
        }

        // Restore saved state
        boolean trackInfoPending;
        // On recreation, the saved state brings back the track-info dialog fields, the title text
        // and the refresh flags. A saved pendingTrackItem means a fetch was running, which also
        // counts as track info pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key must be spelled exactly as in onSaveInstanceState, or the value is lost.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
                // The saved title is shown right away, before the service connects and
                // updatePlayerControls may replace it.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay. A valid index is played when the service connects or when the
            // track list is refreshed.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoRefreshPending = false;
        // If the playlist manager is already busy, an earlier load or expansion is still running,
        // so none is started here and its broadcast is awaited. Otherwise an expandable list is
        // loaded from the manager's saved file, and any other list is built at once.
        if (!Audio445951_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio445951_track_types, R.array.Audio445951_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reuse a saved playlist up to a day old unless track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A non-expandable list is built synchronously from the four string arrays with
                // the stored modes. The storage key and source name identify this screen's
                // playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio445951/playlist_871046_707472_445951";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this,
                    R.array.Audio445951_track_files,
                    R.array.Audio445951_track_titles,
                    R.array.Audio445951_track_descriptions,
                    R.array.Audio445951_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.sourceName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshTrackList();
            }
        }
        else {
            // A fresh start recomputes the expandable flag. A recreation has already restored it,
            // along with refreshNeeded, from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio445951_track_types, R.array.Audio445951_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner again for an expansion that outlived the previous activity
            // instance. The request waits in startProgressWhenReady until the menu exists.
            if (Audio445951_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Set the audio stream type for hardware volume control keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up advertising
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a foreground color.
        applyToolbarColors(-1);
    }

    /**
     * Passes one listener to both buttons, so that listener tells OK from Cancel by its which
     * argument. The separate cancel listener handles a cancel of the dialog itself.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not live and, for ringtones, that the device has telephony. The
     * first failure shows a toast. Only then is SetRingtoneService started with the item, the
     * playlist folder and the RingtoneManager type; its outcome returns as a local broadcast.
     */
    private void setAsSound(int trackIndex, int type) {
        String mediaStatus = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(mediaStatus)) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedTrack = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        if (selectedTrack == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else if (selectedTrack.source.isLive()) {
            String unableToSetString = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, unableToSetString, Toast.LENGTH_LONG).show();
        }
        else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
        else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.belvebex.onlinemusicnike.SetRingtoneService.AUDIO_ITEM", selectedTrack);
            intent.putExtra("com.belvebex.onlinemusicnike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.belvebex.onlinemusicnike.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    /**
     * Accepts only the three RingtoneManager types that setAsSound uses; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameResId;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
        }
        return getString(nameResId);
    }

    /**
     * Each time the menu is shown, checks the radio items that match the stored shuffle and repeat
     * modes. Any repeat mode other than single or all checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int radioButtonId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem radioButton = subMenu.findItem(radioButtonId);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int radioButtonId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        radioButtonId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        radioButtonId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem radioButton = subMenu.findItem(radioButtonId);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here set processed and return true. The shuffle items, and the repeat items
     * when there is no playlist, leave processed false, so the superclass decides the return
     * value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion because refreshTrackList restores it
                // from the same preference once the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.share:
                // The share text comes from the first source that yields one. That is the
                // service's title (unless it is the no_track text) plus the URL for streams, else
                // the playlist's current item through buildNowPlayingText, else the app's name.
                // Example: title Song on a stream gives the listening_to text for Song, a space,
                // then the URL.
                String sharedText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null && title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track. A current index of -1 means no
                    // track is selected, so the app name is used instead.
                    sharedText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppInfo.getName(this, appTitleResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop request reaches the service as a start command carrying its stop
                    // action, not as a direct method call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            default:
                break;
        }
        if (!processed) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Inflates the options menu and trims it. Share is kept as an always-visible action when
     * shareEnabled. Refresh is removed unless refreshNeeded; when kept, its item is remembered for
     * the spinner and a spinner requested earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure share menu item
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Configure refresh menu item
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the track-info fields, the pending fetch item, the last failed stream URL, the refresh
     * flags and the title text under the keys onCreate reads back. The scroll offset is read from
     * the live view only while the dialog is showing; otherwise nothing is written and onCreate
     * defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded by its
     * flag or field, so it runs only when onStop has undone it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // If the audio service is not yet bound then bind
        if (!serviceBound && !serviceConnecting) {
            // serviceConnecting is set before bindService so a second onStart before the
            // connection arrives does not bind again. onStop unbinds in that state as well.
            serviceConnecting = true;
            Intent intent = new Intent("com.belvebex.onlinemusicnike.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.belvebex.onlinemusicnike.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register state change receiver
        if (stateReceiver == null) {
            // The filter lists every action that AudioServiceReceiver handles; an action left out
            // here never reaches it.
            IntentFilter filter = new IntentFilter("com.belvebex.onlinemusicnike.broadcast.STATE_CHANGED");
            filter.addAction("com.belvebex.onlinemusicnike.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvebex.onlinemusicnike.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvebex.onlinemusicnike.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvebex.onlinemusicnike.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }

        // Register ringtone set receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvebex.onlinemusicnike.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvebex.onlinemusicnike.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update player control UI
        updatePlayerControls();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * cache pass, unbinds both services, unregisters the receivers and drops cached views, so
     * nothing from the stopped activity reacts to later broadcasts.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a save does not overlap a running
        // save or an expansion that saves by itself.
        if (playlistExpandable && !Audio445951_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind audio service, also while its connection is still on the way
        if (serviceBound || serviceConnecting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceConnecting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister state receiver
        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        // Unregister ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use, by setTrackTitle and updatePlayerControls.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
        // The service connection starts the blink again when paused.
        stopBlinking();
    }

    /**
     * Stores the first fully visible row and the playlist position whenever the activity leaves
     * the foreground, so refreshTrackList can scroll back to that row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Status EXPANDED triggers a fresh expansion. SAVED reloads the file if it is under a day
        // old.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio445951_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Cancels any running track-info fetch and drops the pending item and the service reference
     * before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed through setSoundWithPermission. A
     * granted storage permission retries setAsSound for the remembered row. The pending pair is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the one requestWriteSettingsPermission uses to open the system write-settings
     * page. If access is now granted, the remembered sound request continues through
     * setSoundWithPermission, which may still ask for storage access. Otherwise the pending pair
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings page
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A background of -1 means no swatch color, so the controls' background is left alone. The
     * foreground color is passed on either way, and a -1 foreground makes applyToolbarColors fall
     * back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {

        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(fgColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Play hands the whole playlist to the service and starts it at the playlist's current index,
     * or 0 without a playlist. Prev and next go to the service when it plays this playlist.
     * Otherwise they only move the local cursor and redraw the rows, so nothing starts playing.
     */
    @Override
    public void onClick(View control) {
        if (control == null) {
            return;
        }
        int id = control.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belvebex.onlinemusicnike.extra.TRACK_INDEX", index);
                intent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // counts as on.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                String onMessage = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, onMessage);
            }
            else {
                String offMessage = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, offMessage);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    String singleMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, singleMessage);
                    break;
                case ONE_TRACK:
                    String allMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, allMessage);
                    break;
                case ALL_TRACKS:
                    String offMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, offMessage);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative indexes are ignored. Any other index goes to playTrack, which also returns early
     * when the adapter has no item at that position.
     */
    @Override
    public final void onTrackClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu. Each entry's group id is the command that
     * onContextItemSelected switches on, and its item id is the row position, so the handler knows
     * the row without other state.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Pause, stop and restart for the service's current track, play for any other
                if ((audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    if (audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_play_from_beginning);
                }
                else {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                // Download entries follow the state of the track's cache item; a downloaded
                // track is one whose file is saved, whatever it is doing now
                CacheItem.CacheState cacheState = ((audioCacheService != null) && audioCacheService.containsItem(item.url) ?
                        audioCacheService.getCacheItem(item.url).state : CacheItem.CacheState.NONE);
                boolean downloaded = (audioCacheService != null) && audioCacheService.isDownloaded(item.url);
                // Example: a downloadable, non-live track with a DOWNLOADING record and no
                // download gets download-and-play, download and cancel entries. Once isDownloaded
                // is true it gets only delete.
                if (item.isDownloadable() && !item.source.isLive() && !downloaded) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
            else {
                // A position with no item gets a generic header, but the sound and share entries
                // below are still added; their handlers report the missing item themselves.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateTrackContextMenu and reads the row from the item
     * id. An item id of -1 or an unknown group goes to the superclass, and every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int id = item.getGroupId();
        AudioItem audioItem;
        switch(id) {
            case 6:     // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // Only the item is stored here; showing dialog 3 makes onPrepareDialog
                        // start the fetch for it.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:     // Ringtone
                if (ringtoneMenuEnabled) {
                    // Setting a sound first needs write-settings access. Without it, the user is
                    // sent to the system page, and onActivityResult resumes the request with the
                    // same code and row.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:     // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:     // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            case 4:     // Share
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            String sharedText = (text.length() == 0 ?
                                    getString(R.string.listening_to, AppInfo.getName(this, appTitleResId)) : text);
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11:    // Download and play
                // Builds a PendingIntent asking AudioService to play this row of this playlist. It
                // carries the playlist id, the manager's package prefix, the title and a nested
                // PendingIntent that loads the saved playlist file. The PendingIntent is then
                // handed over as the download's autoplay intent.
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets a fresh IdGenerator code, so with flags 0 an
                        // existing PendingIntent for another track is not reused in its place.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.belvebex.onlinemusicnike.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.belvebex.onlinemusicnike.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio445951_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.belvebex.onlinemusicnike.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio445951_PlaylistManager.createLoadIntent(this, "Audio445951_playlist.json");
                        playIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the request directly. Otherwise the same
                        // request goes out as a DOWNLOAD start command, which creates the service
                        // if needed.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url, false, true, autoplay);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.belvebex.onlinemusicnike.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY_INTENT", autoplay);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:    // Download
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.belvebex.onlinemusicnike.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:    // Cancel download
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            // 14 is the play entry that onCreateTrackContextMenu adds; 15 plays the same way.
            case 14:
            case 15:    // Play
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:    // Pause
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds. Otherwise the selection still ends in return true without doing
                // anything.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:    // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18:    // Restart
                // Restart rewinds the service to 0 for the current track of the service's playlist
                // and resets the stored cache progress for that URL. For any other row only the
                // stored progress is reset, which needs the cache service.
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemIndex), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(itemIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:    // Remove from cache
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.belvebex.onlinemusicnike.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four string-array resources and
     * save it to Audio445951_playlist.json afterwards. Before the service starts, the manager's
     * current playlist is set to one built with this screen's storage key, modes and source name.
     * The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {

        // Start the playlist manager to expand the playlist from the string array resources
        Intent intent = new Intent(
            "com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio445951_PlaylistManager.class
        );
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio445951/playlist_871046_707472_445951";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.sourceName = getClass().getName();
        Audio445951_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445951_track_files);
        intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445951_track_titles);
        intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445951_track_descriptions);
        intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445951_track_types);
        intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME", "Audio445951_playlist.json");
        intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Remembers the request, then needs WRITE_EXTERNAL_STORAGE. If that permission is missing, the
     * user is asked, with a rationale dialog first when the platform says one should be shown, and
     * onRequestPermissionsResult finishes the job under the same request code. With the permission
     * present, the sound is set at once and the pending pair is cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String writeStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, writeStorage) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeStorage)) {
                DialogInterface.OnClickListener onOK =
                    new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the code stored above when OK is
                                // pressed, so the permission result comes back under 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio445951.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel =
                    new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, onOK, onCancel);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ writeStorage }, requestCode);
            }
            return;
        }
        switch(requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load Audio445951_playlist.json within the given maximum age.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.action.LOAD",
            null,
            this,
            Audio445951_PlaylistManager.class
        );
        intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME", "Audio445951_playlist.json");
        intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the current playlist, creating the adapter the first time and swapping its playlist
     * afterwards. It then scrolls to the row saved by savePlaybackState and runs any pending
     * autoplay.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio445951
            ));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start autoplay
        if (playlist != null && audioService != null) {
            // Autoplay happens here only when the service is preparing or is paused on a different
            // playlist; in other states the request is dropped. Once the service is known, the
            // pending index and flag are cleared either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoRefreshPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoRefreshPending = false;
        }
    }

    /**
     * Starts a CacheSyncTask pass, kept in cacheTask, once the cache service is bound and there is
     * a playlist.
     */
    private void startCacheSync() {
        if (cacheBound && playlist != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Preferences file shared by the shuffle and repeat getters and setters. It is separate from
     * the activity-private preferences that hold the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.belvebex.onlinemusicnike.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Writes the first fully visible row (0 when none is fully visible) to the activity's private
     * preferences. With a playlist, it also writes the playlist's playback state name and current
     * index. commit writes synchronously, so the values are stored before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int completelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisiblePosition == RecyclerView.NO_POSITION) {
                completelyVisiblePosition = 0;
            }
            SharedPreferences savedPrefs = getPreferences(MODE_PRIVATE);
            if (savedPrefs != null) {
                SharedPreferences.Editor editor = savedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completelyVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager saves whatever its current playlist is, so this playlist is set there before the
     * SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.belvebex.onlinemusicnike.Audio445951.PlaylistManager.action.SAVE",
            null,
            this,
            Audio445951_PlaylistManager.class
        );
        intent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME", "Audio445951_playlist.json");
        Audio445951_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pushes newPlaylist to the audio service. If the service holds a list differing from the
     * local one, newPlaylist must be the same playlist as the service's or nothing is pushed, and
     * its current index then comes from the service. Example: if index 3 of the service list still
     * holds the service's current item, 3 is used. Otherwise that item is looked up by indexOf,
     * then by URL, and a miss keeps newPlaylist's own index.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Make the service's current item the current item of the new playlist
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    if (itemIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem playlistItem = audioService.getCurrentItem();
                        if (playlistItem != null) {
                            itemIndex = newPlaylist.indexOf(playlistItem);
                            if (itemIndex == -1) {
                                itemIndex = newPlaylist.indexOfUrl(playlistItem.url);
                            }
                        }
                        else {
                            itemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // Whenever the service had a playlist, its playback state is copied onto the new
                // list, even when the two lists were already equal.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf returns a constant or throws for an
     * unknown name, so the playlist and service fallbacks are reached only when no preferences
     * object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to both the local and the service playlist and saves it under
     * PLAYLIST_MODE, the key getShuffleMode reads. On SHUFFLE the service list is shuffled only
     * when hasSameItems does not match it to the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Looks the seek bar up again each time. When the service holds this playlist, it fills
     * position, duration, title and buttons from the service and installs a seek listener.
     * Otherwise everything is reset to an idle no_track display.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService == null) || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            seekBar.setEnabled(true);
            boolean prepared = audioService.hasTrack();
            if (prepared) {
                seekBar.setMax(audioService.getDuration());
                // The service title replaces the shown one only when the placeholder is showing,
                // nothing has been shown, or the title view was dropped by onStop or playTrack. An
                // error text set by the receiver therefore stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress loop; progressRunnable keeps reposting
                    // itself while the service is playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service plays this playlist.
                    // Programmatic setProgress calls also reach this listener, with fromUser
                    // false, and are ignored.
                    if (!fromUser) {
                        return;
                    }
                    if (audioService == null) {
                        return;
                    }
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Update play/pause buttons
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Looks the view up once and reuses it. Unlike the title view and the seek bar, onStop does
     * not clear this one.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so the placeholder checks
     * and the saved state see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing is shown only while the service holds this playlist, so playback of another
        // playlist leaves the play button visible here.
        playing = (playing && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer is stopped only once currentTimeView has been looked up. The view is then forced
     * visible, so a blink cycle stopped in its hidden phase does not leave the time hidden.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateShuffleAndRepeatIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SHUFFLE keeps the current drawable and only switches the tint to the accent color. Every
     * other mode sets the plain shuffle drawable with the icon color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        switch (mode) {
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS are tinted with the accent color, and ONE_TRACK uses the repeat-one
     * drawable. The closing setColorFilter applies the chosen color in every case, after any
     * filter set inside the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null) {
            return;
        }
        int color = iconColor;
        switch (mode) {
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = iconColor;
                break;
        }
        repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the service and the local playlist and updates the icon. It saves the
     * mode under REPEAT_MODE for getRepeatMode and shows the optional message as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * A fgColor of -1 takes the accent from the toolbar theme's primary color; any other value is
     * used directly. iconColor starts as the accent and becomes the theme's secondary color when
     * the toolbar theme resolves. Play, pause, prev, next and the time and title texts get the
     * accent; the shuffle and repeat indicators get iconColor.
     */
    private void applyToolbarColors(int fgColor) {
        if (fgColor == -1) {
            int resId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, resId));
            }
        }
        else {
            accentColor = fgColor;
        }
        iconColor = accentColor;
        int resId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (resId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, resId), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Treats the device as able to make calls unless the telephony service reports
     * PHONE_TYPE_NONE. A missing telephony service also counts as able.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // This device cannot make calls so ringtones are not offered
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * True when the service holds a playlist that isSameAs matches to this one; it does not check
     * whether anything is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * A file counts as present only with a bound cache service and a non-empty name, resolved
     * through the service's getFilePath. The cache pass calls this from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Sets the local current index even when nothing can be played. It returns early when the
     * adapter has no item or there is no service; otherwise it hands the whole playlist to the
     * service and asks it to play the index. If the service is not bound, the same play intent is
     * used to bind, and the connection callback then refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.belvebex.onlinemusicnike.extra.TRACK_INDEX", index);
        startService(intent);

        trackTitleView = null;

        if (!serviceBound) {
            serviceConnecting = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updatePlayerControls();
    }

    /**
     * The title is followed by artist, album and year in parentheses, whichever exist: "Intro",
     * "Band", "Live" gives "Intro (Band, Live)". Streamable items get the URL appended after a
     * space, and without a title the URL alone is used. The result is wrapped in the listening_to
     * string; with neither it is empty, so the callers fall back to the app's name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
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
                if (audioItem.isStream()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.url;
                }
                else {
                    text = title;
                }
            }
            else {
                if ((audioItem.url != null) && (audioItem.url.length() > 0)) {
                    text = audioItem.url;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Remembers the request and asks the user to open the system write-settings page for this
     * package. OK starts that page with result code 50, while Cancel or a dismissal drops the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onOK =
            new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belvebex.onlinemusicnike"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel =
            new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, onOK, onCancel);
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Below API level M there is no runtime write-settings access to check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Clears the request state at once, then on the UI thread removes the spinner, fills the
     * trackInfo fields and shows dialog 2. A result other than LoadResult.empty() (compared by
     * reference) adds the song title below the item title after a blank line, plus a five-line
     * stream status block. Artist, album and year are set empty here, so those sections stay
     * hidden.
     */
    private void showTrackInfo(final AudioItem audioItem, final LoadResult metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (metadata != null && metadata != LoadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0 ?
                                audioItem.title + separator + separator + metadata.getSongTitle() :
                                audioItem.title);
                        trackInfoShoutcast = getString(metadata.online != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator +
                            getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) +
                                separator +
                            getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) +
                                separator +
                            getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) +
                                separator +
                            getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * False for a null URL or for the URL that last failed, so only a different stream URL
     * triggers a new HTML fetch.
     */
    private boolean isNewTrackHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }
}
