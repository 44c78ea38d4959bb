/*
 * Runs each listed screen against DeviceHost, which holds the app's services, and checks the cache
 * through the track context menu. Each test opens the screen, waits for rows and the loaded map,
 * picks a remote row, selects menu entries by group id and advances the host until the cache, the
 * notification or the player reaches the expected state. Offered entries are compared as sets of
 * group ids from 11 up, and every MediaPlayer the app makes is recorded, so the last data source
 * shows whether a cached file or the URL was played. While StandInServer.holdFiles is set, a
 * download stays running, and the cancel test relies on this.
 */
package com.belvebex.onlinemusicnike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The download cache through each screen's track context menu: download (12), download and play
 * (11), cancel (13), play from the beginning (18) and delete (19), with the remote file of the
 * screen's playlist on the stand-in server. A row's menu is built as its long press builds it
 * (the adapter's listener, then onCreateTrackContextMenu) and its entries go to onContextItemSelected.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DownloadCacheTest {

    /**
     * Menu group ids that the screens give each entry.
     */
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, PLAY = 14,
            PAUSE = 16, STOP = 17, RESTART = 18, DELETE = 19;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The whole suite runs once for each screen class name.
        return Arrays.asList(new Object[][] {
            {"Audio445951"}, {"Audio445959"}, {"Audio445964"}, {"Audio445966"}, {"Audio446005"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    private DeviceHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private RecyclerView rows;

    public DownloadCacheTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new DeviceHost();
        // Records every player the app creates, in order, for lastSource.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start();
    }

    @After
    public void tearDown() {
        // The flag is static, so it is reset for the next test and screen.
        StandInServer.holdFiles = false;
        if (controller != null)
            controller.pause().stop().destroy();
        // The host's services outlive the activity, so each one is destroyed by hand.
        host.service(AudioService.class).onDestroy();
        host.service(AudioCacheService.class).onDestroy();
        host.service(FileDownloader.class).onDestroy();
        // Clears the static map so that the next run reloads it from its file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Opens the screen from its launcher intent and waits for its rows and its cache sync. */
    private void start() throws Exception {
        // The screen class is loaded by name from this package.
        Class<? extends Activity> type = Class.forName("com.belvebex.onlinemusicnike." + screen).asSubclass(Activity.class);
        // A launcher intent opens the screen the way the device would.
        controller = Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, type.getName())).setup();
        activity = controller.get();
        rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waits up to 10 s for an adapter, a laid-out remote row and a loaded audio_cache.dat map.
        assertTrue(host.runUntil(() -> remoteRow() >= 0 && row(remoteRow()) != null
                && AudioCacheService.getCacheMap("audio_cache.dat") != null, 10000));
        host.run(100);
    }

    private AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(position);
    }

    /** The first row with a remote file, -1 while there is none. */
    private int remoteRow() {
        if (rows.getAdapter() == null)
            return -1;
        // Live sources are never offered a download, so only a non-live downloadable item counts.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++)
            if (item(i).isDownloadable() && !item(i).source.isLive())
                return i;
        return -1;
    }

    private View row(int position) {
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(position);
        // Null when the row has no view laid out.
        return holder != null ? holder.itemView : null;
    }

    /** The row's context menu as its long press builds it. */
    private ContextMenuBuilder menu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu calls the view's listener, which fills the menu.
        row(position).createContextMenu(menu);
        return menu;
    }

    private Set<Integer> groups(int position) {
        ContextMenuBuilder menu = menu(position);
        Set<Integer> groups = new TreeSet<>();
        // Entries below group 11 are left out, so only the cache and playback entries are
        // compared.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() >= DOWNLOAD_AND_PLAY)
                groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    /** Picks the entry of the group from the row's context menu, which must offer it. */
    private void select(int position, int group) {
        ContextMenuBuilder menu = menu(position);
        MenuItem chosen = null;
        // When a group has several entries, the last one is chosen.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                chosen = menu.getItem(i);
        assertNotNull("entry " + group + " in " + groups(position), chosen);
        // A true result means the screen handled the entry.
        assertTrue(activity.onContextItemSelected(chosen));
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private boolean downloadNotified() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Finds the notification by its id, so any text counts.
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    /** The data source of the last media player the app made. */
    private DataSource lastSource() {
        // Null before any player was made.
        return players.isEmpty() ? null : shadowOf(players.get(players.size() - 1)).getDataSource();
    }

    private static Set<Integer> set(Integer... groups) {
        return new TreeSet<>(Arrays.asList(groups));
    }

    /** Leaves the screen and opens it again; the services go on. */
    private void restart() throws Exception {
        // Only the activity goes; the host keeps its services and the cache map.
        controller.pause().stop().destroy();
        start();
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the server's copy so the cached bytes can be compared with it.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    @Test
    public void downloadShowsItsNotificationThenTheTrackPlaysFromTheCachedFile() throws Exception {
        int position = remoteRow();
        String url = item(position).url;
        // Before any download: download and play, download, and play.
        assertEquals(set(DOWNLOAD_AND_PLAY, DOWNLOAD, PLAY), groups(position));

        select(position, DOWNLOAD);
        assertTrue(downloadNotified());
        assertTrue(host.runUntil(() -> cache().isDownloaded(url), 5000));
        // The download notification goes away once the download ends.
        assertTrue(host.runUntil(() -> !downloadNotified(), 2000));
        String path = cache().getFilePath(url);
        assertArrayEquals(fetch(url), Files.readAllBytes(new File(path).toPath()));
        // Once cached: play and delete.
        assertEquals(set(PLAY, DELETE), groups(position));

        row(position).performClick();
        assertTrue(host.runUntil(() -> player().isPlaying(), 3000));
        // The player's source is the cached path, not the URL.
        assertEquals(DataSource.toDataSource(path), lastSource());
        assertFalse(player().isStreaming());
    }

    @Test
    public void onlyRemoteFilesOfferADownload() {
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            Set<Integer> groups = groups(i);
            boolean remote = item(i).isDownloadable() && !item(i).source.isLive();
            // The URL is the failure message, so a failing row is named.
            assertEquals(item(i).url, remote, groups.contains(DOWNLOAD_AND_PLAY));
            assertEquals(item(i).url, remote, groups.contains(DOWNLOAD));
            assertFalse(groups.contains(CANCEL));
            assertFalse(groups.contains(DELETE));
        }
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileOnceDownloadedAndRestartsIt() {
        int position = remoteRow();
        String url = item(position).url;
        select(position, DOWNLOAD_AND_PLAY);
        // Download and play shows the download notification first.
        assertTrue(downloadNotified());
        // No player is made until the download ends.
        assertTrue(players.isEmpty());
        assertTrue(host.runUntil(() -> player().isPlaying(), 5000));
        assertTrue(cache().isDownloaded(url));
        assertEquals(DataSource.toDataSource(cache().getFilePath(url)), lastSource());
        // the current track offers pause, stop and restart; the others play
        assertEquals(set(PAUSE, STOP, RESTART, DELETE), groups(position));
        // Any other row: row 0, or row 1 when the remote row is 0.
        int other = position == 0 ? 1 : 0;
        assertTrue(groups(other).contains(PLAY));
        assertFalse(groups(other).contains(STOP));

        host.run(600);
        // 600 ms of playback puts the position at 500 or more.
        assertTrue(player().getPosition() >= 500);
        select(position, RESTART);
        host.run(1);
        // Restart seeks back, so the position is under 100 after a single host step.
        assertTrue(player().getPosition() < 100);
        assertTrue(player().isPlaying());
    }

    @Test
    public void cancelStopsARunningDownloadAndALaterDownloadRuns() {
        // Keeps the download running until it is cancelled.
        StandInServer.holdFiles = true;
        int position = remoteRow();
        String url = item(position).url;
        select(position, DOWNLOAD);
        assertTrue(host.runUntil(() -> cache().getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING, 3000));
        // The path is taken while downloading, so both it and its .part file can be checked later.
        String path = cache().getFilePath(url);
        assertTrue(downloadNotified());
        // A running download offers cancel.
        assertTrue(groups(position).contains(CANCEL));

        select(position, CANCEL);
        // a cancel is told at once, not once the server has sent the rest
        assertTrue(host.runUntil(() -> cache().getCacheItem(url).state == CacheItem.CacheState.CANCELLED, 2000));
        assertFalse(cache().isDownloaded(url));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(downloadNotified());
        // After the cancel, the same entries are offered as before any download.
        assertEquals(set(DOWNLOAD_AND_PLAY, DOWNLOAD, PLAY), groups(position));

        // the cancel holds only for the download it was made for
        StandInServer.holdFiles = false;
        // holdFiles is now off, so this download completes.
        select(position, DOWNLOAD);
        assertTrue(host.runUntil(() -> cache().isDownloaded(url), 5000));
        assertTrue(new File(path).exists());
    }

    @Test
    public void aDownloadedTrackOffersDeleteWhilePlayingUntilItsFileIsGone() throws Exception {
        int position = remoteRow();
        String url = item(position).url;
        select(position, DOWNLOAD);
        assertTrue(host.runUntil(() -> cache().isDownloaded(url), 5000));
        String path = cache().getFilePath(url);
        row(position).performClick();
        assertTrue(host.runUntil(() -> player().isPlaying(), 3000));

        // back on the screen, its cache sync marks the track as playing: it is still downloaded
        restart();
        // PLAYING is the cache state that the sync gives the current track.
        assertTrue(host.runUntil(() -> cache().getCacheItem(url).state == CacheItem.CacheState.PLAYING, 2000));
        assertEquals(set(PAUSE, STOP, RESTART, DELETE), groups(position));

        // Deleting is allowed while the track plays.
        select(position, DELETE);
        assertTrue(host.runUntil(() -> !cache().isDownloaded(url), 3000));
        assertFalse(new File(path).exists());
        // The playing track keeps pause, stop and restart, and is offered a download again.
        assertEquals(set(DOWNLOAD_AND_PLAY, DOWNLOAD, PAUSE, STOP, RESTART), groups(position));
    }

    @Test
    public void aDownloadWhoseFileWentIsOfferedAgainAndStreamed() throws Exception {
        int position = remoteRow();
        String url = item(position).url;
        select(position, DOWNLOAD);
        assertTrue(host.runUntil(() -> cache().isDownloaded(url), 5000));
        // Removed without the cache knowing, so the map still lists it as downloaded.
        assertTrue(new File(cache().getFilePath(url)).delete());

        restart();
        // Reopening the screen syncs the map with the files on disk.
        assertTrue(host.runUntil(() -> !cache().isDownloaded(url), 2000));
        assertEquals(set(DOWNLOAD_AND_PLAY, DOWNLOAD, PLAY), groups(position));
        row(position).performClick();
        assertTrue(host.runUntil(() -> player().isPlaying(), 3000));
        // With no file, the player streams the URL.
        assertEquals(DataSource.toDataSource(url), lastSource());
        assertTrue(player().isStreaming());
    }
}
