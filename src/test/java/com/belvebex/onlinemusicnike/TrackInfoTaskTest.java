/*
 * Tests the TrackInfoTask subclasses and the status-page parser, each of which hands one
 * LoadResult to a Callback. run() executes a task, blocks on its future, then idles the paused
 * main looper so onPostExecute reaches a Recorder, which must see exactly one call. HtmlFetchTask
 * is checked against a StandInServer that has one open listener, and against a closed port.
 * AssetInfoLoader and MetadataFetchTask read metadata registered on ShadowMediaMetadataRetriever
 * by data source. For a plain file they give the shared LoadResult.empty(), and on a retriever
 * error they give null.
 */
package com.belvebex.onlinemusicnike;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.belvebex.onlinemusicnike.standin.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info fetches: 7.html from the stand-in server, files opened through MediaMetadataRetriever. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Only the server test sets this. tearDown stops the server even when an assertion fails, so
     * its port is released.
     */
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Records the one callback the task makes. */
    private static class Recorder implements TrackInfoTask.Callback {
        /**
         * The count catches a task that calls back twice or not at all.
         */
        int calls;
        LoadResult result;

        @Override
        public void onResult(LoadResult result) {
            calls++;
            this.result = result;
        }
    }

    /** Runs the task on its background thread, then delivers onPostExecute on the (paused) main looper. */
    @SafeVarargs
    private static <P> LoadResult run(Recorder recorder, TrackInfoTask<P> task, P... params) throws Exception {
        task.execute(params);
        // get() waits only for the background work. The callback stays queued on the paused main
        // looper until idle() runs it, and the 20-second limit keeps a hung fetch from stalling
        // the suite.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, recorder.calls);
        return recorder.result;
    }

    @Test
    public void htmlFetchTask_givesTheStandInServersCounts() throws Exception {
        server = new StandInServer();
        server.start(0);
        // This connection stays open during the fetch, so the server has one listener to count;
        // online, current, peak and unique are all 1.
        HttpURLConnection listener = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/live").openConnection();
        try {
            InputStream in = listener.getInputStream();
            assertTrue(in.read(new byte[64]) > 0); // connected and counted

            Recorder recorder = new Recorder();
            LoadResult result = run(recorder, new HtmlFetchTask(recorder), "http://127.0.0.1:" + server.getPort() + "/live");

            assertNotNull(result);
            assertEquals(1, result.online);
            assertEquals(1, result.currentListeners);
            assertEquals(1, result.peakListeners);
            assertEquals(1, result.uniqueListeners);
            assertEquals(StandInServer.MAX_LISTENERS, result.maxListeners);
            assertEquals(128, result.bitrate); // 8 kHz mono 16-bit
            assertEquals(StandInServer.STREAM_TITLE, result.getSongTitle());
        } finally {
            listener.disconnect();
        }
    }

    @Test
    public void htmlFetchTask_deadPortGivesNull() throws Exception {
        int port;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // fetch fails and reports null.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Recorder recorder = new Recorder();
        assertNull(run(recorder, new HtmlFetchTask(recorder), "http://127.0.0.1:" + port + "/live"));
    }

    @Test
    public void parse_readsTheSevenFieldsWithCommasInTheTitle() {
        // Fields are comma-separated in a fixed order: current, online, peak, max, unique,
        // bitrate, then the title. Here that gives 3, 1, 5, 32, 4 and 128. The title takes
        // everything after the sixth comma, so its own commas stay.
        LoadResult result = HtmlFetchTask.parse("<html><body>3,1,5,32,4,128,Band, The - Song, Part 2</body></html>");

        assertEquals(3, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(5, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(4, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band, The - Song, Part 2", result.getSongTitle());
        // A body without these fields gives null, not a partial result.
        assertNull(HtmlFetchTask.parse("<html><body>Not a status page</body></html>"));
    }

    @Test
    public void assetInfoLoader_givesNoStreamStatusForAFile() throws Exception {
        File file = File.createTempFile("tone", ".wav");
        Files.write(file.toPath(), new byte[100]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow looks up metadata by data source, so the key is built from the same
        // descriptor, offset 0 and length the loader receives.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");

        Recorder recorder = new Recorder();
        LoadResult result = run(recorder, new AssetInfoLoader(recorder), asset);

        // Even with title, artist and bitrate registered, a file has no stream status. assertSame
        // checks that the loader returns the shared empty instance itself, not just equal fields.
        assertSame(LoadResult.empty(), result);
        file.delete();
    }

    @Test
    public void metadataFetchTask_givesNoStreamStatusForAFile() throws Exception {
        // The shadow retriever answers from metadata registered under this URL, so nothing needs
        // to listen on port 8765.
        String url = "http://127.0.0.1:8765/files/tone_b.wav";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode 1");

        Recorder recorder = new Recorder();
        LoadResult result = run(recorder, new MetadataFetchTask(recorder), url);

        assertSame(LoadResult.empty(), result);
    }

    @Test
    public void metadataFetchTask_failureGivesNull() throws Exception {
        String url = "http://127.0.0.1:8765/files/missing.wav";
        // The registered exception makes the retriever fail for this URL, and the task reports
        // that failure as null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("no such file"));

        Recorder recorder = new Recorder();
        assertNull(run(recorder, new MetadataFetchTask(recorder), url));
    }
}
