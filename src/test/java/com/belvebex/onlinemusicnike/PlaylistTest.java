/*
 * Checks how Playlist moves between tracks, how it shuffles, how it saves and loads back, and how
 * its expander turns parallel arrays of urls, titles, descriptions and types into items, including
 * episodes read from a podcast feed over HTTP. Before each test, a com.sun HttpServer starts on a
 * free localhost port, and base holds its URL so that remote and podcast items point at it.
 * /podcast.xml serves FEED. /slow.xml blocks until slowRelease is counted down. The two latches
 * keep the cancel test's worker thread in step with that blocked handler.
 */
package com.belvebex.onlinemusicnike;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Playlist id used by every test. savedPlaylistLoadsBack expects the loaded folder to be its
     * text before the slash, Audio446005.
     */
    private static final String KEY = "Audio446005/playlist_871046_707472_446005";

    /**
     * Three items: the first has both a title and an itunes:title, a CDATA description and a typed
     * enclosure; the second has no enclosure; the third has an enclosure without a type.
     * expandAddsPodcastEpisodes expects only Episode 1 and Episode 2 as items, and the channel's
     * own title and description must not become one.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>The show</title><description>Not an episode</description>"
            + "<item><title>Episode 1</title><itunes:title>Other</itunes:title>"
            + "<description><![CDATA[<p>First</p>]]></description>"
            + "<enclosure url=\"http://localhost/files/e1.wav\" type=\"audio/wav\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://localhost/files/e2.wav\"/></item>"
            + "</channel></rss>";

    private HttpServer server;
    private ExecutorService executor;
    private String base;
    /**
     * Counted down by the slow handler as soon as its request arrives, so the cancel test knows
     * the expander is blocked inside the read.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds back the slow handler. stopServer counts it down so a handler thread still waiting can
     * end.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound once
        // the server has started.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/podcast.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = FEED.getBytes("UTF-8");
                // The length sent is the byte count of the UTF-8 body, and it must match what is
                // written.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.createContext("/slow.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                slowRequested.countDown();
                try {
                    // The wait is bounded, so an unreleased handler gives up after 20 seconds
                    // instead of holding a pool thread forever.
                    slowRelease.await(20, TimeUnit.SECONDS);
                }
                catch (InterruptedException e) {
                    // Restores the interrupt flag, since shutdownNow interrupts pool threads at
                    // teardown.
                    Thread.currentThread().interrupt();
                }
                // No response headers are sent; the exchange is only closed.
                exchange.close();
            }
        });
        // Any other path is a 404. The slow handler must not hold up the others.
        executor = Executors.newCachedThreadPool();
        // The executor must be set before start for the server to use it.
        server.setExecutor(executor);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Releases the slow handler first so it can return, then stops the server with no delay
        // and interrupts any pool threads left.
        slowRelease.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Builds size items where item i has url tone_i.wav, title Tone i, an empty description and
     * type audio. The shuffle test relies on that url to check that items stay at their positions.
     */
    private static Playlist playlistOf(int size, Playlist.RepeatMode mode) {
        String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "tone_" + i + ".wav";
            titles[i] = "Tone " + i;
            descriptions[i] = "";
            types[i] = "audio";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(KEY, "Tones");
        expander.repeatMode = mode;
        return expander.expand(files, titles, descriptions, types).build();
    }

    @Test
    public void movesStopAtTheEndsUnlessAllTracksRepeat() {
        // OFF and ONE_TRACK act alike for manual moves: previous from index 0 and advance from the
        // last index both return false and leave the index where it was.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] { Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK }) {
            Playlist playlist = playlistOf(3, mode);
            playlist.setCurrentIndex(0);
            assertFalse(mode.name(), playlist.previous());
            assertEquals(0, playlist.getCurrentIndex());
            assertTrue(mode.name(), playlist.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(mode.name(), 1, playlist.getCurrentIndex());
            playlist.setCurrentIndex(2);
            assertFalse(mode.name(), playlist.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(2, playlist.getCurrentIndex());
        }
        // ALL_TRACKS wraps both ways: with 3 tracks, advance from 2 goes to 0 and previous from 0
        // goes back to 2.
        Playlist playlist = playlistOf(3, Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledMovesVisitEachTrackOnceFromTheCurrentOneAndLeaveTheItemsInPlace() {
        Playlist playlist = playlistOf(20, Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current index is set before shuffle so that the shuffled order begins at track 7.
        playlist.setCurrentIndex(7);
        playlist.shuffle();
        Set<Integer> visited = new HashSet<Integer>();
        visited.add(playlist.getCurrentIndex());
        // Every advance must reach a track not yet visited. The loop ends when advance returns
        // false at the end of the order, and by then all 20 indices must have been seen.
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        assertEquals(20, visited.size());
        // Shuffling changes only the play order: getItem(i) still returns the item built at
        // position i.
        for (int i = 0; i < playlist.size(); i++) {
            assertEquals("tone_" + i + ".wav", playlist.getItem(i).url);
        }
        // ALL_TRACKS wraps to the start of the order, the track that was current when shuffled.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(7, playlist.getCurrentIndex());
        // Previous from the start of the order wraps to its last entry. Since 7 comes first and
        // each track appears once, that entry cannot be 7.
        assertTrue(playlist.previous());
        assertFalse(playlist.isCurrentIndex(7));
    }

    @Test
    public void savedPlaylistLoadsBack() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(KEY, "Mixed");
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.options = "opts";
        expander.count = 4;
        // The second url is remote audio under base. The third is also under base but has type
        // live.
        Playlist saved = expander.expand(new String[] { "tone_a.wav", base + "/files/b.wav", base + "/live" },
                new String[] { "A", "B", "Live" }, new String[] { "a", "", "on air" },
                new String[] { "audio", "audio", "live" }).build();
        // Set after build, to check that a field changed on an item is saved too.
        saved.getItem(0).year = "2020";
        // The loader below reads the same file name back. getFileStreamPath resolves that name for
        // the timestamp check.
        new Playlist.PlaylistLoader(saved).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        Playlist loaded = loader.build(context);
        assertEquals(Playlist.PlaylistLoader.FileTaskState.FINISHED, loader.state);
        // lastModified, read after build, must equal the saved file's own timestamp.
        assertEquals(context.getFileStreamPath("test_playlist.json").lastModified(), loader.lastModified);
        assertTrue(loader.lastModified > 0);
        assertEquals(KEY, loaded.id);
        assertEquals("Mixed", loaded.name);
        assertEquals("Audio446005", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("opts", loaded.options);
        // author was never set, so it loads back as null.
        assertNull(loaded.author);
        assertEquals(4, loaded.count);
        assertTrue(loaded.hasSameItems(saved));
        // tone_a.wav has no scheme and counts as an asset; the http url of type audio is
        // downloadable; the live item is not downloadable even though its url is http too.
        assertTrue(loaded.getItem(0).isAsset());
        assertEquals("2020", loaded.getItem(0).year);
        assertTrue(loaded.getItem(1).isDownloadable());
        assertTrue(loaded.getItem(2).source.isLive());
        assertFalse(loaded.getItem(2).isDownloadable());
        assertEquals("on air", loaded.getItem(2).description);
    }

    @Test
    public void missingFileIsNotFound() throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // load must throw FileNotFoundException for an absent file and leave the loader
            // failed. fail() catches the case where it returns normally.
            loader.load(RuntimeEnvironment.getApplication(), "no_such_playlist.json");
            fail();
        }
        catch (FileNotFoundException e) {
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void expandAddsPodcastEpisodes() {
        // Three inputs become four items: the podcast url is replaced by its two episodes, in feed
        // order, between the asset and the live item.
        Playlist playlist = new Playlist.PlaylistExpander(KEY, "Feed").expand(
                new String[] { "tone_a.wav", base + "/podcast.xml", base + "/live" },
                new String[] { "A", "Show", "Live" }, new String[] { "", "", "" },
                new String[] { "audio", "podcast", "live" }).build();
        assertNotNull(playlist);
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Episode 1", playlist.getItem(1).title);
        // The description is the CDATA content with its HTML tags kept, and the title comes from
        // title rather than itunes:title.
        assertEquals("<p>First</p>", playlist.getItem(1).description);
        // An episode's url is its enclosure url, not the feed url.
        assertEquals("http://localhost/files/e1.wav", playlist.getUrl(1));
        assertTrue(playlist.getItem(1).isDownloadable());
        assertEquals("Episode 2", playlist.getItem(2).title);
        assertTrue(playlist.getItem(3).source.isLive());

        // /gone.xml has no handler and gets a 404. build returns null while isCancelled stays
        // false, so a failed fetch is told apart from a cancel.
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander(KEY, "Feed").expand(
                new String[] { base + "/gone.xml" }, new String[] { "" }, new String[] { "" }, new String[] { "podcast" });
        assertNull(missing.build());
        assertFalse(missing.isCancelled());
    }

    @Test
    public void cancelledExpanderBuildsNothing() throws Exception {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(KEY, "Slow");
        // expand blocks on the slow feed, so it runs on a worker thread while the test thread
        // cancels it.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                expander.expand(new String[] { base + "/slow.xml", "tone_a.wav" }, new String[] { "", "A" },
                        new String[] { "", "" }, new String[] { "podcast", "audio" });
            }
        });
        worker.start();
        // Waits until the server holds the request, so that cancel arrives while expand is in the
        // middle of its read.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        expander.cancel();
        // The cancel breaks off the feed's read: the worker ends while the server still holds it.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        // The tone_a.wav listed after the feed is never reached, and a cancelled expander builds
        // null.
        assertNull(expander.build());
    }
}
