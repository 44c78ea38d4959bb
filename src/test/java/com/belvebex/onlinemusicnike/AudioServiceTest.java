/*
 * Exercises AudioService by calling onStartCommand with its action intents and idling the main
 * looper, while ShadowMediaPlayer gives each URL a 1000 ms track that prepares at once. Every
 * STATE_CHANGED broadcast becomes a State:Title string, holding the title the service reports at
 * that moment, so sequences such as Preparing then Playing can be compared as a list. The static
 * cache map under audio_cache.dat decides whether a track plays from a file or streams, and it is
 * cleared after each test.
 */
package com.belvebex.onlinemusicnike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playback rules the screens rely on: PLAY, pause/resume, stop, next/prev, repeat modes, cache, hand-over. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String X = "com.belvebex.onlinemusicnike.";
    /**
     * Never fetched: addMediaInfo in setUp lets the shadow player prepare these.
     */
    private static final String[] URLS = {
        "http://localhost:8765/files/a.wav", "http://localhost:8765/files/b.wav", "http://localhost:8765/files/c.wav" };
    private static final String[] TITLES = { "Track A", "Track B", "Track C" };
    /**
     * Length of every track in ms; complete() idles just past it.
     */
    private static final int DURATION = 1000;

    private Application context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /** STATE_CHANGED states, each with the title the service gave while in it. */
    private final List<String> states = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
            if ((X + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                // The title is read at delivery, so it reflects the track the service holds at
                // that moment.
                states.add(intent.getStringExtra(X + "extra.STATE") + ":" + service.getTrackTitle());
            }
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        for (String url : URLS) {
            // A preparation delay of 0, so a track prepares within one looper idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        playlist = buildPlaylist("AudioTest/playlist_test");
        IntentFilter filter = new IntentFilter(X + "broadcast.STATE_CHANGED");
        for (String name : new String[] { "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(X + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private Playlist buildPlaylist(String storageKey) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.storageKey = storageKey;
        // Three audio entries with empty third fields, matched to URLS and TITLES by index.
        return expander.expand(URLS, TITLES, new String[] { "", "", "" }, new String[] { "audio", "audio", "audio" }).build();
    }

    private Intent intent(String action) {
        return new Intent(action, null, context, AudioService.class);
    }

    private void send(Intent intent) {
        // Called directly rather than through startService, and the idle then runs what the
        // service posted.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private void play(int index) {
        send(intent(service.getPlayAction()).putExtra(X + "extra.TRACK_INDEX", index).putExtra(X + "extra.PLAYER_TYPE", 0));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing track run to its end. */
    private void complete() {
        // Moving the clock 100 ms past the 1000 ms duration lets the shadow player fire
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
    }

    private String lastState() {
        // Throws an index error when no state was broadcast.
        return states.get(states.size() - 1);
    }

    @Test
    public void playOfAnIndexBroadcastsPreparingThenPlayingWithItsTitle() {
        play(1);
        assertEquals("[Preparing:Track B, Playing:Track B]", states.toString());
        assertTrue(service.isPlaying());
        assertTrue(service.hasTrack());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(DURATION, service.getDuration());
        // A plain URL with no cached file counts as streaming.
        assertTrue(service.isStreaming());
        // Playing put the service in the foreground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        boolean textSent = false;
        for (Intent b : broadcasts) {
            if ((X + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(b.getAction())) {
                assertEquals("Track B", b.getStringExtra(X + "extra.NOW_PLAYING_TEXT"));
                textSent = true;
            }
        }
        assertTrue(textSent);
    }

    @Test
    public void nextAndPrevMoveThroughThePlaylist() {
        play(0);
        send(intent(service.getNextAction()));
        assertEquals("Playing:Track B", lastState());
        assertEquals(1, playlist.getCurrentIndex());
        send(intent(service.getPrevAction()));
        assertEquals("Playing:Track A", lastState());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void completionWithRepeatOffPlaysTheNextTrackAndStopsAtTheEnd() {
        // Set on the playlist field directly, unlike the setRepeatMode calls in the other repeat
        // tests.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        play(1);
        complete();
        assertEquals("Playing:Track C", lastState());
        // C is the last track, so with repeat off its end stops playback instead of wrapping.
        complete();
        assertTrue(lastState().startsWith("Stopped"));
        assertFalse(service.hasTrack());
        // A position of -1 marks that there is no track.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completionWithRepeatOneTrackReplaysIt() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        complete();
        // The replay goes through Preparing again on the same index.
        assertEquals("[Preparing:Track B, Playing:Track B, Preparing:Track B, Playing:Track B]", states.toString());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void completionWithRepeatAllTracksWrapsToTheFirst() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // Index 2 is the last, so its completion wraps to 0.
        complete();
        assertEquals("Playing:Track A", lastState());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void pauseAndResume() {
        play(0);
        send(intent(service.getPauseAction()));
        assertEquals("Paused:Track A", lastState());
        assertTrue(service.isPaused());
        assertTrue(service.hasTrack());
        // Pausing leaves the foreground but keeps the track.
        assertTrue(shadowOf(service).isForegroundStopped());
        // PLAY of the same index resumes, without preparing again
        play(0);
        assertEquals("[Preparing:Track A, Playing:Track A, Paused:Track A, Playing:Track A]", states.toString());
        send(intent(service.getPauseAction()));
        // PLAY without an index resumes too
        send(intent(service.getPlayAction()));
        assertEquals("Playing:Track A", lastState());
        // Preparing, Playing, Paused, Playing, Paused, Playing: a resume never prepares a second
        // time.
        assertEquals(6, states.size());
    }

    @Test
    public void stopReleasesTheTrack() {
        play(0);
        send(intent(service.getStopAction()));
        assertEquals("Stopped:Track A", lastState());
        assertFalse(service.hasTrack());
        assertFalse(service.isPlaying());
        // Duration and position both read -1 once no track is held.
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getPosition());
        // STOP also stops the service itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aCachedFileIsPreferredToTheUrl() throws IOException {
        final File file = File.createTempFile("cached", ".wav");
        file.deleteOnExit();
        // Streaming the URL would fail, so only the cached file can play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[0]), new IOException("offline"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // The service reads this map by file name; isDownloaded accepts only the first URL, and
        // every path points to the temp file.
        AudioCacheService.putCacheMap("audio_cache.dat", new AudioCacheMap(null) {
            @Override
            public boolean isDownloaded(String key) { return URLS[0].equals(key); }

            @Override
            public String getFilePath(String key) { return file.getPath(); }
        });
        play(0);
        assertEquals("Playing:Track A", lastState());
        // Playing from the file is not streaming, and no ERROR broadcast came from the failing
        // URL.
        assertFalse(service.isStreaming());
        for (Intent b : broadcasts) {
            assertFalse((X + "broadcast.ERROR").equals(b.getAction()));
        }
    }

    @Test
    public void playOfAnUnheldPlaylistLoadsItAndPlaysItWhenHandedOver() {
        Playlist other = buildPlaylist("AudioOther/playlist_other");
        // Wrapped below in a PendingIntent that the service fires when it does not hold the
        // PLAYLIST_ID playlist.
        Intent load = new Intent("test.LOAD", null, context, AudioService.class);
        Intent intent = intent(X + "audio.action.PLAY")
                .putExtra(X + "extra.TRACK_INDEX", 2)
                .putExtra(X + "extra.PLAYER_TYPE", 0)
                .putExtra(X + "extra.PLAYLIST_ID", other.id)
                .putExtra(X + "extra.TITLE", "Track C")
                .putExtra(X + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 7, load, PendingIntent.FLAG_IMMUTABLE));
        send(intent);
        // Firing it records test.LOAD as a started service, and nothing plays until the playlist
        // arrives.
        assertEquals("test.LOAD", shadowOf(context).getNextStartedService().getAction());
        assertTrue(states.isEmpty());

        // The static hand-over delivers the loaded playlist, and the pending index 2 plays from
        // it.
        AudioService.onPlaylistLoaded(other);
        idle();
        assertEquals("[Preparing:Track C, Playing:Track C]", states.toString());
        assertEquals(other, service.getPlaylist());
        assertEquals(2, other.getCurrentIndex());
    }
}
