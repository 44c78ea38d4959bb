/*
 * Runs one audio playlist screen. It builds or loads the playlist, binds to the playback and cache
 * services, and mirrors their state in play controls, a seek bar and a track list. onCreate
 * restores saved screen state and then takes one of two paths: it builds a fixed playlist from
 * resource arrays, or it asks the playlist manager service to load one, and that result comes back
 * through PlaylistManagerReceiver. onStart binds both services and registers three local broadcast
 * receivers, and onStop releases them all, first asking the manager to save an expandable playlist
 * when the manager is idle. Context menu actions become intents or direct calls to the audio,
 * cache and ringtone services. Shuffle and repeat modes live in a named preferences file and are
 * applied to both the visible playlist and the service's playlist.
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
 * Main activity class.
 */
public class Audio445966 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    // overriding base class

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Obtained here because onStart, which always runs after onCreate, registers the three
        // receivers with it, and onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio445966_activity_title);

        // Setting the inflated id to NO_ID lets the inflated root keep the id from its own layout
        // instead of taking the stub's id. If inflation gives no view, the stub is hidden so it
        // takes no space.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // on every state change. The other controls only need this activity as their click
        // listener, and onClick routes them by view id.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recycler view to display playlist
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // that's performance optimization
        playlistView.setHasFixedSize(true);

        // The layout manager is kept in a field so that savePlaybackState can read the first fully
        // visible row and refreshPlaylistView can scroll back to it.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 marks the app name resource as not yet read, so it is fetched only once per instance.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getNameRes(this);
        }

        // Combines the restored dialog flag with a track info fetch that was still running. A
        // restored pendingTrackItem counts as showing info even when the dialog itself had not
        // opened yet.
        boolean showingInfo;

        // Restores the keys written by onSaveInstanceState. Each missing key falls back to null,
        // false or 0, so a bundle from an older save still restores without error.
        if (savedInstanceState != null) {
            showingInfo = showingTrackInfo = savedInstanceState
                    .getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            // When this is non-null, the managed progress dialog that the platform restores calls
            // onPrepareDialog, and that call starts the metadata fetch again for this track.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(PENDING_TRACK_ITEM);
            if (pendingTrackItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // The saved now-playing text is shown again at once, so the title does not flash to
            // "no track" before the service connects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // refreshActive means a progress animation was requested before the refresh menu item
            // existed. onCreateOptionsMenu reads it and starts the animation when the item
            // appears.
            refreshActive = savedInstanceState
                    .getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
                    .getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            showingInfo = false;
        }

        // An AUTO_PLAY_TRACK extra of -1, or no extra, means nothing should start on its own. A
        // value of 0 or more is used later in the service connection or in refreshPlaylistView,
        // and it is cleared there.
        final Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // restore playlist state or refresh from playlist manager
        boolean stillRefreshing = Audio445966_PlaylistManager
                .isLoading(this);
        // A manager that is not busy lets this screen decide the source now: an expandable
        // playlist goes to the manager, and a fixed one is built right here.
        if (!stillRefreshing) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio445966_track_types,
                    R.array.Audio445966_track_files);

            // With an expandable playlist the refresh menu item is shown. Without track info the
            // max age passed is ONE_DAY, which is 86,400,000 ms; with track info it is 0.
            if (playlistExpandable) {
                refreshNeeded = true;
                // load playlist only if it was last saved more than 1 day ago,
                // unless track info is being shown
                loadPlaylist(!showingTrackInfo && !showingInfo ? ONE_DAY : 0L);
            } else {
                // This fixed playlist is built from the four resource arrays on the main thread.
                // It uses the same storage key, source name and preference modes as
                // expandPlaylist, so both paths describe the playlist in the same way.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio445966/playlist_871046_707472_445966";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio445966_track_files,
                        R.array.Audio445966_track_titles, R.array.Audio445966_track_descriptions,
                        R.array.Audio445966_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.sourceName = this.getClass().getName();
                // The service is usually not bound yet at this point. refreshPlaylistView then
                // only fills the adapter, and any auto-play waits for onServiceConnected.
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is still loading or expanding, the expandable flag is computed only
            // on a fresh start. After recreation it comes from the bundle. The progress indicator
            // is started only if the manager is expanding.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio445966_track_types,
                        R.array.Audio445966_track_files);
            }
            // While the manager is only loading, no animation is started. The PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast then decides what happens next.
            if (Audio445966_PlaylistManager.isExpanding(this)) {
                // still expanding, show progress indicator until finished
                startRefreshAnimation();
            }
        }

        // We are going to play media, so let Android know that it should handle the volume keys,
        // i.e. volume for media stream, not the default, which is phone ring volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into the content layout once here, and onDelayedAdLoad loads it again
        // later.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // An argument of -1 makes applyToolbarTheme take its colors from the toolbar theme
        // attribute, because no swatch color is known yet.
        applyToolbarTheme(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // The base class saves its own state first; the extra keys below are then added to the
        // same bundle.
        super.onSaveInstanceState(savedInstanceState);

        // The pending track is only saved while a fetch is running. On restore its presence makes
        // onCreate treat track info as being shown.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(PENDING_TRACK_ITEM, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is only read while the dialog is open. onPrepareDialog posts a scroll
        // back to trackInfoScrollY after layout.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState
                .putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // The refresh flags and the expandable flag are saved so that a recreation which happens
        // while the manager is busy does not have to work them out again. onCreate only recomputes
        // them when the bundle is null.
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
                refreshActive);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION,
                refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE,
                playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Writes the list scroll position, the playback state and the current index to this
        // activity's private preferences. refreshPlaylistView later reads the position back.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onTrackClick(int position) {

        // A negative position, such as the -1 a RecyclerView gives for a row with no position, is
        // ignored so that playTrackAt never gets it.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item carries its action as the group id and the track position as the item id.
     * onContextItemSelected decodes both. The groups are 6 for info, 1 to 3 for sounds, 4 for
     * share, and 11 to 19 for downloads and playback.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone hardware. setAsSound checks this again before it
            // starts the service.
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download and playback entries, offered under the same conditions that
            // onContextItemSelected tests for groups 11 to 19. A downloaded track is one whose
            // file is saved.
            if (trackItem != null) {
                // cacheState is null when the cache service is not bound or has no record for the
                // url. A null state skips the cancel entry below.
                CacheItem.CacheState cacheState = audioCacheService != null
                        && audioCacheService.containsItem(trackItem.url)
                        ? audioCacheService.getCacheItem(trackItem.url).state : null;
                boolean downloaded = audioCacheService != null
                        && audioCacheService.isDownloaded(trackItem.url);
                // Download entries need a downloadable, non-live track that is not already saved.
                // For example, a finished download offers only delete, plus the playback entries.
                if (trackItem.isDownloadable() && !trackItem.source.isLive() && !downloaded) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (cacheState == CacheItem.CacheState.QUEUED
                        || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // Play is offered unless this row is the current track of the playlist the service
                // is playing. In the else branch audioService cannot be null, because
                // isPlayingCurrentPlaylist already checked it.
                if (!isPlayingCurrentPlaylist() || !playlist.isCurrentIndex(position)) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                } else {
                    // Pause is only offered while audio is actually playing. Stop and
                    // play-from-beginning are offered for the current track in any state.
                    if (audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_play_from_beginning);
                }
                if (downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Set current "now playing" text.
     *
     * @param text
     */
    private void setTrackTitle(String text) {
        // statusText keeps the last text so it survives recreation through the bundle.
        // refreshPlaybackUi also compares it with the "no track" string. titleView is looked up
        // lazily because onStop sets it to null.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Sets label for total time.
     *
     * @param text
     */
    private void setTotalTime(String text) {
        // The view is looked up lazily and cached. A layout without this view makes the call do
        // nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets label for current time.
     *
     * @param text Elapsed time as 0:00 string.
     */
    private void setCurrentTime(String text) {
        // Same lazy lookup. The blink timer and stopTimeBlink also read currentTimeView, so they
        // only have an effect once this has run.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultIntent) {

        // This runs on return from the system settings screen that requestWriteSettings opened.
        // canWriteSettings is checked again instead of using resultCode, since that screen's
        // result code does not show whether the user granted access.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // The pending values were set by requestWriteSettings. When both are set, the
                // sound flow goes on to the storage permission step.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingPermissionType,
                            pendingTrackIndex);
                }
            } else {
                // Without write access the request is dropped, so a later permission result cannot
                // act on a stale track index.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Sets the track as a sound once storage permission is available, requesting it if needed.
     * The permission type is the context menu group: 1 ringtone, 2 notification, 3 alarm.
     */
    private void applySoundWithPermission(int permissionType, int trackIndex) {

        // The type and index are stored first, because the permission dialog and
        // onRequestPermissionsResult finish this request later. The type is also used as the
        // request code, so codes 1, 2 and 3 map back to ringtone, notification and alarm.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is checked first. Only after it is granted does the switch below
        // start setAsSound at once.
        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog explains the
            // need first. OK requests the permission, and cancel or dismiss clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain that we need access to storage to save sound clip to sd card
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The confirm dialog uses one listener for both buttons. `which`
                                // tells them apart, and anything other than the positive button
                                // clears the request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio445966.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        // Negative and canceled will fall through
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                // Both request branches return early so the pending values stay set until
                // onRequestPermissionsResult uses them.
                return;
            } else {
                // no explanation needed -- request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
                // callback will be called when user responds
                return;
            }
        } else {
            // permission is granted, go ahead and save track as appropriate sound
            switch (permissionType) {
                // The mapping matches the context menu groups: 1 is ringtone, 2 is notification
                // and 3 is alarm. Any other value is ignored.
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
        }

        // Reached only when permission was already granted and the sound was set synchronously, so
        // nothing is left pending.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow modifying system settings before setting a sound.
     */
    private void requestWriteSettings(int permissionType, int trackIndex) {

        // Stored first because the answer comes back through onActivityResult with
        // WRITE_SETTINGS_REQUEST_CODE, which cannot carry the type or index.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The intent opens the system screen for modifying system settings,
                            // scoped by the package uri to this app's own entry.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.belvebex.onlinemusicnike"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The request code is the permission type that applySoundWithPermission passed, and the track
     * comes from pendingTrackIndex. An empty grantResults array means the request was cancelled,
     * and the sound is then not set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Check which request we're responding to
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        // The pending request is cleared in every case, including a denial and a request code
        // handled by the base class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // For items from onCreateTrackContextMenu the item id is a valid track position, so an id
        // of -1 cannot come from that menu and goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the track and shows the progress dialog. onPrepareDialog then starts the
        // fetch, so the dialog and the fetch begin together.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    trackItem.source.isLive();
                    pendingTrackItem = trackItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {
            // Each sound group first needs the system write settings permission. If it is granted,
            // applySoundWithPermission goes on to the storage permission; if not, the settings
            // screen is requested with the same type and index.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                    return true;
                }
                // A disabled sound type leaves the switch and still returns true at the end, so
                // the click counts as handled.
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                    return true;
                }
                break;
            // describeTrack returns an empty string when the track has neither title nor uri. The
            // share text then falls back to the "listening to" string with the app name.
            case 4:
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String shareText = describeTrack(trackItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getName(this, appNameRes));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
                break;
            // Group 11 downloads the track and plays it when the download finishes. The play
            // request is wrapped in a PendingIntent and given to the cache service, which holds it
            // until the download ends.
            case 11:
                // download and play when done
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. The
                        // platform reuses an existing PendingIntent when the request code and the
                        // intent match, and it does not compare extras, so a repeated code could
                        // deliver an older track index.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.belvebex.onlinemusicnike.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.belvebex.onlinemusicnike.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio445966_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.belvebex.onlinemusicnike.extra.TITLE", title);
                        }
                        // The playlist manager's load request for the playlist file is also
                        // wrapped as a PendingIntent and sent with the play request.
                        Intent loadIntent = Audio445966_PlaylistManager.createLoadIntent(this,
                                "Audio445966_playlist.json");
                        playIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without an autoplay intent nothing is downloaded. The toast reports the
                        // failure, and the click still counts as handled.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise an explicit DOWNLOAD
                        // intent starts the service with the same url, autoplay flag and
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(trackItem.url, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.belvebex.onlinemusicnike.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", trackItem.url);
                            downloadIntent.putExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // download only
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                        // Download only. Group 12 follows the same bound or unbound split as group
                        // 11, but sends no autoplay intent and sets AUTOPLAY to false.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.belvebex.onlinemusicnike.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", trackItem.url);
                        downloadIntent.putExtra("com.belvebex.onlinemusicnike.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancel only works through a bound cache service. When the service is unbound, the
            // case breaks and the method still returns true.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.url);
                        return true;
                    }
                }
                break;
            // Plays the track at this position. playTrackAt gives the visible playlist to the
            // service and sends the play action.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop only act when the row is the current track of the playlist the
            // service is playing. startIndex and auto-play are reset before the action is sent.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Play from the beginning. For the current track the service seeks to 0 and the stored
            // progress is zeroed. For any other track only the cache service's stored progress for
            // its url is zeroed.
            case 18:
                // rewind to the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        changed = true;
                    }
                    // The adapter is refreshed so that rows showing progress redraw. Without an
                    // adapter the case breaks and returns true anyway.
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deleting a downloaded file uses a bound service directly, or otherwise an explicit
            // DELETE intent with the track url.
            case 19:
                // delete downloaded file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(trackItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.belvebex.onlinemusicnike.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.belvebex.onlinemusicnike.extra.FROM_URI", trackItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its preconditions failed and nothing was
        // done. Only unknown groups reach the base class.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is rebuilt from the resource each time, and then the share and refresh items
        // are removed or adjusted according to the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is always placed in the toolbar with its icon. Otherwise it is removed
        // from the menu.
        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {

                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item only exists for an expandable playlist. Its reference is kept so
        // startRefreshAnimation and stopRefreshAnimation can swap its action view.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Preserve the 'start progress' state and restart it on recreation
            if (refreshActive) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the reference makes later startRefreshAnimation calls only set
            // refreshActive, since there is no item to animate.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shuffle and repeat are read from preferences each time the menu opens, so the checked
        // submenu entries always match the stored modes. Any shuffle mode other than SEQUENTIAL
        // checks "on".
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                int selectedItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuSelected = submenu.findItem(selectedItemId);
                if (menuSelected != null) {
                    menuSelected.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {

                // The starting value covers the default branch: an unmatched mode leaves "off"
                // checked.
                int selectedItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuSelected = submenu.findItem(selectedItemId);
                if (menuSelected != null) {
                    menuSelected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Shuffle items are handled here and are also passed on to the base class. Repeat items
        // are only passed on when there is no playlist. The result is true if either side handled
        // the item.
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            // Refresh saves the scroll position and state first, then re-expands the playlist.
            // expandPlaylist starts the progress animation, and the PLAYLIST_EXPANDED broadcast
            // stops it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The share text is chosen in this order: the service's current title, formatted into
            // the "listening to" string and followed by a space and the url for streams; then the
            // visible playlist's current track; and last the app name.
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getTrackTitle();
                    if (audioTitle != null && audioTitle.length() > 0) {
                        // A title equal to the "no track" string is not shared. The stream url may
                        // still be added on its own.
                        if (!audioTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to,
                                    audioTitle);
                        }
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.isStream()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += trackItem.url;
                        }
                    }
                } else if (playlist != null) {
                    // A current index of -1 means no track is selected, and the text then falls
                    // back to the app name.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        shareText = describeTrack(trackItem);
                    }
                }

                // With nothing found, the text falls back to the "listening to" string with the
                // app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getName(this, appNameRes));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                break;
            default:
                consumed = false;
                break;
        }
        if (!consumed) {
            boolean superConsumed = super.onOptionsItemSelected(item);
            if (superConsumed) {
                return true;
            }
        }
        return consumed;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The platform calls onPrepareDialog before every showDialog display, and also when it
        // restores managed dialogs. So the track info fields are rewritten and the fetch is
        // restarted each time.
        switch (id) {
            // Fills the track info view from the trackInfo strings. Artist, album, year, shoutcast
            // and description each have a heading, a divider and a text view, and a section is
            // only visible when its string is non-empty.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title shows the "track has no title" string, so the top
                        // field is never blank.
                        String title = trackInfoTitle;
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    View artistHeadingView = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);

                    // only display music info if it's present
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    // The album section follows the same rule as artist: visible with text when
                    // non-empty, and otherwise hidden.
                    View albumHeadingView = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView
                            .findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);

                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }

                    }

                    View yearHeadingView = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView
                            .findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);

                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }

                    }

                    View shoutcastHeadingView = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);

                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The description may be long, so the saved scroll offset is applied.
                            // It is posted so it runs after layout, because a scroll set before
                            // measuring would not take effect.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the fetch for pendingTrackItem. Live sources fetch their web page unless it
            // is the last page that failed; assets read their file descriptor; all other tracks
            // fetch stream metadata. Every path ends in showTrackInfo or in the fallback that has
            // no metadata.
            case DIALOG_PROGRESS:
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.source.isLive()) {
                        // A page that failed before, or a null url, skips the fetch and opens the
                        // dialog at once with an empty result, so a failing page is not requested
                        // again and again.
                        if (isNewHtml(trackItem.url)) {
                            pendingTrackItem = trackItem;

                            TrackInfoTask.Callback fetchListener = new TrackInfoTask.Callback() {
                                @Override
                                public void onResult(LoadResult result) {
                                    if (result == null) {
                                        // remember the page so it isn't requested again
                                        lastBadHtml = trackItem.url;
                                    }
                                    showTrackInfo(trackItem, result);
                                }
                            };

                            // The running task is stored so that cancelling the dialog and
                            // onDestroy can stop it.
                            HtmlFetchTask task = new HtmlFetchTask(fetchListener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.url});
                        } else {
                            showTrackInfo(trackItem, LoadResult.empty());
                        }

                    } else {
                        pendingTrackItem = trackItem;

                        TrackInfoTask.Callback fetchListener = new TrackInfoTask.Callback() {

                            @Override
                            public void onResult(LoadResult result) {
                                showTrackInfo(trackItem, result);
                            }

                        };
                        // Asset tracks are read from a file descriptor. AssetInfoLoader gets it
                        // through execute, and its callback is the same one used for metadata
                        // tasks.
                        if (trackItem.isAsset()) {
                            AssetInfoLoader task = new AssetInfoLoader(fetchListener);
                            trackInfoTask = task;

                            try {
                                String fileName = trackItem.url;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist's audio folder joined to the
                                // track uri, for example "audio" and "a.mp3" give "audio/a.mp3". A
                                // null or empty folder leaves the uri alone, and so does a
                                // playlist still loading when a recreated screen restores this.
                                String path = assetFolder != null && !"".equals(assetFolder)
                                        ? assetFolder + "/" + fileName : fileName;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch is dropped and the
                                // dialog is still shown with only the track's own title and
                                // description.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // This is posted so the dialog switch runs after the current
                                // onPrepareDialog call returns, not while the progress dialog is
                                // still being prepared.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // show what is known about the track without metadata
                                            removeDialog(DIALOG_PROGRESS);
                                            fillTrackInfo(trackItem, LoadResult.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataFetchTask task = new MetadataFetchTask(fetchListener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.url});
                        }
                    }
                } else {
                    // With no pending track, for example after a restore that had no fetch
                    // running, the progress dialog is removed as soon as it has been shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // The platform calls onCreateDialog only once per id until removeDialog is called. The
        // track info dialog is never removed here, so its inflated view is reused and refilled by
        // onPrepareDialog.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // OK and cancel both clear the flag. onSaveInstanceState then
                                // stops recording the dialog, and the next onCreate lets a
                                // playlist load that is older than one day go ahead.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();
            case DIALOG_PROGRESS:
                // This is an indeterminate dialog. Cancelling it stops a running task and removes
                // the dialog, so the next showDialog builds a fresh one.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // need to handle user-cancel event to cancel task
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, a cancel only closes the dialog, and
                        // pendingTrackItem keeps its value.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The player type is read from the podcast preferences at each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested stops a second bind while the first has not yet called
        // onServiceConnected. playTrackAt sets the same flag when it binds.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.belvebex.onlinemusicnike.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not already bound. Its connection resets the
        // cache files and starts the cache sync.
        if (!cacheServiceBound) {
            bindService(new Intent("com.belvebex.onlinemusicnike.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when their field is null. onStop unregisters
        // each one and sets it to null, so there is one registration per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belvebex.onlinemusicnike.broadcast.STATE_CHANGED");
            filter.addAction("com.belvebex.onlinemusicnike.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvebex.onlinemusicnike.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvebex.onlinemusicnike.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvebex.onlinemusicnike.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts started by setAsSound.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belvebex.onlinemusicnike.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvebex.onlinemusicnike.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts.
        // Together these finish the load and expand requests made by this screen.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // sync play/pause button representation with current playback state
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is handed to the manager to save, unless the manager is already
        // saving or expanding.
        if (playlistExpandable) {
            boolean savingOrExpanding = Audio445966_PlaylistManager
                    .isSavingOrExpanding(this);
            if (!savingOrExpanding) {
                savePlaylist();
            }
        }

        // The background cache sync is cancelled, so its loop stops and onPostExecute skips the
        // adapter refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested but unfinished bind is released too, so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache connection is only released when it reached onServiceConnected.
        // audioCacheService keeps its last reference.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // The receivers are unregistered together with the binds, so broadcasts that arrive while
        // the screen is stopped find no receiver.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are cleared so they are looked up again after a restart. A null seekBar
        // also stops seekUpdater from rescheduling itself.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // The service connection starts the blink again when paused.
        stopTimeBlink();
    }

    @Override
    protected void onDestroy() {

        // A fetch still running is cancelled so its callback does not post a dialog to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when color swatch has been calculated from toolbar drawable.
     *
     * @param color
     */
    @Override
    protected void onToolbarSwatchReady(int color, int toolbarTintColor) {

        // A color of -1 means no swatch was found, and the controls background is then left alone.
        // The tint color is passed on even when it is -1, and applyToolbarTheme then uses theme
        // colors.
        if (color != -1) {
            this.toolbarColor = color;

            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(toolbarTintColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // re-load playlist if necessary
        if (playlistExpandable) {

            // Ads are resumed, and the playlist is reloaded, only for an expandable playlist.
            AdManager.resume();

            // EXPANDED expands the playlist again, and SAVED loads it with the one-day max age.
            // Any other status leaves the playlist as it is.
            PlaylistStatus status = Audio445966_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // load playlist, but only if it was last saved more than 1 day ago.
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Once the base class has handled the delayed ad load, the ad is loaded into the content
        // layout again.
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Blinks the elapsed time while playback is paused.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick of the blink timer flips the current time view between visible and
            // invisible. The flag is only flipped once the view has been looked up.
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Fills the track info fields from the track and its stream metadata.
     */
    private void fillTrackInfo(AudioItem trackItem, LoadResult loadResult) {
        // Sets the trackInfo strings that onPrepareDialog shows. Artist, album and year are set to
        // empty here, and the description always comes from the track item.
        String shoutcastText;
        // Metadata is used only when the result is neither null nor the object LoadResult.empty()
        // returns.
        if (loadResult != null && loadResult != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title is added under the track title after a blank line. For example, a track
            // "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
            if (loadResult.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + lineSeparator
                        + lineSeparator + loadResult.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }
            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, joined by the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(getString(loadResult.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(loadResult.currentListeners),
                            Integer.valueOf(loadResult.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(loadResult.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(loadResult.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(loadResult.bitrate)))
                    .toString();
        } else {
            // Without metadata the shoutcast section gets an empty string, so onPrepareDialog
            // hides it.
            trackInfoTitle = trackItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Displays track info in a dialog.
     *
     * @param trackItem  Track item whose information to display.
     * @param loadResult Stream metadata, if any.
     */
    private void showTrackInfo(final AudioItem trackItem, final LoadResult loadResult) {
        // The task and pending track are cleared before posting, so a save that happens in between
        // no longer records a fetch that has already finished.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler == null) {
            return;
        }
        // The handler was created when the activity was constructed, so the dialog switch runs on
        // the main thread whichever thread delivered the callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_PROGRESS);
                fillTrackInfo(trackItem, loadResult);
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);

                isNewHtml(trackItem.url);
            }
        });
    }

    /**
     * @return True if the given page differs from the last one that could not be shown.
     */
    private boolean isNewHtml(String uri) {
        // Returns false for a null uri and for the stored failed page. For example, after a failed
        // fetch of page p, isNewHtml(p) is false until another page fails.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds the "listening to" text for a track.
     */
    private String describeTrack(AudioItem trackItem) {
        // Returns "" or the "listening to" string formatted with a description, so callers test
        // the length to choose their own fallback.
        String text = "";
        if (trackItem != null) {
            String title = trackItem.title;
            // Details are added only for fields that are non-empty. For example, artist "A" with
            // year "1999" gives "T (A, 1999)"; album "B" with year gives "T (B, 1999)"; a year
            // alone gives "T (1999)".
            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    // When no detail is set, the title stays as it is without brackets.
                    title = details + ")";
                }
                // Shareable tracks get a space and their uri appended. A track without a title
                // falls back to its uri, and with neither the result is empty, so the callers fall
                // back to the app's name.
                text = trackItem.isStream()
                        ? (title.length() > 0 ? title + " " : title) + trackItem.url : title;
            } else if (trackItem.url != null && trackItem.url.length() > 0) {
                // An untitled track is described by its url. A track without both gives an empty
                // string, and no "listening to" text is built.
                text = trackItem.url;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder serviceBinder) {
            // On connect, the screen shows the service's state, starts the blink for paused
            // playback of this playlist, shares the playlist with the service, and then runs any
            // pending auto-play.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).service.get();
            serviceBound = true;

            // Refreshed before the playlist is shared. isPlayingCurrentPlaylist compares by
            // isSameAs, so it is already true for a service playing the same playlist type.
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Nothing is shared while the playlist is still loading. The PLAYLIST_LOADED handler
            // then calls syncWithServicePlaylist instead.
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // A service playlist with zero items counts as none, and the visible playlist is
                // then given to the service.
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    // rebind to existing playlist
                    if (playlist.isSameAs(existingPlaylist)) {
                        // A playlist of the same type replaces the visible one with the service's
                        // instance, so the current index and playback state are shared. The
                        // adapter is pointed at it in case it was filled before binding.
                        playlist = existingPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // notify adapter of restored state in case we
                        // refreshed the view before binding to service
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                } else {
                    // audio service is not initialized with a playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // The AUTO_PLAY_TRACK index from the launching intent comes before
                // startPlaybackPending, which plays from index 0. Both are cleared once used.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder serviceBinder) {
            // The cache service reference comes from the binder. The cache file is switched and
            // merged before the sync reads any item.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).service.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio445966_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so the next onStart binds again. audioCacheService keeps its
            // last reference.
            cacheServiceBound = false;
            cacheManager = null;
        }
    };

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing and only when the service plays this playlist. Exactly
        // one of the two buttons is visible after each call.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both objects exist and the service's playlist is of the same type as the
        // visible one, as judged by isSameAs.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Syncs the playlist's cache records in the background once the cache service is bound.
     */
    private void startCacheSync() {
        // Called on cache bind and after each load or expand. The sync only starts once both the
        // cache service and a playlist are present, whichever arrives second.
        if (cacheServiceBound && playlist != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private boolean isCachedFilePresent(String path) {
        // The cache service turns the stored name into a file path, and the file is then checked
        // on disk. A null or empty name counts as absent.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private void startRefreshAnimation() {
        // With no menu item yet, the request is remembered in refreshActive. onCreateOptionsMenu
        // starts it once the item exists and clears the flag.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshActive = false;
        } else {
            // item has not been created yet, so we remember to start
            // progress when it has
            refreshActive = true;
        }
    }

    /**
     * The action view is reset to null and refreshActive is cleared, so a recreated menu does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshActive = false;
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved playlist file. The answer comes as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver call expandPlaylist.
        Intent loadIntent = new Intent(
                "com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.action.LOAD",
                null, this, Audio445966_PlaylistManager.class);
        loadIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME",
                "Audio445966_playlist.json");
        // The max age in milliseconds is sent as given. onCreate passes ONE_DAY or 0, and
        // onRestart passes ONE_DAY.
        loadIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        Intent playlistExpandIntent = new Intent(
                "com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio445966_PlaylistManager.class);

        // This expander carries the storage key, the modes and the source name, but no resource
        // arrays. The arrays go to the manager as resource ids in the intent extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio445966/playlist_871046_707472_445966";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.sourceName = this.getClass().getName();

        // The playlist is handed to the manager through a static setter before startService, so it
        // is in place when the expand request is sent.
        Audio445966_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistExpandIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio445966_track_files);
        playlistExpandIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio445966_track_titles);
        playlistExpandIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio445966_track_descriptions);
        playlistExpandIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio445966_track_types);
        playlistExpandIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME",
                "Audio445966_playlist.json");

        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED
        // handler, unlike PLAYLIST_LOADED, does not call savePlaylist.
        playlistExpandIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpandIntent);
        // The progress animation starts with the request, and PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.action.SAVE",
                null, this,
                Audio445966_PlaylistManager.class);

        saveIntent.putExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.FILENAME",
                "Audio445966_playlist.json");
        // Like expandPlaylist, this hands the playlist over through the static setter before the
        // save request is sent.
        Audio445966_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands a new playlist to the audio service, keeping the current track if the service
     * plays the same playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service without a playlist simply
        // receives the new one with startIndex 0.
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals the visible one, the index is not searched,
                // and only the playback state is copied. A playlist of a different type returns
                // early and leaves the service alone.
                if (!existingPlaylist.isEqualTo(playlist)) {
                    if (!existingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // refreshing playlist (same type, potentially updated tracks)
                    int existingIndex = existingPlaylist.getCurrentIndex();
                    // The service's current index is kept only when its item matches the track the
                    // service reports. Otherwise that track is looked up in the new playlist,
                    // first by item and then by url.
                    if (existingIndex == -1
                            || !AudioItem.isSameTrack(existingPlaylist.getItem(existingIndex),
                            audioService.getCurrentItem())) {
                        AudioItem existingItem = audioService.getCurrentItem();
                        if (existingItem != null) {
                            existingIndex = newPlaylist.indexOf(existingItem);
                            if (existingIndex == -1) {
                                existingIndex = newPlaylist.indexOfUrl(existingItem.url);
                            }
                        } else {
                            existingIndex = -1;
                        }
                    }
                    // For example, if the service reports track X and X sits at index 5 in the new
                    // list, index 5 becomes current. A track not found gives -1, which fails
                    // isValidIndex and leaves the new list's index alone.
                    if (newPlaylist.isValidIndex(existingIndex)) {
                        newPlaylist.setCurrentIndex(existingIndex);
                    }
                }
                // The playback state is copied so that rows of the new list show the service's
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, which keeps the
        // RecyclerView's adapter instance the same.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio445966);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row that savePlaybackState stored, or to 0 if none was stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listPosition = preferences.getInt(SAVE_PLAYLIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // Auto-play needs both a playlist and a service. Otherwise the pending values stay set for
        // onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrackIndex >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService
                    .getPlaylist());
            // Playback switches only when the service is preparing, or when it is paused on a
            // different playlist. For example, index 2 with the service paused elsewhere plays
            // track 2, while a service that is playing keeps its track and the index is dropped.
            if (audioService.isPreparing()
                    || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else {
            if (!startPlaybackPending) {
                return;
            }
            boolean samePlaylist = playlist.isSameAs(audioService
                    .getPlaylist());
            if (audioService.isPreparing()
                    || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(0);
            }
        }
        startPlaybackPending = false;
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The current index is set even without a service, so the list highlights the chosen
            // row.
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        // The item comes from the adapter, so a position outside the adapter's data gives null and
        // no play intent is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play action goes to the service's class with the track index. titleView is
            // cleared so the next refresh looks the title view up again.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.belvebex.onlinemusicnike.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;

            // An unbound service is bound with the same intent. Once bound, onServiceConnected
            // refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Updates main user interface with latest playback control/position/state.
     */
    private void refreshPlaybackUi() {

        // The seek bar is looked up on every call. A layout without it skips the whole refresh,
        // including the title.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // A missing service, or a service playing another playlist, puts the controls in the idle
        // state: seek bar disabled at 0, play shown, times "0:00", title "no track", and blinking
        // stopped.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // The seek bar range is the duration, and its progress is the position, both as reported
        // by the service.
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The service title is only shown when no title is shown yet or the "no track" text is
            // showing. Text already set by a broadcast is not overwritten.
            if (titleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTrackTitle());
            }

            // A position or duration of -1 means unknown and is shown as "0:00". Other values are
            // formatted by TimeFormat.
            String currentTime = "0:00";
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                currentTime = TimeFormat.format(currentPosition);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(currentTime);

            String totalTime = "0:00";
            int duration = audioService.getDuration();
            if (duration != -1) {
                totalTime = TimeFormat.format(duration);
            }
            setTotalTime(totalTime);
            // While playing, seekUpdater is posted for one second later and then keeps
            // rescheduling itself.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is set on every refresh. A drag by the user seeks only when the service
        // plays this playlist, but the time label follows the thumb in any case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Updates the seek bar as the current track plays.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs about once a second. It stops rescheduling when the service stops playing or
            // onStop sets seekBar to null.
            if (audioService != null) {
                if (seekBar != null) {
                    String currentTimeString = "0:00";

                    // A position of -1 shows "0:00" and passes -1 to setProgress.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeString = TimeFormat
                                .format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                    }

                    setCurrentTime(currentTimeString);
                    // It is reposted only while playing, so a pause or stop ends the cycle after
                    // one more tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void resetSeekBar() {
        // Puts the seek bar back to 0 and the time label to "0:00".
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIcons() {
        // Both icons are taken from the stored modes, so they match the preferences whichever
        // playlist is showing.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL shows the shuffle drawable with the inactive tint, and SHUFFLE keeps the
        // drawable with the active tint. Any other mode gets the inactive look and returns early.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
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

    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        // The visible playlist gets the new mode and is shuffled when the mode is SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist gets the same mode. It is shuffled on its own only when it holds
        // different items from the visible list, or when there is no visible list.
        Playlist alternatePlaylist = audioService != null ? audioService
                .getPlaylist() : null;
        if (alternatePlaylist != null) {
            // active playlist in service may differ from the visible one, so save mode to both
            alternatePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !alternatePlaylist.hasSameItems(playlist)) {
                    alternatePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // The mode is stored by enum name in the named audio preferences file, which
        // getShuffleMode reads back.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                ed.putString(SHUFFLE_MODE, mode.name());
                ed.commit();
            }
        }

        // A toast is shown only for text that is given. The options menu passes null and the
        // toolbar indicator passes a message.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable, and ALL_TRACKS and OFF use the plain repeat
        // drawable. The tint in the final call is active for both repeat modes and inactive for
        // OFF.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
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

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // The mode is applied to the service and to the visible playlist, then shown on the icon
        // and stored by enum name in the audio preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void savePlaybackState() {
        // Stores the first fully visible row. When no row is fully visible, the -1 result is
        // stored as 0.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            // getPreferences opens this activity's own private file. The modes use the named file
            // from getAudioPreferences instead.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor ed = preferences.edit();
                if (ed != null) {
                    ed.putInt(SAVE_PLAYLIST_POSITION, firstVisibleItem);
                    if (playlist != null) {
                        // Playback state and current index are written only when a playlist
                        // exists. The list position is always written.
                        ed.putString(PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(SAVE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void startTimeBlink() {
        // Starts the blink while playback of this playlist is paused. The playback receiver and
        // onStop stop it.
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private void stopTimeBlink() {
        // The time view is made visible again so it is not left hidden halfway through a blink.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named file, so the shuffle and repeat modes are read and written in one place that is
        // separate from this activity's own preferences.
        return getSharedPreferences("com.belvebex.onlinemusicnike.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Cached by onCreate and updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Holds the track rows. The adapter is created by refreshPlaylistView.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate reads the app name resource.
     */
    int appNameRes = -1;

    // audio
    private int pendingPermissionType = -1;
    /**
     * -1 when nothing is pending. Otherwise these hold a sound request while a dialog, the
     * settings screen or a permission prompt is open.
     */
    private int pendingTrackIndex = -1;

    /**
     * Set on bind and cleared in onDestroy. Many checks treat null as "nothing is playing here".
     */
    private AudioService audioService;
    /**
     * -1 means no auto-play. 0 or more is the track to start once the service and the playlist are
     * both ready.
     */
    private int autoPlayTrackIndex = -1;
    private boolean startPlaybackPending;

    /**
     * serviceBound becomes true on connect. serviceBindRequested covers the time between
     * bindService and the callback, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Non-null only between onStart and onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The visible playlist. It may be replaced by the service's instance on bind, or by the
     * manager's playlist on load or expand.
     */
    private Playlist playlist;

    /**
     * Saved in the bundle. OK and cancel clear it.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the track info view. It is saved in onSaveInstanceState and reset to 0 for
     * each new display.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // track whose info is being fetched
    AudioItem pendingTrackItem;

    /**
     * The inflated track info layout, created by onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    TrackInfoTask trackInfoTask;

    // last stream page that could not be shown
    volatile String lastBadHtml;

    /**
     * Decides whether the refresh item, saving on stop and reloading on restart apply.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;

    /**
     * Replaced in onStart by the player type from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused so that repeated mode toggles replace the shown text instead of queuing toasts.
     */
    private Toast toast = null;

    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * refreshNeeded keeps the refresh item in the menu. refreshActive marks an animation waiting
     * for that item, and refreshMenuItem is the item itself or null.
     */
    private boolean refreshNeeded;
    private boolean refreshActive;
    private MenuItem refreshMenuItem;

    /**
     * Last text given to setTrackTitle. It is saved in the bundle.
     */
    private String statusText;

    // preferences
    private boolean ringtoneEnabled = true;
    /**
     * These flags are fixed at true here and decide which context menu and share entries appear.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    private int toolbarColor;

    private boolean timeBlinkOn = false;

    /**
     * Created at construction on the main thread. Track info callbacks post to it.
     */
    private final Handler handler = new Handler();

    /**
     * Set by the cache connection. cacheSyncTask is the sync running in the background, if any,
     * and onStop cancels it.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheManager cacheManager;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Shared by every instance of this screen because it is static. isParentReachable asks it
     * about the parent screen.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    private int displayRotation = -1;
    private static boolean sFirstRun = true;

    /**
     * 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms. The product is computed in int and fits well below
     * the int limit.
     */
    private static final long ONE_DAY = 1 * 24 * 60 * 60 * 1000;

    @Override
    protected void setContentView() {
        // Gives the base class this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * @return Title of current activity as known by Analytics tracker.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445966_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * @return Whether the app may modify system settings; always true before Android 6.0.
     */
    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install, so true is returned without a check.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The single toast is created on first use with empty text and then updated for each
            // message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(final String text,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // One listener serves both buttons, and callers tell them apart by the `which` argument. A
        // cancel by back or outside tap goes to cancelListener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private boolean hasPhoneHardware() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as phone hardware. Only PHONE_TYPE_NONE counts as a
        // device without a phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void applyToolbarTheme(int toolbarColor) {

        // -1 takes the primary color of the toolbar theme. When the theme attribute resolves to 0,
        // activeColor keeps its last value.
        if (toolbarColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveThemeResource(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils
                        .getTheme(this, toolbarThemeAttr));
            }
        } else {
            activeColor = toolbarColor;
        }

        // The inactive color starts equal to the active one and is replaced by the theme's
        // secondary color whenever the toolbar theme resolves.
        inactiveColor = activeColor;
        int toolbarThemeAttr = ThemeUtils.resolveThemeResource(this,
                R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getTheme(this, toolbarThemeAttr),
                    activeColor);
        }

        // Transport controls and time labels get the active color. Shuffle and repeat get the
        // inactive color until updateModeIcons applies the stored modes.
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_total);
        if (timeTextView != null) {
            timeTextView.setTextColor(activeColor);
        }

    }

    private String getSoundTypeName(int ringtoneType) {
        int id;
        // Maps the three RingtoneManager types to their display names. Any other type throws
        // IllegalArgumentException; the callers here only pass these three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Starts the service that sets the track as ringtone, notification or alarm sound.
     *
     * @param trackIndex
     * @param ringtoneType
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {

        // The checks run in this order: external storage mounted, playlist present, index valid,
        // track not live, and phone hardware for ringtones. Each failure shows a toast and
        // returns.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem trackItem = null;

        // An invalid index is reported the same way as a null item.
        if (playlist.isValidIndex(trackIndex)) {
            trackItem = playlist.getItem(trackIndex);
        }
        if (trackItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // live streams can't be saved as sound
        if (trackItem.source.isLive()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Notification and alarm sounds do not need phone hardware; only ringtones do.
        if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The service gets the track, the playlist folder and the sound type. Its result comes
        // back as a RINGTONE_SET or ERROR broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.belvebex.onlinemusicnike.SetRingtoneService.AUDIO_ITEM", trackItem);
        intent.putExtra("com.belvebex.onlinemusicnike.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.belvebex.onlinemusicnike.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    // constants
    /**
     * Dialogs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Key in this activity's private preferences for the first visible row.
     */
    private static final String SAVE_PLAYLIST_POSITION = "listIndex";

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String PENDING_TRACK_ITEM = "GettingTrackInfo";

    private static final String STATUS_TEXT = "StatusText";

    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Keys in this activity's private preferences used by savePlaybackState.
     */
    private static final String SAVE_CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    /**
     * Keys in the named audio preferences holding enum names of the repeat and shuffle modes.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Differs from the permission request codes 1 to 3, so onActivityResult and
     * onRequestPermissionsResult cannot mix them up.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belvebex.onlinemusicnike.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belvebex.onlinemusicnike.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another playlist are ignored, so this screen only follows playback
            // of its own playlist.
            String action = intent.getAction();
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!playingCurrentPlaylist) {
                return;
            }

            if ("com.belvebex.onlinemusicnike.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belvebex.onlinemusicnike.extra.STATE");
                intent.getIntExtra("com.belvebex.onlinemusicnike.extra.PLAYER_TYPE", 0);
                // The state extra is parsed by enum name, and each state sets the buttons, the
                // blink and the seek bar.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button with the seek bar and time reset, before
                    // playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the seek bar and shows play. A title other than "no track" is
                    // blanked.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the seekUpdater cycle.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the current row shows its state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belvebex.onlinemusicnike.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and label only once the seek bar has been
                // looked up.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.belvebex.onlinemusicnike.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.belvebex.onlinemusicnike.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.belvebex.onlinemusicnike.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows "no track". While the service is stopped, a
                // non-empty text is replaced by "" when a real title was showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.belvebex.onlinemusicnike.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A missing message leaves the title as it
                // is.
                String errorMessage = intent
                        .getStringExtra("com.belvebex.onlinemusicnike.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED adopt the manager's playlist. NOT_LOADED starts an expand, SAVED
            // does nothing, and ERROR only stops the animation for expand errors.
            String action = intent.getAction();
            boolean samePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist expandedPlaylist;
            if ("com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // The comparison uses the old visible playlist, before it is replaced below. No
                // service gives false, and a service without a playlist gives true.
                samePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }

                // read shuffle and repeat mode from local preference
                repeatMode = getRepeatMode();
                // Modes come from preferences rather than from the loaded file, so the user's
                // latest choice wins over the stored playlist.
                shuffleMode = getShuffleMode();

                // Taken from the same static handoff that savePlaylist and expandPlaylist write. A
                // null playlist leaves the screen unchanged.
                expandedPlaylist = Audio445966_PlaylistManager
                        .getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters: the service is synced before the view refresh, so the
                    // adapter sees the service's current index.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    startCacheSync();

                    // The loaded playlist is saved again with the current modes.
                    savePlaylist();

                    // When this is true, audioService is non-null, because a null service made
                    // samePlaylist false above.
                    if (samePlaylist) {
                        // update existing in-memory playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Runs the same refresh and blink check as onServiceConnected, since a load
                    // may finish after the service connected.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // expand new playlist
                expandPlaylist();
            } else if ("com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded branch, without saving again, because the expand
                // request already asked the manager to save.
                samePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }

                // read shuffle and repeat mode from local preference
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                expandedPlaylist = Audio445966_PlaylistManager
                        .getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    startCacheSync();

                    if (samePlaylist) {
                        // update existing in-memory playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when the manager gave no playlist.
                stopRefreshAnimation();
            } else if ("com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.belvebex.onlinemusicnike.Audio445966.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra is parsed by enum name. Only ERROR_EXPANDING stops the
                // animation, while load and save errors change nothing.
                String statusExtra = intent
                        .getStringExtra("com.belvebex.onlinemusicnike.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // stop animation if it was being run
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Syncs the cache state of the playlist's tracks with the cache service and player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute. The background thread reads the activity's playlist, service and
         * cache fields through it.
         */
        Audio445966 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            // Reports whether any cache record changed, so onPostExecute redraws the list only
            // when needed.
            boolean changed = false;

            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                // When caching is disabled, every file counts as missing. Then every saved record
                // is marked unsaved, and every downloaded one goes back to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean preloadEnabled = CacheSettings.isQueueEnabled();
                // With a player, records are also matched to playback. Without one, only the saved
                // and downloaded records are checked against the files.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist
                            .isSameAs(activity.audioService
                                    .getPlaylist());
                    // On another playlist the current item is the empty item, so no row counts as
                    // the current track.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem
                            .empty();

                    int size = activity.playlist.size();

                    // Cancellation is checked on each item, so onStop ends the loop early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.url;
                        boolean isCurrentTrack = item
                                .isSameTrack(currentItem);

                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService
                                    .getCacheItem(uri);
                            // A saved record whose file is gone is marked unsaved. A downloaded
                            // record becomes saved when its file exists, and returns to NONE when
                            // it does not.
                            if (cacheItem.saved) {
                                boolean fileExists = cacheEnabled
                                        && activity.isCachedFilePresent(cacheItem.fileName);

                                if (!fileExists) {
                                    // file was removed from cache, so update status
                                    activity.audioCacheService.setSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheEnabled
                                        && activity.isCachedFilePresent(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setSaved(uri, true);
                                } else {
                                    // file was removed from cache, so update status
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // When preloading is on, queued tracks that are downloadable and not
                            // live are sent to download.
                            if (preloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()
                                        && !item.source.isLive()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                                activity.audioCacheService.setState(uri,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track is marked STREAMING or PLAYING while playing, and
                        // PAUSED while paused. This also applies to a uri the cache did not know
                        // before.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            // item matches current track
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // no player, only sync saved and downloaded states with the cache
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.url;
                        // Uris without a record are skipped, and so are saved records whose file
                        // still exists.
                        if (!activity.audioCacheService.containsItem(uri)) {
                            // this uri is not cached, so nothing to do
                            continue;
                        }

                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.saved) {
                            boolean fileExists = cacheEnabled
                                    && activity.isCachedFilePresent(cacheItem.fileName);

                            if (fileExists) {
                                continue;
                            }
                            // file was removed from cache, so update status
                            activity.audioCacheService.setSaved(uri, false);
                        } else {
                            // Unsaved records in any state other than DOWNLOADED are skipped, so
                            // only those two cases reach the change below.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            boolean fileExists = cacheEnabled
                                    && activity.isCachedFilePresent(cacheItem.fileName);
                            if (fileExists) {
                                activity.audioCacheService.setSaved(uri, true);
                            } else {
                                // file was removed from cache, so update status
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        // Reached only after setSaved or setState ran for this item.
                        changed = true;
                    }
                }
            }

            // Boxed so it can pass through the untyped AsyncTask result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The list is redrawn only for a run that was not cancelled and changed something, and
            // only while the list view exists.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id to the transport and mode controls wired in onCreate.
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play gives the visible playlist to the service and plays its current index, or index 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.belvebex.onlinemusicnike.extra.TRACK_INDEX", index);
                intent.putExtra("com.belvebex.onlinemusicnike.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go through it. Otherwise
            // only the visible playlist's current index moves and the rows redraw, without
            // starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored enum name, with OFF as the default. The fallback chain through the
        // playlist and then the service only runs when no preferences object is returned.
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String value = preferences.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same as getRepeatMode, with SEQUENTIAL as the default stored value.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String value = preferences.getString(SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }
}
