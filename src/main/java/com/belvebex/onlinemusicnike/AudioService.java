/*
 * Plays one playlist at a time with a fresh MediaPlayer per track, preparing it asynchronously and
 * running in the foreground while preparing or playing. Start intents carry the commands. A PLAY
 * for a playlist the service does not hold asks that playlist's manager to load it through a
 * PendingIntent. The manager later hands the loaded playlist over through the static
 * onPlaylistLoaded or onPlaylistExpanded, which post to the main thread. Each track resolves to a
 * bundled asset, a downloaded copy found in the pooled "audio_cache.dat" map, or its URL. Every
 * state change is mirrored into the playlist and broadcast locally.
 */
package com.belvebex.onlinemusicnike;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind it (action START) and
 * drive it with PLAY, PAUSE, STOP, PREV and NEXT start intents; it reports back through local
 * broadcasts (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR).
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Stopped is also the state before the
     * first track and after a failure.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.belvebex.onlinemusicnike.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the managers' static hand-over; touched on the main thread only. */
    private static AudioService instance;

    /** The index that the next playlist handed over starts from, and a PLAY without index when nothing is loaded. */
    public int startIndex;

    /**
     * Set by awaitPlaylist and cleared when the awaited playlist is played, so one wait starts
     * playback at most once.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set by setDataSource: false for assets and cached copies, true when the player reads
     * item.url.
     */
    private boolean streaming;
    /**
     * Echoed in every STATE_CHANGED broadcast. A PLAY without the extra keeps the previous value.
     */
    private int playerType;

    // A PLAY for a playlist the service does not hold waits for its manager to hand it over.
    private String awaitedPlaylistId;
    private String awaitedTitle;
    /**
     * Registered only while a wait is open. Every way the wait can end unregisters it.
     */
    private BroadcastReceiver managerReceiver;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /** Called by a playlist manager (on its worker thread) with a playlist it has loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by a playlist manager (on its worker thread) with the playlist it has just expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Managers call from worker threads. Posting to the main looper keeps instance and the
     * service's fields on one thread. A hand-over that arrives while no service is running is
     * dropped.
     */
    private static void handOver(final Playlist handed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.onPlaylistHandedOver(handed);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static hand-over needs the running service, so it is published here and cleared in
        // onDestroy.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0. Low importance lets the playback
        // notification appear without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        unregisterManagerReceiver();
        // Cleared only if no newer service has replaced this one in the meantime.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<AudioService>(this); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Example: the service holds "a" and PLAY names "b", so it waits for "b". A PLAY
            // without an id, or for "a", goes to play at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(playlistId, index, intent);
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREV.equals(action)) {
            // PREV and NEXT switch tracks only when the playlist reports that it moved. Otherwise
            // the current track is left alone.
            if (playlist != null && playlist.previous()) {
                playIndex(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playIndex(playlist.getCurrentIndex());
            }
        }
        // If the system kills the service it is not restarted with a null intent; playback simply
        // ends.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() { return playlist; }

    /** Only points the service at the playlist; the track playing (if any) goes on. */
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    /** Whether the awaited playlist, when its manager hands it over, starts playing by itself. */
    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    public AudioItem getCurrentItem() { return currentItem; }

    public String getTrackTitle() {
        return (currentItem != null && currentItem.title != null ? currentItem.title : "");
    }

    public PlaybackState getPlaybackState() { return state; }

    /** Milliseconds, -1 when unknown. */
    public int getDuration() {
        // Live streams and tracks not yet prepared have no duration. A non-positive value from the
        // player is also reported as -1.
        if (!hasTrack() || isLive(currentItem)) {
            return -1;
        }
        int duration = player.getDuration();
        return (duration > 0 ? duration : -1);
    }

    /** Milliseconds, -1 when unknown. */
    public int getPosition() { return (hasTrack() ? player.getCurrentPosition() : -1); }

    public void seekTo(int millis) {
        if (hasTrack() && !isLive(currentItem)) {
            // Screens learn of the jump through POSITION_CHANGED, carrying the requested
            // milliseconds.
            player.seekTo(millis);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public boolean isPlaying() { return state == PlaybackState.Playing; }

    public boolean isPaused() { return state == PlaybackState.Paused; }

    public boolean isPreparing() { return state == PlaybackState.Preparing; }

    /** True while the track comes over the network: a live stream, or a remote file not in the cache. */
    public boolean isStreaming() { return streaming && (state != PlaybackState.Stopped); }

    /** True once the current track is prepared: playing or paused. */
    public boolean hasTrack() {
        // Guards every call into player: a player still preparing or already released is never
        // queried.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getPrevAction() { return ACTION_PREV; }

    public String getNextAction() { return ACTION_NEXT; }

    /**
     * PLAY: -1 (no index) resumes a paused track or starts at startIndex; the index of the track
     * loaded resumes it when paused and leaves it alone while it plays; any other index starts it.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: paused, PLAY -1 resumes. Stopped, PLAY -1 starts at startIndex. While preparing
        // or playing, PLAY -1 does nothing.
        if (index == -1) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            else if (state == PlaybackState.Stopped) {
                playIndex(startIndex);
            }
            return;
        }
        // Example: track 3 playing and PLAY 3 changes nothing. Track 3 paused and PLAY 3 resumes
        // it. PLAY 5 restarts at track 5.
        if (state != PlaybackState.Stopped && playlist.isValidIndex(index)
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playIndex(index);
    }

    /** Starts the playlist's track at index from its beginning. */
    private void playIndex(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player goes first, and its field is nulled, so its late callbacks fail the mp ==
        // player checks below.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Only the current player may start. A player replaced while it was preparing is
                // ignored.
                if (mp == player) {
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == player) {
                    onTrackCompleted();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    fail();
                }
                // Returning true marks the error handled, so MediaPlayer does not follow it with
                // onCompletion.
                return true;
            }
        });
        // Sent before the data source is set, so screens show the new track even when it then
        // fails with ERROR.
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle());
        broadcastManager.sendBroadcast(text);
        try {
            setDataSource(player, currentItem);
        }
        catch (IOException | RuntimeException e) {
            // An unreadable asset or bad URL ends here: the player is released, the state becomes
            // Stopped and an ERROR broadcast follows.
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        // Returns at once. onPrepared or onError later moves the state on from Preparing.
        player.prepareAsync();
    }

    /** A local asset from the playlist's folder, a downloaded copy, or the URL itself. */
    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            // Asset tracks are stored as paths relative to the playlist's folder in the app's
            // assets.
            AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.url);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            finally {
                // Closing right after setDataSource is fine because the player has taken the
                // descriptor by then.
                afd.close();
            }
            return;
        }
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        // A cached copy is used only for downloadable tracks marked downloaded whose file still
        // exists. Live and undownloaded tracks stream.
        if (map != null && item.isDownloadable() && map.isDownloaded(item.url)) {
            String path = map.getFilePath(item.url);
            if (path != null && new File(path).exists()) {
                mp.setDataSource(path);
                return;
            }
        }
        streaming = true;
        mp.setDataSource(item.url);
    }

    /** ONE_TRACK replays; otherwise the playlist's next track follows (in its shuffled order when shuffled), ALL_TRACKS wraps at the end and OFF stops. */
    private void onTrackCompleted() {
        if (playlist == null) {
            stop();
            return;
        }
        // The playlist may have been replaced while the track played, so the track is looked up by
        // url first, with the current index as the fallback.
        int index = playlist.indexOf(currentItem);
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            playIndex(index);
            return;
        }
        // The index is set first so advance moves on from the track that just ended.
        playlist.setCurrentIndex(index);
        // The playlist moves on the same way whatever the reason.
        if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playIndex(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    private void pause() {
        // Only a playing track pauses; during Preparing a PAUSE is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Callers reach this only in the Paused state, where player is prepared and not null.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // The service ends only once no screen is still bound to it.
        stopSelf();
    }

    private void fail() {
        String title = getTrackTitle();
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast("ERROR");
        // Example: a title "Intro" gives the unable_to_play message with "Intro"; an untitled
        // track gets the generic unable_to_play_the_track text.
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", title.length() > 0
                ? getString(R.string.unable_to_play, title) : getString(R.string.unable_to_play_the_track));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            // The field is nulled before release, so callbacks that the release triggers fail the
            // mp == player checks.
            MediaPlayer old = player;
            player = null;
            old.release();
        }
    }

    /** Records the state in the playlist, updates the notification and tells the screens. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Foreground only while preparing or playing, with the track title shown. Paused and
        // Stopped drop the notification and let the system stop the service.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getTrackTitle())
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
        }
        else {
            stopForeground(true);
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        // All broadcasts share the prefix's "broadcast." namespace and CATEGORY_DEFAULT, so
        // receiver filters must list that category.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private static boolean isLive(AudioItem item) {
        return item != null && item.source != null && item.source.isLive();
    }

    /**
     * Asks the playlist's manager (through the PLAYLIST_LOAD_INTENT) for a playlist the service
     * does not hold; onPlaylistHandedOver plays the track once it arrives.
     */
    private void awaitPlaylist(String playlistId, int index, Intent intent) {
        // Example: PLAY for "b" at index 4 titled "Intro" stores all three, and the hand-over then
        // plays them.
        awaitedPlaylistId = playlistId;
        awaitedTitle = intent.getStringExtra(EXTRA_TITLE);
        startIndex = index;
        autoPlay = true;
        // A new wait replaces any earlier one, so at most one manager receiver is registered.
        unregisterManagerReceiver();
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            // A manager that cannot load the playlist ends the wait.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    awaitedPlaylistId = null;
                    unregisterManagerReceiver();
                }
            };
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        // The manager is asked to load the playlist. A cancelled PendingIntent ends the wait at
        // once, and no hand-over will be accepted.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                awaitedPlaylistId = null;
                unregisterManagerReceiver();
            }
        }
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /** Takes the awaited playlist and, with autoPlay, plays the awaited track (found by title if it moved). */
    private void onPlaylistHandedOver(Playlist handed) {
        // Hand-overs for other playlists, or arriving after the wait ended, change nothing.
        if (handed == null || awaitedPlaylistId == null || !awaitedPlaylistId.equals(handed.id)) {
            return;
        }
        awaitedPlaylistId = null;
        unregisterManagerReceiver();
        setPlaylist(handed);
        int index = startIndex;
        // Example: startIndex 4 holds "Outro" but "Intro" was awaited, so the first "Intro" found,
        // say at 2, is played. With no match, index 4 stays, and playIndex ignores it if it is out
        // of range.
        if (awaitedTitle != null) {
            AudioItem item = (handed.isValidIndex(index) ? handed.getItem(index) : null);
            if (item == null || !awaitedTitle.equals(item.title)) {
                for (int i = 0; i < handed.size(); i++) {
                    if (awaitedTitle.equals(handed.getItem(i).title)) {
                        index = i;
                        break;
                    }
                }
            }
        }
        if (autoPlay) {
            autoPlay = false;
            playIndex(index);
        }
    }
}
