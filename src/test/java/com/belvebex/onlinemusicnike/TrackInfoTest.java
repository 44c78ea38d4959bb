/*
 * Runs once per listed screen under Robolectric and checks the Track info entry of a row's context
 * menu for each kind of track that screen lists. setUp launches the screen as a launcher would and
 * waits until exactly rowCount rows are laid out. Each test then picks the entry through
 * chooseTrackInfo, expects a progress dialog, and awaits the info dialog. File tracks get canned
 * metadata from ShadowMediaMetadataRetriever, and live rows are checked against StandInServer's
 * status page. DeviceHost drives services and main-thread time, and holdFetches and awaitFetches
 * use AsyncTask's serial executor to freeze or drain the screen's fetches in order.
 */
package com.belvebex.onlinemusicnike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.belvebex.onlinemusicnike.standin.DeviceHost;
import com.belvebex.onlinemusicnike.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Track info from a row's context menu, on each screen, for each kind of track the screen lists. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Group id that chooseTrackInfo looks for in the built context menu; the matching entry's item
     * id must also equal the row position.
     */
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Expected dialog texts join their lines with this separator, so the comparisons follow the
     * platform's own line ending.
     */
    private static final String SEP = System.getProperty("line.separator");
    /** The asset data source the retriever sees, whatever descriptor a screen opens. */
    private static final String ASSET_SOURCE = "asset";

    /**
     * The name pattern "{0}" labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Audio445966 lists only two rows, so kinds() can return fewer than three kinds for it,
        // and the loops below shrink with it.
        return Arrays.asList(new Object[][] {
            // screen, how many rows it lists
            { "Audio445951", 3 },
            { "Audio445959", 3 },
            { "Audio445964", 3 },
            { "Audio445966", 2 },
            { "Audio446005", 3 },
        });
    }

    private final String screenName;
    private final int rowCount;

    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public TrackInfoTest(String screenName, int rowCount) {
        this.screenName = screenName;
        this.rowCount = rowCount;
    }

    @Before
    public void setUp() throws Exception {
        host = new DeviceHost();
        // Whatever asset file descriptor and offset the screen opens, the retriever sees the
        // single source ASSET_SOURCE, so metadata and exceptions registered under it reach the
        // screen.
        DataSource.setFileDescriptorTransform((fd, offset) -> ASSET_SOURCE);
        // Resolves the screen class in this test's package from its name; asSubclass throws
        // ClassCastException if the class is not an Activity.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screenName).asSubclass(Activity.class);
        // setup() drives create, start, resume and visible; the intent carries the launcher's
        // action, category and component, as a real launch would.
        controller = Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, type.getName())).setup();
        screen = controller.get();
        // Both the adapter count and the laid-out child count must reach rowCount, because
        // chooseTrackInfo needs a view holder for each position; the wait is capped at 15 s.
        assertTrue("rows shown", host.runUntil(() -> rows().getAdapter() != null
                && rows().getAdapter().getItemCount() == rowCount && rows().getChildCount() == rowCount, 15000));
    }

    @After
    public void tearDown() {
        // Drops the descriptor transform and the metadata registered for this run, so the next
        // screen's run starts without them.
        DataSource.reset();
        controller.pause().stop().destroy();
    }

    // ---- the job, through the screen

    @Test
    public void trackInfo_showsWhatTheFetchFoundForEachKindOfTrack() throws Exception {
        // Each kind is exercised on the first row of that kind, one after the other on the same
        // screen.
        for (AudioItem.Source kind : kinds()) {
            int position = positionOf(kind);
            AudioItem item = item(position);
            String url = item.url;
            if (kind != AudioItem.Source.LIVE) {
                // As the device reads the file; a file has no stream status to show.
                DataSource source = DataSource.toDataSource(kind == AudioItem.Source.ASSET ? ASSET_SOURCE : url);
                // For file tracks the dialog is expected to show the row's own title rather than
                // this retriever title; 128000 bits/s is 128 kbps.
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
            }
            // Holding one connection open on the live stream makes the status page count at least
            // one current listener while the screen fetches it.
            HttpURLConnection listener = kind == AudioItem.Source.LIVE ? listen(url) : null;
            try {
                // Field 0 is the current listener count, taken while this test's own listener is
                // connected.
                String[] before = kind == AudioItem.Source.LIVE ? statusPage(url) : null;
                chooseTrackInfo(position);

                // The progress dialog must be the latest dialog right after the choice, before
                // awaitInfoDialog lets the main looper run and deliver the result.
                Dialog progress = ShadowDialog.getLatestDialog();
                assertTrue(kind + ": progress shown", progress instanceof ProgressDialog && progress.isShowing());
                Dialog info = awaitInfoDialog();
                assertFalse(kind + ": progress closed", progress.isShowing());

                if (kind == AudioItem.Source.LIVE) {
                    String[] after = statusPage(url);
                    // A live row's title line is the row title, a blank line, then the stream
                    // title that the server sends, commas included.
                    assertEquals(item.title + SEP + SEP + StandInServer.STREAM_TITLE, text(info, R.id.title_text));
                    // Listeners that left earlier may still be counted a while: the count the
                    // screen shows lies between the page's counts before and after it.
                    Matcher block = Pattern.compile("Stream is online" + SEP + "Listeners: (\\d+) of " + after[4] + SEP
                            + "Peak listeners: " + after[2] + SEP + "Max listeners: " + StandInServer.MAX_LISTENERS + SEP
                            + "Bitrate: 128 kbps").matcher(String.valueOf(shown(info, R.id.shoutcast_text)));
                    assertTrue(shown(info, R.id.shoutcast_text), block.matches());
                    // Group 1 of the matched block is the listener count that the screen shows.
                    int current = Integer.parseInt(block.group(1));
                    // For example, before = 3 and after = 1 accepts any shown count from 1 to 3;
                    // the lower bound of 1 is this test's own listener.
                    assertTrue("listeners counted: " + current, current >= Integer.parseInt(after[0])
                            && current <= Integer.parseInt(before[0]) && current >= 1);
                }
                else {
                    assertEquals(kind + ": title", item.title, text(info, R.id.title_text));
                    // A file track has no stream block, so the view must be hidden, which shown()
                    // reports as null.
                    assertNull(kind + ": no stream block for a file", shown(info, R.id.shoutcast_text));
                }
                // Every kind shows the row's description and hides the artist line.
                assertEquals(item.description, shown(info, R.id.description_text));
                assertNull(shown(info, R.id.artist_text));
                // Dismissing lets the next kind's progress dialog become the latest showing one.
                info.dismiss();
            }
            finally {
                if (listener != null) {
                    // Closing the connection makes the server's write fail, which frees its
                    // listener slot; the server allows at most MAX_LISTENERS at once.
                    listener.disconnect();
                }
            }
        }
    }

    // ---- rules, branches and error paths

    /**
     * A fetch that fails takes the screen's own path: Audio445951 closes the dialog with a toast
     * for a file, the others show what the row tells; a stream page that failed is remembered and
     * not fetched again.
     */
    @Test
    public void failedFetch_takesTheScreensFailurePath() throws Exception {
        for (AudioItem.Source kind : kinds()) {
            int position = positionOf(kind);
            AudioItem item = item(position);
            if (kind == AudioItem.Source.LIVE) {
                // Port 0 takes any free port; closing the socket at the end of the try makes
                // accept throw, which ends refuseEveryRequest's thread.
                try (ServerSocket station = new ServerSocket(0)) {
                    // The row's station is down: its server answers 503.
                    AtomicInteger requests = refuseEveryRequest(station);
                    // Points the row's item at the refusing port, and both attempts below use this
                    // URL.
                    item.url = "http://127.0.0.1:" + station.getLocalPort() + "/live";
                    // The first attempt fetches the page and fails; the second must use the
                    // remembered lastBadHtml without a new request, so the count stays at 1 after
                    // both.
                    for (int attempt = 1; attempt <= 2; attempt++) {
                        chooseTrackInfo(position);
                        Dialog info = awaitInfoDialog();
                        assertEquals(item.title, text(info, R.id.title_text));
                        assertNull(shown(info, R.id.shoutcast_text));
                        // Reads the screen's private field by reflection, so a renamed field fails
                        // here with NoSuchFieldException.
                        assertEquals(item.url, field("lastBadHtml"));
                        assertEquals("the failed page is fetched once", 1, requests.get());
                        info.dismiss();
                    }
                }
                continue;
            }
            // Registers the exception under the same source the screen's retriever will see: the
            // shared asset source for assets, or the row URL for remote files.
            DataSource source = DataSource.toDataSource(kind == AudioItem.Source.ASSET ? ASSET_SOURCE : item.url);
            ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("unreadable"));
            // Clearing earlier toasts ensures the latest toast belongs to this attempt.
            ShadowToast.reset();
            chooseTrackInfo(position);
            Dialog progress = ShadowDialog.getLatestDialog();
            // Audio445951 only closes the progress dialog and toasts the row title; the extra 200
            // ms lets the toast be posted, and no dialog may follow the progress one.
            if (screenName.equals("Audio445951")) {
                assertTrue(host.runUntil(() -> !progress.isShowing(), 10000));
                host.run(200);
                assertEquals(item.title, ShadowToast.getTextOfLatestToast());
                assertTrue(kind + ": no info dialog", ShadowDialog.getLatestDialog() == progress);
            }
            else {
                Dialog info = awaitInfoDialog();
                assertFalse(progress.isShowing());
                assertEquals(kind + ": title", item.title, text(info, R.id.title_text));
                assertNull(shown(info, R.id.shoutcast_text));
                info.dismiss();
            }
        }
    }

    /** Cancelling the progress drops the fetch: no info dialog comes, and the next request fetches anew. */
    @Test
    public void cancelledProgress_dropsTheFetch() throws Exception {
        for (AudioItem.Source kind : kinds()) {
            int position = positionOf(kind);
            Dialog progress;
            // Blocks the serial executor so that the fetch queued by the choice cannot finish
            // before the cancel.
            CountDownLatch release = holdFetches();
            try {
                chooseTrackInfo(position);
                progress = ShadowDialog.getLatestDialog();
                assertTrue(progress instanceof ProgressDialog && progress.isShowing());
                progress.cancel(); // the back key
                // Lets the main looper handle the cancel before the progress dialog's state is
                // checked.
                host.run(100);
                assertFalse(kind + ": progress closed", progress.isShowing());
            }
            finally {
                // The release sits in finally, so a failed assertion never leaves the executor
                // blocked for the full 20 s wait.
                release.countDown();
            }
            // The cancelled fetch now runs and delivers; after that, the progress dialog must
            // still be the latest dialog, and no failed page may be recorded.
            awaitFetches();
            assertSame(kind + ": no info dialog", progress, ShadowDialog.getLatestDialog());
            assertNull(field("lastBadHtml"));

            // A second request must fetch anew and reach the info dialog normally.
            chooseTrackInfo(position);
            Dialog info = awaitInfoDialog();
            assertEquals(item(position).description, shown(info, R.id.description_text));
            info.dismiss();
        }
    }

    /** Recreating the screen while the fetch runs fetches again; while the info dialog shows, keeps it. */
    @Test
    public void recreate_keepsTheFetchAndTheInfoDialog() throws Exception {
        List<AudioItem.Source> kinds = kinds();
        // The last kind in ASSET, REMOTE, LIVE order, so a screen that lists a live row is tested
        // with it.
        AudioItem.Source kind = kinds.get(kinds.size() - 1);
        int position = positionOf(kind);
        // The item is read from the first screen, and only its title and description are compared
        // against dialogs on the recreated screens.
        AudioItem item = item(position);
        CountDownLatch release = holdFetches();
        try {
            chooseTrackInfo(position);
            // Recreating while the fetch is held must bring the progress dialog back, owned by the
            // new activity.
            controller.recreate();
            screen = controller.get();
            host.run(100);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue("progress shown again", progress instanceof ProgressDialog && progress.isShowing()
                    && progress.getOwnerActivity() == screen);
        }
        finally {
            release.countDown();
        }
        Dialog info = awaitInfoDialog();
        assertSame(screen, info.getOwnerActivity());
        String title = text(info, R.id.title_text);
        String block = shown(info, R.id.shoutcast_text);
        assertTrue(title, title.startsWith(item.title));
        // Only a live row shows the stream block.
        assertEquals(kind == AudioItem.Source.LIVE, block != null);

        // Second recreate, now with the info dialog open: it must come back as a new Dialog on the
        // new screen with the same texts.
        controller.recreate();
        screen = controller.get();
        host.run(300);

        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue("info dialog shown again", again != info && again.isShowing()
                && again.getOwnerActivity() == screen && again.findViewById(R.id.title_text) != null);
        assertEquals(title, text(again, R.id.title_text));
        assertEquals(block, shown(again, R.id.shoutcast_text));
        assertEquals(item.description, shown(again, R.id.description_text));
    }

    // ---- helpers

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        // Rows come from the screen's PlaylistAdapter, whose getItem result is cast to AudioItem.
        return (AudioItem) ((PlaylistAdapter) rows().getAdapter()).getItem(position);
    }

    /** The kinds of track the screen lists, in the order ASSET, REMOTE, LIVE. */
    private List<AudioItem.Source> kinds() {
        List<AudioItem.Source> kinds = new ArrayList<>();
        // The fixed order makes kinds() list ASSET, REMOTE, LIVE, skipping kinds with no row.
        for (AudioItem.Source kind : new AudioItem.Source[] { AudioItem.Source.ASSET, AudioItem.Source.REMOTE, AudioItem.Source.LIVE }) {
            if (positionOf(kind) >= 0) {
                kinds.add(kind);
            }
        }
        return kinds;
    }

    /**
     * Returns the first row whose source is kind, or -1 when none is, which kinds() uses to skip
     * that kind.
     */
    private int positionOf(AudioItem.Source kind) {
        for (int i = 0; i < rows().getAdapter().getItemCount(); i++) {
            if (item(i).source == kind) {
                return i;
            }
        }
        return -1;
    }

    /** The row's long press builds its context menu; its Track info entry is chosen. */
    private void chooseTrackInfo(int position) {
        // Builds the menu that a long press would show, by letting the row's view fill a
        // ContextMenuBuilder.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem entry = null;
        // If several entries share the group, the last one wins.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == GROUP_TRACK_INFO) {
                entry = menu.getItem(i);
            }
        }
        assertNotNull("Track info entry", entry);
        // The screen is expected to use the menu item id as the row position.
        assertEquals(position, entry.getItemId());
        // The choice goes straight to the screen's handler, as the menu would deliver it.
        screen.onContextItemSelected(entry);
    }

    /** Keeps the screens' fetches (AsyncTask's serial executor) from running until released. */
    private static CountDownLatch holdFetches() throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The serial executor runs one task at a time, so while this task waits on release every
        // fetch queued after it waits too.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            held.countDown();
            try {
                // A release that never comes still frees the executor after 20 s.
                release.await(20, TimeUnit.SECONDS);
            }
            catch (InterruptedException ignored) {
            }
        });
        // Returns only once the blocking task is running, so later fetches are sure to queue
        // behind it.
        assertTrue(held.await(20, TimeUnit.SECONDS));
        return release;
    }

    /** Waits until the fetches queued so far have run and their results have been delivered. */
    private void awaitFetches() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Because the executor is serial, this task runs only after every fetch queued before it;
        // the host.run that follows delivers their results on the main thread.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        host.run(100);
    }

    private Dialog awaitInfoDialog() {
        // The info dialog is recognised as the latest showing dialog with a title_text view, which
        // the progress dialog lacks.
        assertTrue("info dialog shown", host.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
        }, 10000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        // Returns the text even when the view is hidden; shown() is the variant that checks
        // visibility.
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    /** A row's text, or null when the dialog hides it. */
    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // INVISIBLE and GONE both count as hidden and give null.
        return view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : null;
    }

    private Object field(String name) throws Exception {
        // getDeclaredField looks only at the screen's own class, not its superclasses.
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    /** Connects one listener to the stream, so that the status page counts it. */
    private static HttpURLConnection listen(String streamUrl) throws Exception {
        HttpURLConnection listener = (HttpURLConnection) new URL(streamUrl).openConnection();
        InputStream in = listener.getInputStream();
        // Reading some bytes ensures the server has accepted and counted this listener before the
        // status page is read.
        assertTrue(in.read(new byte[64]) > 0);
        return listener;
    }

    /** The stream's status page fields, as the stand-in server gives them now. */
    private static String[] statusPage(String streamUrl) throws Exception {
        URL stream = new URL(streamUrl);
        // The status page sits at /7.html on the same host and port as the stream.
        HttpURLConnection page = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        try (InputStream in = page.getInputStream()) {
            byte[] body = new byte[4096];
            int n = 0;
            // Reads until end of stream or until the 4096-byte buffer is full; a longer page is
            // cut there.
            for (int r; (r = in.read(body, n, body.length - n)) > 0; ) {
                n += r;
            }
            return new String(body, 0, n, StandardCharsets.UTF_8).replaceAll("<[^>]*>", "").split(",", 7);
        }
        finally {
            page.disconnect();
        }
    }

    /** A station whose server is down: it answers every request with 503; counts them. */
    private static AtomicInteger refuseEveryRequest(ServerSocket station) {
        AtomicInteger requests = new AtomicInteger();
        Thread t = new Thread(() -> {
            // Runs until the socket is closed; accept then throws and the catch ends the thread.
            while (!station.isClosed()) {
                try (Socket s = station.accept()) {
                    // Each connection is counted as soon as it is accepted, before its request is
                    // read.
                    requests.incrementAndGet();
                    // Reads the request once, up to 4096 bytes, then answers 503 with an empty
                    // body.
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.0 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                }
                catch (Exception closed) {
                    return;
                }
            }
        });
        // As a daemon, the thread cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return requests;
    }
}
