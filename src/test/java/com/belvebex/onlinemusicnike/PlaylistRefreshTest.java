/*
 * Tests playlist refresh in three nested classes run under Enclosed: Screens launches each screen
 * and checks Refresh only where a feed exists, FeedScreen checks how the feed screen's start
 * treats the saved playlist's age, and Managers sends each PlaylistManager IntentService its LOAD,
 * EXPAND, SAVE and CANCEL intents directly. The shared static helpers do the plumbing: Recorder
 * registers for one manager's broadcasts and turns them into names for list asserts,
 * writePlaylistFile builds a one-track playlist through Playlist.PlaylistExpander and
 * PlaylistLoader and backdates its file, and status reads the manager's STATUS preference. Every
 * class makes a new DeviceHost and Recorder before each test and unregisters the Recorder
 * afterwards, closing any screen or destroying the manager, so receivers do not leak between runs.
 */
package com.belvebex.onlinemusicnike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvebex.onlinemusicnike.standin.DeviceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Playlist refresh (the screens' Refresh item, podcast expansion, the saved playlist file and its
 * max age) and the six playlist managers' LOAD, EXPAND, SAVE and CANCEL.
 */
@RunWith(Enclosed.class)
public class PlaylistRefreshTest {

    private static final String APP = "com.belvebex.onlinemusicnike.";
    /**
     * Prefix both for the extras the tests put into manager intents and for those they read from
     * broadcasts.
     */
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;
    /**
     * Time limit in milliseconds for both runUntil and latch waits.
     */
    private static final long WAIT = 10000;
    /**
     * The titles the feed screen's arrays give, in row order; both the feed screen and the 445962
     * manager expand to them.
     */
    private static final List<String> FEED_ROWS = Arrays.asList("Episode 1", "Episode 2", "Intro tone");

    /** Records one manager's local broadcasts, as "NAME" or "NAME:STATUS". */
    static class Recorder extends BroadcastReceiver {
        /**
         * Broadcasts in arrival order, until clear() empties them.
         */
        final List<Intent> intents = new ArrayList<>();
        private final String prefix;

        Recorder(Context context, String code) {
            // For "Audio445959" this gives APP + "Audio445959.PlaylistManager.broadcast.", and
            // names() strips it again.
            prefix = APP + code + ".PlaylistManager.broadcast.";
            IntentFilter filter = new IntentFilter();
            // One filter for all five actions, so one list shows their order.
            for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
                filter.addAction(prefix + name);
            }
            // The default category lets broadcasts that carry it match the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registration happens in the constructor, so a Recorder listens as soon as it exists
            // and each test must unregister it in tearDown.
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        List<String> names() {
            List<String> names = new ArrayList<>();
            for (Intent intent : intents) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // A PLAYLIST_NOT_LOADED broadcast with STATUS "STALE" becomes
                // "PLAYLIST_NOT_LOADED:STALE"; one without STATUS keeps the bare name.
                names.add(intent.getAction().substring(prefix.length()) + (status != null ? ":" + status : ""));
            }
            return names;
        }

        Intent last() {
            // Throws IndexOutOfBoundsException when nothing has been recorded.
            return intents.get(intents.size() - 1);
        }

        void clear() {
            intents.clear();
        }

        /** Lets the host run until count broadcasts in all have come, and a moment more. */
        void await(DeviceHost host, int count) {
            // count is the total since the last clear, not new broadcasts, so callers that do not
            // clear pass running counts such as 1, 2, 3.
            assertTrue(names().toString(), host.runUntil(() -> intents.size() >= count, WAIT));
            // The extra 50 ms lets work that follows the last broadcast reach the views and lets a
            // stray extra broadcast show up in names().
            host.run(50);
        }
    }

    static void await(CountDownLatch latch) {
        try {
            // A timeout makes the assert fail instead of the test hanging.
            assertTrue(latch.await(WAIT, TimeUnit.MILLISECONDS));
        }
        catch (InterruptedException e) {
            // Rethrown unchecked so that lambdas and helpers need not declare it.
            throw new AssertionError(e);
        }
    }

    static String status(Context context, String code) {
        // Preferences named after the manager, read under the key STATUS; null when the manager
        // never wrote one.
        return context.getSharedPreferences(APP + code + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /** Writes a one-track playlist file as the managers do, last modified ageMillis ago. */
    static void writePlaylistFile(Context context, String code, String filename, String title, long ageMillis) throws IOException {
        // The id is built as Managers.playlistId is: substring(5) drops the leading "Audio", so
        // "Audio445959" ends the id with "445959".
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(code + "/playlist_871046_707472_" + code.substring(5), null);
        // One url, one title, an empty description and the type "audio", as parallel arrays of one
        // entry each.
        Playlist playlist = expander.expand(new String[] { "http://localhost:8765/files/tone_a.wav" }, new String[] { title },
                new String[] { "" }, new String[] { "audio" }).build();
        new Playlist.PlaylistLoader(playlist).save(context, filename);
        // setLastModified returns false on failure, hence the assert; an ageMillis of 0 dates the
        // file now.
        assertTrue(context.getFileStreamPath(filename).setLastModified(System.currentTimeMillis() - ageMillis));
    }

    static String fileText(Context context, String filename) throws IOException {
        // Read as UTF-8 so that tests can search it for titles.
        return new String(Files.readAllBytes(context.getFileStreamPath(filename).toPath()), StandardCharsets.UTF_8);
    }

    /** The titles the rows show. */
    static List<String> rowTitles(RecyclerView rows) {
        List<String> titles = new ArrayList<>();
        // Only laid-out children are counted, in layout order.
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(String.valueOf(((TextView) rows.getChildAt(i).findViewById(R.id.title_text)).getText()));
        }
        return titles;
    }

    /** Starts the screen from its launcher intent, with a saved state when state is not null. */
    static ActivityController<? extends Activity> launch(Class<? extends Activity> screen, Bundle state) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, screen.getName()));
        // setup(state) hands the bundle to the screen as its saved instance state.
        return state == null ? controller.setup() : controller.setup(state);
    }

    /** Closes the screen, so that its receivers stop listening. */
    static void close(ActivityController<? extends Activity> controller) {
        if (controller != null) {
            // The controller may be null when a test failed before launching.
            controller.pause().stop().destroy();
        }
    }

    /** Each screen from its launcher: Refresh where its arrays list a feed, and what it does. */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Screens {

        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            // The third value is true only for Audio445959, the one screen whose arrays list a
            // feed.
            return Arrays.asList(new Object[][] {
                { "Audio445951", Audio445951.class, false },
                { "Audio445959", Audio445959.class, true },
                { "Audio445964", Audio445964.class, false },
                { "Audio445966", Audio445966.class, false },
                { "Audio446005", Audio446005.class, false },
            });
        }

        private final String code;
        private final Class<? extends Activity> screenClass;
        private final boolean hasFeed;
        private final Application app = RuntimeEnvironment.getApplication();
        private DeviceHost host;
        private Recorder recorder;
        private ActivityController<? extends Activity> controller;

        public Screens(String code, Class<? extends Activity> screenClass, boolean hasFeed) {
            this.code = code;
            this.screenClass = screenClass;
            this.hasFeed = hasFeed;
        }

        @Before
        public void setUp() {
            host = new DeviceHost();
            recorder = new Recorder(app, code);
        }

        @After
        public void tearDown() {
            close(controller);
            LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        }

        @Test
        public void refreshIsOfferedForAFeedAndFetchesItAgain() throws IOException {
            // The same file name the managers use, code + "_playlist.json".
            String filename = code + "_playlist.json";
            if (hasFeed) {
                // Written one minute old, well under the day of max age.
                writePlaylistFile(app, code, filename, "Saved episode", 60000);
            }
            controller = launch(screenClass, null);
            Activity screen = controller.get();
            RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
            assertTrue(host.runUntil(() -> rows.getChildCount() > 0, WAIT));
            // The options menu the shadow kept when the screen created it.
            Menu menu = shadowOf(screen).getOptionsMenu();
            assertNotNull(menu);
            MenuItem refresh = menu.findItem(R.id.refresh);
            if (!hasFeed) {
                assertNull("no feed, no Refresh", refresh);
                // A null status shows that no manager ran for a screen without a feed.
                assertNull(status(app, code));
                return;
            }
            // A saved file younger than a day is loaded, not fetched again.
            recorder.await(host, 2);
            assertEquals(Arrays.asList("Saved episode"), rowTitles(rows));
            assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), recorder.names());
            assertNotNull(refresh);
            // No action view while idle; a ProgressBar is set only while a refresh runs.
            assertNull(refresh.getActionView());

            recorder.clear();
            assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
            assertTrue("spinning", refresh.getActionView() instanceof ProgressBar);
            // The recorder was cleared, so 2 again means the two broadcasts of the refresh.
            recorder.await(host, 2);
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), recorder.names());
            assertNull("stopped", refresh.getActionView());
            assertEquals("SAVED", status(app, code));
            assertEquals(FEED_ROWS, rowTitles(rows));
            String saved = fileText(app, filename);
            // The saved file now holds the feed's episodes and no longer the earlier title.
            assertTrue(saved, saved.contains("Episode 2") && !saved.contains("Saved episode"));
        }
    }

    /** The feed screen's start: the saved playlist's max age. */
    @RunWith(RobolectricTestRunner.class)
    public static class FeedScreen {

        private static final String CODE = "Audio445959";
        private static final String FILENAME = "Audio445959_playlist.json";
        private final Application app = RuntimeEnvironment.getApplication();
        private DeviceHost host;
        private Recorder recorder;
        private ActivityController<? extends Activity> controller;

        @Before
        public void setUp() {
            host = new DeviceHost();
            recorder = new Recorder(app, CODE);
        }

        @After
        public void tearDown() {
            close(controller);
            LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        }

        /** Starts the screen and waits for its playlist's count-th broadcast; the rows it then shows. */
        private List<String> startAndWait(Bundle state, int count) {
            controller = launch(Audio445959.class, state);
            recorder.await(host, count);
            return rowTitles((RecyclerView) controller.get().findViewById(R.id.recycler));
        }

        @Test
        public void aSavedFileOlderThanADayIsFetchedAgain() throws IOException {
            // A day and an hour old, so past the day of max age.
            writePlaylistFile(app, CODE, FILENAME, "Saved episode", DAY + 3600000L);
            // Three broadcasts: the stale file is refused, then the feed is expanded and saved.
            assertEquals(FEED_ROWS, startAndWait(null, 3));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), recorder.names());
            assertTrue(fileText(app, FILENAME).contains("Episode 1"));
        }

        @Test
        public void aScreenRestoredWithTrackInfoTakesTheSavedFileOfAnyAge() throws IOException {
            writePlaylistFile(app, CODE, FILENAME, "Saved episode", 3 * DAY);
            Bundle state = new Bundle();
            // A restored state with ShowingTrackInfo set makes the screen load the file even three
            // days old.
            state.putBoolean("ShowingTrackInfo", true);
            assertEquals(Arrays.asList("Saved episode"), startAndWait(state, 2));
            assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), recorder.names());
        }
    }

    /** The six managers, started with the screens' intents and each screen's own arrays. */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Managers {

        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> managers() {
            // The second value names the screen whose resource arrays expand() uses for the
            // manager in the first.
            return Arrays.asList(new Object[][] {
                { "Audio445951", "Audio445951", Arrays.asList("Morning tone", "Stand-in radio", "Evening tone") },
                { "Audio445959", "Audio445959", FEED_ROWS },
                // 445962's screen is not in the project: it is given the feed screen's arrays.
                { "Audio445962", "Audio445959", FEED_ROWS },
                { "Audio445964", "Audio445964", Arrays.asList("Low tone", "High tone", "Middle tone") },
                { "Audio445966", "Audio445966", Arrays.asList("Stand-in radio", "Night tone") },
                { "Audio446005", "Audio446005", Arrays.asList("Favourite tone", "Evening tone", "Stand-in radio") },
            });
        }

        private final String code;
        private final String arrays;
        private final List<String> expandedTitles;
        private final String filename;
        private final String playlistId;
        private final Class<? extends IntentService> managerClass;
        private final Application app = RuntimeEnvironment.getApplication();
        private DeviceHost host;
        private Recorder recorder;

        @SuppressWarnings("unchecked")
        public Managers(String code, String arrays, List<String> expandedTitles) throws ClassNotFoundException {
            this.code = code;
            this.arrays = arrays;
            this.expandedTitles = expandedTitles;
            // For "Audio445964": file "Audio445964_playlist.json", id ending in "445964" and
            // manager class APP + "Audio445964_PlaylistManager".
            this.filename = code + "_playlist.json";
            this.playlistId = code + "/playlist_871046_707472_" + code.substring(5);
            // The cast is unchecked because Class.forName returns Class<?>.
            this.managerClass = (Class<? extends IntentService>) Class.forName(APP + code + "_PlaylistManager");
        }

        @Before
        public void setUp() throws Exception {
            host = new DeviceHost();
            recorder = new Recorder(app, code);
            // The playlist slot is static, so it is cleared before and after each test to keep one
            // test's playlist out of the next.
            setCurrent(null);
        }

        @After
        public void tearDown() throws Exception {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
            if (host != null) {
                // The manager the host holds is destroyed so that its worker does not outlive the
                // test.
                host.service(managerClass).onDestroy();
            }
            setCurrent(null);
        }

        /** The manager's static playlist slot (445962 calls it its shared playlist). */
        private Method slot(String prefix, Class<?>... parameters) throws NoSuchMethodException {
            // For Audio445962 the accessors end in SharedPlaylist, for every other manager in
            // CurrentPlaylist.
            String name = prefix + ("Audio445962".equals(code) ? "SharedPlaylist" : "CurrentPlaylist");
            Method method = managerClass.getDeclaredMethod(name, parameters);
            // Opened through reflection, since the accessors need not be public.
            method.setAccessible(true);
            return method;
        }

        private void setCurrent(Playlist playlist) throws Exception {
            // Invoked on null because the slot accessors are static.
            slot("set", Playlist.class).invoke(null, playlist);
        }

        private Playlist current() throws Exception {
            return (Playlist) slot("get").invoke(null);
        }

        /** The playlist that a screen seeds the manager with before EXPAND. */
        private Playlist seed() throws Exception {
            // A playlist with the id and AUTOMATIC expand mode set, put in the slot as a screen
            // does before EXPAND; the managers' EXPAND needs it.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.storageKey = playlistId;
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            Playlist playlist = expander.build();
            setCurrent(playlist);
            return playlist;
        }

        private Intent intent(String action) {
            // An explicit intent for the manager class, with the action prefixed by its code.
            return new Intent(APP + code + ".PlaylistManager.action." + action, null, app, managerClass);
        }

        private Intent load(String filename, long maxAge) {
            return intent("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }

        private Intent expand(boolean save) {
            // kinds and extras are parallel: each array resource id goes in the extra at the same
            // index.
            String[] kinds = { "files", "titles", "descriptions", "types" };
            String[] extras = { "FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID" };
            Intent intent = intent("EXPAND").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
            for (int i = 0; i < kinds.length; i++) {
                // For arrays "Audio445959" and kind "titles" the resource is
                // "Audio445959_track_titles"; getIdentifier returns 0 when there is none, which
                // the assert rejects.
                int id = app.getResources().getIdentifier(arrays + "_track_" + kinds[i], "array", app.getPackageName());
                assertTrue(id != 0);
                intent.putExtra(EXTRA + extras[i], id);
            }
            return intent;
        }

        /** Starts the manager with the intent and waits for its count-th broadcast in all. */
        private void send(Intent intent, int count) {
            // The host runs the service, and await then waits for the running total of broadcasts.
            app.startService(intent);
            recorder.await(host, count);
        }

        /** Runs the block on the manager's worker thread, after the work queued before it. */
        private void onWorker(IntentService manager, Runnable block) throws ReflectiveOperationException {
            // IntentService keeps its worker looper in a private field, read here by reflection.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            // Posting to that looper queues the block behind intents already queued there, and
            // intents started later queue behind it.
            new Handler((Looper) looper.get(manager)).post(block);
        }

        private static List<String> titles(Playlist playlist) {
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < playlist.size(); i++) {
                titles.add(playlist.getItem(i).title);
            }
            return titles;
        }

        @Test
        public void expandFetchesAndSavesThenLoadReadsTheFileBack() throws Exception {
            seed();
            send(expand(true), 2);
            // EXPANDED comes first, then SAVED, since save was asked for.
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), recorder.names());
            assertEquals(playlistId, recorder.intents.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(filename, recorder.last().getStringExtra(EXTRA + "FILENAME"));
            assertEquals("SAVED", status(app, code));
            Playlist expanded = current();
            assertEquals(expandedTitles, titles(expanded));
            assertEquals(playlistId, expanded.id);
            // The expanded playlist's folder is the manager's code.
            assertEquals(code, expanded.folder);

            // The slot is emptied so that LOAD alone must fill it again.
            setCurrent(null);
            recorder.clear();
            send(load(filename, DAY), 1);
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), recorder.names());
            assertEquals(playlistId, recorder.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
            // A loaded file within the max age leaves the status FRESH.
            assertEquals("FRESH", status(app, code));
            assertTrue(current().hasSameItems(expanded));
            assertEquals(expandedTitles, titles(current()));
        }

        @Test
        public void aPlayWaitingForThePlaylistGetsTheExpandedOne() throws Exception {
            AudioService audio = host.service(AudioService.class);
            // PLAY names a playlist id that no playlist has yet, with track index 1.
            app.startService(new Intent(APP + "audio.action.PLAY", null, app, AudioService.class)
                    .putExtra(APP + "extra.PLAYLIST_ID", playlistId).putExtra(APP + "extra.TRACK_INDEX", 1));
            // A short run lets the service take the PLAY before the playlist exists.
            host.run(50);
            seed();
            send(expand(false), 1);
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), recorder.names());
            // The service takes the very instance that EXPAND put in the slot, and plays its
            // second track.
            assertSame(current(), audio.getPlaylist());
            assertEquals(expandedTitles.get(1), audio.getTrackTitle());
        }

        @Test
        public void loadTakesOnlyAFileWithinTheMaxAge() throws Exception {
            // With no file yet, LOAD reports NOT_FOUND.
            send(load(filename, DAY), 1);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), recorder.names());
            assertEquals("NOT_FOUND", status(app, code));

            // Two days old against a max age of one day makes it STALE, and the slot stays empty.
            writePlaylistFile(app, code, filename, "Old", 2 * DAY);
            send(load(filename, DAY), 2);
            assertEquals("PLAYLIST_NOT_LOADED:STALE", recorder.names().get(1));
            assertEquals("STALE", status(app, code));
            assertNull(current());

            // A file dated in the future is stale too.
            assertTrue(app.getFileStreamPath(filename).setLastModified(System.currentTimeMillis() + 3600000L));
            send(load(filename, DAY), 3);
            assertEquals("PLAYLIST_NOT_LOADED:STALE", recorder.names().get(2));

            // A max age of 0 (the service's reload) takes it whatever its age.
            send(load(filename, 0L), 4);
            assertEquals("PLAYLIST_LOADED", recorder.names().get(3));
            assertEquals("FRESH", status(app, code));
            assertEquals(Arrays.asList("Old"), titles(current()));

            // Overwrites the file with JSON that ends mid-object, which LOAD reports as
            // ERROR_LOADING.
            try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write("{\"items\":[{\"url\":".getBytes(StandardCharsets.UTF_8));
            }
            send(load(filename, 0L), 5);
            assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", recorder.names().get(4));

            // An empty filename gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
            send(load("", 0L), 6);
            assertEquals("ERROR:ERROR_LOADING", recorder.names().get(5));
        }

        @Test
        public void saveWritesTheCurrentPlaylistAndNeedsOne() throws Exception {
            // SAVE with an empty slot fails, still names the file in its broadcast and writes
            // nothing.
            send(intent("SAVE").putExtra(EXTRA + "FILENAME", filename), 1);
            assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), recorder.names());
            assertEquals(filename, recorder.last().getStringExtra(EXTRA + "FILENAME"));
            assertFalse(app.getFileStreamPath(filename).exists());

            // EXPAND without a seeded playlist fails with no playlist id in its broadcast.
            send(expand(false), 2);
            assertEquals("ERROR:ERROR_EXPANDING", recorder.names().get(1));
            assertNull(recorder.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("ERROR_EXPANDING", status(app, code));

            seed();
            send(expand(false), 3);
            assertEquals("PLAYLIST_EXPANDED", recorder.names().get(2));
            assertEquals("EXPANDED", status(app, code));
            assertFalse("no save asked", app.getFileStreamPath(filename).exists());
            // SAVE after an EXPAND without save writes the expanded playlist with every title.
            send(intent("SAVE").putExtra(EXTRA + "FILENAME", filename), 4);
            assertEquals("PLAYLIST_SAVED", recorder.names().get(3));
            assertEquals("SAVED", status(app, code));
            for (String title : expandedTitles) {
                assertTrue(title, fileText(app, filename).contains(title));
            }
        }

        @Test
        public void cancelStopsTheWorkWaitingBehindTheRunningJob() throws Exception {
            // Written with age 0, so that a LOAD which ran would succeed.
            writePlaylistFile(app, code, filename, "Saved", 0);
            Playlist seeded = seed();
            IntentService manager = host.service(managerClass);
            // The worker is busy with an earlier job until released.
            CountDownLatch release = new CountDownLatch(1);
            // Holds the worker until release, so the intents that follow queue behind this block.
            onWorker(manager, () -> await(release));
            app.startService(load(filename, 0L));
            app.startService(expand(true));
            // CANCEL is sent last, yet both earlier jobs report cancelled, so it takes effect
            // before the worker reaches them.
            app.startService(intent("CANCEL"));
            // Lets the host deliver the three start commands while the worker is still held.
            host.run(50);
            release.countDown();
            CountDownLatch done = new CountDownLatch(1);
            // Posted after all the queued work, so when done counts down the worker has handled
            // every intent.
            onWorker(manager, done::countDown);
            await(done);
            // Lets the broadcasts sent from the worker reach the recorder.
            host.run(50);
            assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), recorder.names());
            assertEquals(playlistId, recorder.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("CANCELLED_EXPANDING", status(app, code));
            // The seeded playlist is still in the slot and the file still lacks the expanded
            // titles, so neither job ran.
            assertSame(seeded, current());
            assertFalse(fileText(app, filename).contains(expandedTitles.get(0)));
        }
    }
}
