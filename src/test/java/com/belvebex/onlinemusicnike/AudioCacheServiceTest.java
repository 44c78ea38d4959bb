/*
 * Drives AudioCacheService through its public calls and start intents, and runs every service it
 * starts by hand. drain pops each started intent from Robolectric's record, runs FileDownloader on
 * one shared instance and the loader, saver and updater on fresh ones, then idles the main looper
 * so their broadcasts arrive and may start more work. A local HttpServer serves one complete file
 * and one that never ends, and every cache broadcast is recorded in order for lastBroadcast to
 * search. The static cache map is cleared between tests, so each starts from the saved file or
 * from nothing.
 */
package com.belvebex.onlinemusicnike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as the screens use it (bound, then switchFile("audio_cache.dat")), with the
 * IntentServices it starts run by hand and a local HTTP server for the downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the extra keys that the service's intents carry.
     */
    private static final String EXTRA = "com.belvebex.onlinemusicnike.extra.";
    private static final String BROADCAST = "com.belvebex.onlinemusicnike.AudioCache.broadcast.";
    /**
     * Filled with i mod 256 in setUp, so a byte-for-byte comparison catches any lost, doubled or
     * reordered chunk.
     */
    private static final byte[] TONE = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Counted down in tearDown to let the stall handler leave its loop.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private FileDownloader downloader;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < TONE.length; i++)
            TONE[i] = (byte) i;
        // Port 0 takes any free port; base is built from the port that was given.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/tone.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, TONE.length);
            exchange.getResponseBody().write(TONE);
            exchange.close();
        });
        // sends a byte now and then and never finishes
        server.createContext("/files/stall.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Declares a million bytes but sends one every 50 ms, so the download keeps running
            // until release.
            exchange.sendResponseHeaders(200, 1000000);
            OutputStream out = exchange.getResponseBody();
            try {
                do {
                    out.write(0);
                    out.flush();
                } while (!release.await(50, TimeUnit.MILLISECONDS));
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        // A thread pool lets a stalled handler run alongside other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ERROR", "DELETED", "DOWNLOADING", "DOWNLOADED", "LOADED", "SAVED", "CANCELLED"})
            filter.addAction(BROADCAST + name);
        // The filter carries the default category so that broadcasts carrying it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        bind();
    }

    @After
    public void tearDown() {
        // Released before the server stops, so the stalled handler thread can end.
        release.countDown();
        server.stop(0);
        controller.destroy();
        if (downloader != null)
            downloader.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The map is static and keyed by file name, so without this the next test would see this
        // test's entries.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Binds a new service the way the screens' cacheConnection does. */
    private void bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        service = binder.service.get();
        // switchFile starts the loader, and drain runs it so the map is loaded before the test
        // goes on.
        service.switchFile("audio_cache.dat");
        drain();
    }

    /** Hands every service the cache service started to a fresh instance, then runs the main looper. */
    private void drain() {
        Intent next;
        // Robolectric only records started services, so each one is run here; the idle after it
        // may record more, which the loop then picks up.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            // One FileDownloader instance is kept so that a cancel reaches the download it is
            // running.
            if (name.equals(FileDownloader.class.getName()))
                downloader().onHandleIntent(next);
            else if (name.equals(AudioCacheLoader.class.getName()))
                Robolectric.buildIntentService(AudioCacheLoader.class, next).create().handleIntent();
            else if (name.equals(AudioCacheSaver.class.getName()))
                Robolectric.buildIntentService(AudioCacheSaver.class, next).create().handleIntent();
            else if (name.equals(AudioCacheUpdater.class.getName()))
                Robolectric.buildIntentService(AudioCacheUpdater.class, next).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Also delivers queued broadcasts when no service was started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FileDownloader downloader() {
        // Created lazily without synchronisation, so a test that uses it from two threads must
        // create it first.
        if (downloader == null)
            downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        return downloader;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 5 s and drains each time, so service replies can make the
        // condition true.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            drain();
        }
    }

    private Intent lastBroadcast(String name) {
        // Searches newest first, so a repeated broadcast gives its latest intent.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if ((BROADCAST + name).equals(broadcasts.get(i).getAction()))
                return broadcasts.get(i);
        return null;
    }

    @Test
    public void downloadLandsInTheCacheFolderIsSavedReloadedAndDeleted() throws Exception {
        String url = base + "tone.wav";
        Intent download = new Intent("com.belvebex.onlinemusicnike.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(EXTRA + "FROM_URI", url);
        download.putExtra(EXTRA + "AUTOPLAY", false);
        // Start id 1; drain then runs the download, its end and the save that follows it.
        controller.withIntent(download).startCommand(0, 1);
        drain();

        Intent downloaded = lastBroadcast("DOWNLOADED");
        assertNotNull(downloaded);
        String path = service.getFilePath(url);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(service.isDownloaded(url));
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // the screens look the path up by the item's file name
        assertEquals(path, service.getFilePath(item.fileName));
        File file = new File(path);
        // Downloads go into a folder named audio_cache.
        assertEquals("audio_cache", file.getParentFile().getName());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        // the last download's end saved the map
        assertNotNull(lastBroadcast("SAVED"));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // a new service loads the saved map
        controller.destroy();
        // Clearing the static map forces the new service to load from audio_cache.dat instead of
        // reusing what is in memory.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        bind();
        assertEquals("audio_cache.dat", lastBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded(url));
        assertEquals(path, service.getFilePath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);

        // The delete finishes later, so the test waits for DELETED before checking the file.
        assertTrue(service.deleteFile(url));
        await(() -> lastBroadcast("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        // A deleted entry stays in the map, in state READY.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        final String url = base + "stall.wav";
        assertTrue(service.startDownload(url, false, false, null));
        // The DOWNLOAD request that startDownload recorded.
        final Intent request = shadowOf(app).getNextStartedService();
        // The stalled response never ends, so the download runs on its own thread while the test
        // goes on.
        Thread running = new Thread(() -> downloader().onHandleIntent(request));
        // Created here first so the two threads cannot each make their own instance.
        downloader();
        running.start();
        await(() -> lastBroadcast("DOWNLOADING") != null);
        String path = service.getFilePath(url);

        service.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.belvebex.onlinemusicnike.FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel goes to onStartCommand of the busy instance, because its onHandleIntent is
        // still inside the download.
        downloader.onStartCommand(cancel, 0, 2);
        running.join(5000);
        assertFalse(running.isAlive());
        await(() -> service.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isDownloaded(url));
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file is left behind.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void missingFileGivesTheErrorBroadcast() {
        String url = base + "missing.wav";
        // Cleared so that the ERROR found belongs to this download.
        broadcasts.clear();
        assertTrue(service.download(url));
        drain();

        Intent error = lastBroadcast("ERROR");
        assertNotNull(error);
        assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
        // The server has no handler for missing.wav, so it answers 404, and the message carries
        // that code.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void aRequestForACachedFileLeavesTheForeground() {
        String url = base + "tone.wav";
        assertTrue(service.download(url));
        drain();
        assertTrue(service.isDownloaded(url));
        // The finished download took the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // nothing is fetched, so nothing is left to bring the download notification down
        assertTrue(service.download(url));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadForTheCacheFileLeftBehindIsReleased() {
        String url = base + "missing.wav";
        assertTrue(service.download(url));
        // the screen moves to another cache file before the download ends
        service.switchFile("other_cache.dat");
        // drain runs the failing download only after the switch.
        drain();
        assertTrue(shadowOf(service).isForegroundStopped());

        // the address is no longer taken as pending: a new request downloads it
        assertTrue(service.download(url));
        // The next recorded start is a FileDownloader, so the address is fetched again.
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aChangeMadeWhileTheMapIsBeingSavedIsSavedToo() throws Exception {
        String url = base + "tone.wav";
        assertTrue(service.download(url));
        // Runs the download without drain so that the save it starts can be run step by step.
        downloader().onHandleIntent(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        // the download's end starts a save, and the file goes after the saver wrote the map but
        // before its SAVED reply arrives
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        // LocalBroadcastManager posts its delivery to the main looper, so SAVED is still queued
        // after this call.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(5);
        // If isDownloaded reads false after the reload below, this change was written even though
        // it came after the save.
        service.setSaved(url, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(lastBroadcast("SAVED"));

        // the service saves the change when it goes, and a new one reads it back
        controller.destroy();
        drain();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        bind();
        assertFalse(service.isDownloaded(url));
    }
}
