/*
 * Drives each screen class through Robolectric, once per parameter row of screen name, row count,
 * asset row and remote row, and checks playback both in the bound AudioService and in the views.
 * setUp registers a local broadcast receiver that records each state extra into states, then
 * launches the screen and waits through DeviceHost.runUntil until the rows are laid out and the
 * service has a playlist. Helpers find rows, texts and indicator images, open menus and wait on
 * conditions that give the recorded states when they fail. tearDown destroys the activity and
 * unregisters the recorder so that neither carries over into the next screen's run.
 */
package com.belvebex.onlinemusicnike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.belvebex.onlinemusicnike.standin.DeviceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Playback as each screen offers it: a tapped row plays, the play/pause, previous and next
 * buttons, the seek bar and times, Stop, shuffle and repeat (indicators and options menu, kept
 * across restarts), Share (options menu and a row's context menu) and Go to current track.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Package prefix to which class names, actions and extras are appended, so Class.forName(X +
     * screen) needs the screen name exactly as the parameters give it.
     */
    private static final String X = "com.belvebex.onlinemusicnike.";
    /** The context menu group of a row's Share entry. */
    private static final int SHARE_GROUP = 4;

    /**
     * The name pattern puts the screen name in each run's name, so a failure shows which screen it
     * came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each inner array holds the four constructor arguments in order; Audio445966 has no
        // bundled track, so its assetRow is -1 and its fileRow falls back to its remote row.
        return Arrays.asList(new Object[][] {
            // screen, rows, the row of a bundled (asset) track or -1, the row of a remote file
            { "Audio445951", 3, 0, 2 },
            { "Audio445959", 3, 2, 0 },
            { "Audio445964", 3, 0, 2 },
            { "Audio445966", 2, -1, 1 },
            { "Audio446005", 3, 0, 1 },
        });
    }

    private final String screen;
    private final int rowCount;
    /**
     * Stays -1 for a screen without a bundled track; shareAndGoToCurrentTrackTellWhatPlays skips
     * its bundled-track part in that case.
     */
    private final int assetRow;
    private final int remoteRow;
    /** A row of a file track (not a live stream). */
    private final int fileRow;

    /**
     * The one Robolectric application, whose LocalBroadcastManager instance the screen and this
     * test both use.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * States in arrival order since setUp; tests compare the whole list or clear it before a phase
     * whose states they check.
     */
    private final List<String> states = new ArrayList<>();
    private final BroadcastReceiver stateRecorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Records the STATE extra of every STATE_CHANGED broadcast, so a repeat of the same
            // state shows as two entries.
            states.add(intent.getStringExtra(X + "extra.STATE"));
        }
    };

    public PlaybackTest(String screen, int rowCount, int assetRow, int remoteRow) {
        this.screen = screen;
        this.rowCount = rowCount;
        this.assetRow = assetRow;
        this.remoteRow = remoteRow;
        // For Audio445966 (assetRow -1, remoteRow 1) fileRow is 1; for Audio445951 (assetRow 0) it
        // is 0.
        this.fileRow = (assetRow >= 0 ? assetRow : remoteRow);
    }

    @Before
    public void setUp() throws Exception {
        // Created before start, because awaitRows and service() go through the host.
        host = new DeviceHost();
        IntentFilter filter = new IntentFilter(X + "broadcast.STATE_CHANGED");
        // LocalBroadcastManager needs every category of an intent to be in the filter, so the
        // default category lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the screen starts, so states sent during launch are recorded too.
        LocalBroadcastManager.getInstance(app).registerReceiver(stateRecorder, filter);
        // Toasts are cleared so getTextOfLatestToast and shownToastCount see only this test's
        // toasts.
        ShadowToast.reset();
        start();
    }

    @After
    public void tearDown() {
        // The screen's receivers would otherwise outlive the test in the shared broadcast manager.
        if (controller != null) {
            // Walks the activity down the lifecycle in order; restart may already have replaced
            // the controller, so this closes whichever one is current.
            controller.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(stateRecorder);
    }

    /** Starts the screen from its launcher intent and waits for its rows and the bound service. */
    private void start() throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(X + screen).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its views exist and are
        // laid out before awaitRows.
        controller = Robolectric.buildActivity(cls, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, cls.getName())).setup();
        activity = controller.get();
        awaitRows();
    }

    private void awaitRows() {
        final RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waits up to 10000 ms for the adapter count and the laid-out children to both equal
        // rowCount, so that row(position) finds a view for every position, and for the service to
        // hold a playlist.
        assertTrue(screen + " shows its rows", host.runUntil(() -> rows.getAdapter() != null
                && rows.getAdapter().getItemCount() == rowCount && rows.getChildCount() == rowCount
                && service().getPlaylist() != null, 10000));
    }

    private void restart() throws ClassNotFoundException {
        // Unlike recreate, the old activity is destroyed without saved state, so whatever the new
        // screen shows must come from outside the old activity.
        controller.pause().stop().destroy();
        start();
    }

    private void recreate() {
        // recreate passes the saved instance state on, and controller.get() then returns the new
        // instance, which is why activity is reassigned.
        controller.recreate();
        activity = controller.get();
        awaitRows();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private View row(int position) {
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewByPosition returns null for a position that is not laid out; awaitRows makes
        // every row laid out first.
        return rows.getLayoutManager().findViewByPosition(position);
    }

    private String rowTitle(int position) {
        return String.valueOf(((TextView) row(position).findViewById(R.id.title_text)).getText());
    }

    private AudioItem rowItem(int position) {
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // The item comes from the adapter, not from the row view, so tests can read its url and
        // source.
        return (AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(position);
    }

    private String shown(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    private void until(String what, BooleanSupplier condition) {
        // Waits up to 5000 ms; the failure message includes the states recorded so far.
        assertTrue(what + " (states " + states + ")", host.runUntil(condition, 5000));
    }

    /** Waits until the service is in state with the track of the title, and the screen shows it. */
    private void awaitTrack(final AudioService.PlaybackState state, final String title) {
        // All three must hold at once: service state, service title and the title the screen
        // shows.
        until(state + " " + title, () -> service().getPlaybackState() == state
                && title.equals(service().getTrackTitle()) && title.equals(shown(R.id.track_title)));
    }

    private void tap(int position) {
        String title = rowTitle(position);
        // performClick returns true only when the row has a click listener.
        assertTrue(row(position).performClick());
        awaitTrack(AudioService.PlaybackState.Playing, title);
    }

    /** The options menu as it opens: created, then prepared. */
    private Menu optionsMenu() {
        // A fresh menu each time; onPrepareOptionsMenu runs after onCreateOptionsMenu as the
        // framework orders them, so checked states set while preparing are seen.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The indicators and the options menu show "repeat current song" and shuffle on. */
    private void assertRepeatOneAndShuffleShown(int on) {
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        assertEquals(on, colorOf(R.id.indicator_shuffle));
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    private void choose(int menuItemId) {
        shadowOf(activity).clickMenuItem(menuItemId);
    }

    /** The text of the ACTION_SEND that the screen started last. */
    private String sharedText() {
        // getNextStartedActivity takes the intent out of the shadow's queue, so a second call sees
        // the next start, not the same one again.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("an activity was started", started);
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("text/plain", started.getType());
        return started.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Builds the row's context menu as its long press does, and picks Share from it. */
    private String shareRow(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem share = null;
        // The loop keeps the last item in SHARE_GROUP; the asserts that follow check its title and
        // that its item id is the row's position.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == SHARE_GROUP) {
                share = menu.getItem(i);
            }
        }
        assertNotNull("the row's menu offers Share", share);
        assertEquals(app.getString(R.string.audio_context_menu_share), String.valueOf(share.getTitle()));
        assertEquals(position, share.getItemId());
        // The screen handles the pick as if it came from the framework, which then starts the
        // ACTION_SEND read by sharedText.
        activity.onContextItemSelected(share);
        return sharedText();
    }

    private int drawableOf(int id) {
        // getCreatedFromResId gives the drawable resource the image was inflated from, so it can
        // be compared with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int colorOf(int id) {
        // The indicator's tint is read from its PorterDuffColorFilter; the cast fails if a
        // different filter is set.
        return shadowOf((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }

    /** Runs until the elapsed time has gone off, on and off again. */
    private void awaitBlinking() {
        // Three waits in turn prove that the elapsed time toggles, not just that it is hidden.
        until("the elapsed time blinks off", () -> !visible(R.id.time_current));
        until("and on", () -> visible(R.id.time_current));
        until("and off", () -> !visible(R.id.time_current));
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        String title = rowTitle(fileRow);
        // Before any tap the title view shows the no_track string.
        assertEquals(app.getString(R.string.no_track), shown(R.id.track_title));
        tap(fileRow);
        // Exactly Preparing then Playing since setUp: one tap prepares the track once.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        // Playlist ids start with the screen name and a slash.
        assertTrue(service().getPlaylist().id.startsWith(screen + "/"));
        assertEquals(fileRow, service().getPlaylist().getCurrentIndex());
        assertEquals(title, shown(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        // The total time follows the host's track length, as the seek bar's max equals
        // DeviceHost.TRACK_MILLIS.
        assertEquals("0:02", shown(R.id.time_total));
    }

    @Test
    public void seekBarAndTimesFollowThePositionAndPauseBlinksTheElapsedTime() {
        String title = rowTitle(fileRow);
        tap(fileRow);
        SeekBar bar = seekBar();
        assertTrue(bar.isEnabled());
        assertEquals(DeviceHost.TRACK_MILLIS, bar.getMax());
        until("the elapsed time follows", () -> "0:01".equals(shown(R.id.time_current)));
        // "0:01" means the progress is in milliseconds between 1000 and 1999.
        assertTrue(bar.getProgress() >= 1000 && bar.getProgress() < 2000);

        // Dragging the thumb back seeks the track.
        bar.setProgress(200);
        // setProgress alone does not call the listener here, so it is called with fromUser true,
        // as a drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 200, true);
        // The position after seeking to 200 stays under 1000 ms, which is why the elapsed time
        // then reads "0:00".
        until("the track seeks", () -> service().getPosition() >= 200 && service().getPosition() < 1000);
        assertEquals("0:00", shown(R.id.time_current));

        click(R.id.pause);
        awaitTrack(AudioService.PlaybackState.Paused, title);
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        int pausedAt = service().getPosition();
        awaitBlinking();
        // The position is unchanged after a full off, on, off cycle, so pausing holds the position
        // while the time blinks.
        assertEquals(pausedAt, service().getPosition());

        // A recreated screen shows the paused track and blinks on; the screen it replaced blinks
        // no more.
        View replacedTime = activity.findViewById(R.id.time_current);
        recreate();
        until("the paused track shown", () -> title.equals(shown(R.id.track_title)));
        assertTrue(visible(R.id.play));
        assertEquals("0:02", shown(R.id.time_total));
        assertEquals(pausedAt, seekBar().getProgress());
        awaitBlinking();
        // Three 500 ms steps of the main looper leave the replaced view visible, so no blink runs
        // on it any more.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, replacedTime.getVisibility());
        }

        // Cleared so that only the states of the resume are compared.
        states.clear();
        click(R.id.play);
        awaitTrack(AudioService.PlaybackState.Playing, title);
        assertEquals("resumed, not prepared again", Arrays.asList("Playing"), states);
        assertTrue(visible(R.id.time_current));
        assertTrue(visible(R.id.pause));
        until("the elapsed time follows again", () -> "0:01".equals(shown(R.id.time_current)));
        assertTrue(visible(R.id.time_current));
    }

    @Test
    public void playPreviousNextAndStopFromTheOptionsMenu() {
        // With no track chosen, Play starts the first one.
        click(R.id.play);
        awaitTrack(AudioService.PlaybackState.Playing, rowTitle(0));
        click(R.id.next);
        awaitTrack(AudioService.PlaybackState.Playing, rowTitle(1));
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        click(R.id.prev);
        awaitTrack(AudioService.PlaybackState.Playing, rowTitle(0));

        // Stop comes from the options menu, not from a button.
        choose(R.id.stop);
        until("stopped", () -> service().getPlaybackState() == AudioService.PlaybackState.Stopped);
        // A short run lets the screen handle the stop before its views are checked.
        host.run(100);
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        assertEquals("0:00", shown(R.id.time_current));
        assertEquals(0, seekBar().getProgress());
        // After Stop the title view is empty, unlike at start where it shows no_track.
        assertEquals("", shown(R.id.track_title));

        // Play starts the stopped track again.
        click(R.id.play);
        awaitTrack(AudioService.PlaybackState.Playing, rowTitle(0));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreShownAndKept() throws Exception {
        // off is the repeat indicator's tint before any mode is set; shuffle starts with the same
        // tint.
        int off = colorOf(R.id.indicator_repeat);
        assertEquals(off, colorOf(R.id.indicator_shuffle));
        // Each click moves repeat one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
        // toast for each step.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        int on = colorOf(R.id.indicator_repeat);
        assertFalse("an active mode is drawn apart", on == off);
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
        // Both active repeat modes use the same tint; only the drawable tells them apart.
        assertEquals(on, colorOf(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        assertEquals(off, colorOf(R.id.indicator_repeat));

        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(on, colorOf(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(off, colorOf(R.id.indicator_shuffle));

        // The options menu sets them without a toast.
        int toasts = ShadowToast.shownToastCount();
        choose(R.id.repeat_mode_single);
        choose(R.id.shuffle_mode_on);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertRepeatOneAndShuffleShown(on);

        // The modes outlive a recreate with saved state.
        recreate();
        assertRepeatOneAndShuffleShown(on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        // And a full restart without saved state.
        restart();
        assertRepeatOneAndShuffleShown(on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

        // The track played repeats.
        String title = rowTitle(fileRow);
        tap(fileRow);
        // Cleared after the tap so that the Preparing found next comes from the repeat, not from
        // the tap.
        states.clear();
        until("played again", () -> states.contains("Preparing") && service().isPlaying());
        assertEquals(title, service().getTrackTitle());
    }

    @Test
    public void shuffledNextPlaysEachTrackOnceWhileTheRowsStayInPlace() {
        // The row titles before shuffling, to show afterwards that shuffle does not reorder the
        // rows.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rowCount; i++) {
            rows.add(rowTitle(i));
        }
        tap(0);
        click(R.id.indicator_shuffle);
        // A short run lets the shuffle take effect before Next is pressed.
        host.run(100);
        // played.add returns false for a title already played, which fails the assert.
        Set<String> played = new HashSet<>(Arrays.asList(rowTitle(0)));
        // rowCount - 1 presses of Next after the tapped row cover every row once.
        for (int i = 1; i < rowCount; i++) {
            // Taken before the click, so the wait can tell that Next changed the track.
            final String before = service().getTrackTitle();
            click(R.id.next);
            until("Next plays another track", () -> service().getPlaybackState() == AudioService.PlaybackState.Playing
                    && !before.equals(service().getTrackTitle()));
            assertTrue("each track once", played.add(service().getTrackTitle()));
        }
        for (int i = 0; i < rowCount; i++) {
            assertEquals("row " + i, rows.get(i), rowTitle(i));
        }
        // A tapped row plays the track it shows.
        tap(rowCount - 1);
    }

    @Test
    public void shareAndGoToCurrentTrackTellWhatPlays() {
        // With nothing playing, Share shares the app name and Go to current track shows a toast.
        choose(R.id.share);
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), sharedText());
        choose(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // A remote track is shared with its URL, from its row and while it plays.
        AudioItem remote = rowItem(remoteRow);
        assertTrue(remote.url.startsWith("http://localhost:8765/"));
        // A remote track's share text is its title, a space and its url.
        String remoteText = app.getString(R.string.listening_to, remote.title + " " + remote.url);
        assertEquals(remoteText, shareRow(remoteRow));
        tap(remoteRow);
        choose(R.id.share);
        assertEquals(remoteText, sharedText());

        // A bundled track by its title alone.
        if (assetRow >= 0) {
            String assetText = app.getString(R.string.listening_to, rowTitle(assetRow));
            assertEquals(assetText, shareRow(assetRow));
            tap(assetRow);
            choose(R.id.share);
            assertEquals(assetText, sharedText());
        }
    }

    @Test
    public void aLiveStreamPlaysOnPastATracksLength() {
        // Only LIVE rows are tapped; for a screen without one the test checks nothing.
        for (int i = 0; i < rowCount; i++) {
            if (rowItem(i).source == AudioItem.Source.LIVE) {
                tap(i);
                // A position beyond twice the track length shows that the stream did not stop
                // where a file track would have.
                until("the stream plays on", () -> service().getPosition() > 2 * DeviceHost.TRACK_MILLIS);
                awaitTrack(AudioService.PlaybackState.Playing, rowTitle(i));
            }
        }
    }

    @Test
    public void aTrackThatCannotPlayShowsTheError() {
        AudioItem remote = rowItem(remoteRow);
        // The shadow player throws this IOException when given that url, so preparing the track
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote.url), new IOException("unreachable"));
        // Clicked directly, not through tap, since tap would wait for Playing.
        assertTrue(row(remoteRow).performClick());
        until("stopped", () -> states.contains("Stopped"));
        // A short run lets the screen take the Stopped state before its views are checked.
        host.run(100);
        assertEquals(app.getString(R.string.unable_to_play, remote.title), shown(R.id.track_title));
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
    }
}
