/*
 * Runs each of five screens, loaded by class name from the parameters, through the row
 * context-menu entries that set a track as the ringtone, notification sound or alarm sound. setUp
 * launches the screen under Robolectric, waits until its RecyclerView shows enough rows, and
 * starts with external storage mounted and write-settings refused. Each test then grants or
 * refuses the app op and the storage permission to walk through the screen's dialogs, the settings
 * page and the permission prompt. Results are read from mediaStore's rows, RingtoneManager's
 * default URIs, toasts and the services started. tearDown closes the screen and the host's
 * services and resets static state that would carry into the next run.
 */
package com.belvebex.onlinemusicnike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.belvebex.onlinemusicnike.standin.DeviceHost;
import com.belvebex.onlinemusicnike.standin.MediaStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;

/** Set as ringtone, notification sound or alarm sound, from a row's context menu, on each screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {

    /** Menu groups, the RingtoneManager type each one sets, and its name in the refusals. */
    private static final int[] GROUPS = { 1, 2, 3 };
    /**
     * GROUPS, TYPES and NAMES are read with the same index, so their order must match.
     */
    private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
    private static final int[] NAMES = { R.string.ringtone, R.string.notification_sound, R.string.alarm_sound };
    /**
     * The only permission the screens' prompts may ask for, as answerStoragePrompt checks.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * {0} labels each run with the screen's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row gives the screen's simple class name, a title that can be set as a sound, a
        // remote row's title, and a live row's title or null. On Audio445966 the track title and
        // the remote title are the same row.
        return Arrays.asList(new Object[][] {
            { "Audio445951", "Morning tone", "Evening tone", "Stand-in radio" },
            { "Audio445959", "Intro tone", "Episode 2", null },
            { "Audio445964", "High tone", "Middle tone", null },
            { "Audio445966", "Night tone", "Night tone", "Stand-in radio" },
            { "Audio446005", "Favourite tone", "Evening tone", "Stand-in radio" },
        });
    }

    private final String screenName;
    /** A row that can be set as a sound, a remote file's row, and a live stream's row (null when the screen has none). */
    private final String trackTitle;
    private final String remoteTitle;
    private final String liveTitle;

    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceHost host;
    private MediaStoreStandIn mediaStore;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private RecyclerView rows;

    public RingtoneTest(String screenName, String trackTitle, String remoteTitle, String liveTitle) {
        this.screenName = screenName;
        this.trackTitle = trackTitle;
        this.remoteTitle = remoteTitle;
        this.liveTitle = liveTitle;
    }

    @Before
    public void setUp() throws Exception {
        host = new DeviceHost();
        mediaStore = host.mediaStore;
        // Every test starts with storage mounted and write-settings refused; a test that wants to
        // skip the settings question grants it itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(false);
        // The screen is loaded by name from the app package and launched as the launcher would
        // launch it, with ACTION_MAIN and CATEGORY_LAUNCHER.
        Class<? extends Activity> cls = Class.forName("com.belvebex.onlinemusicnike." + screenName).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(cls, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, cls.getName())).setup();
        screen = controller.get();
        rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // The Podcasts screen's list grows once its feed is read: wait for the feed's rows too.
        final int count = "Audio445959".equals(screenName) ? 3 : 2;
        // Both the adapter's count and the laid-out children must reach count, because rowOf only
        // searches attached child views.
        assertTrue(host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() >= count
                && rows.getChildCount() >= count, 10000));
        host.run(200);
    }

    @After
    public void tearDown() {
        // Takes the activity through pause, stop and destroy so that its lifecycle callbacks run
        // before the host's services are destroyed.
        controller.pause().stop().destroy();
        host.destroyServices();
        // The download cache's map and the permission rationale outlive the test in static fields.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
    }

    /** The system's part of the write-settings page: the app op it sets. */
    private void setCanWriteSettings(boolean allowed) {
        // The mode the shadow stores for OP_WRITE_SETTINGS on this uid and package is what the
        // app's write-settings check reads; MODE_ERRORED counts as refused.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Only rows attached as child views are searched, so a row scrolled out of view fails the
     * test. The value returned is the adapter position, not the child index.
     */
    private int rowOf(String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title_text)).getText().toString())) {
                return rows.getChildAdapterPosition(row);
            }
        }
        // fail throws, so return -1 is never reached; it is there only so the method compiles.
        fail("no row " + title + " on " + screenName);
        return -1;
    }

    /** The row's context menu, as its long press builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        // Creating the menu on the row's itemView runs the screen's own menu-building code, so the
        // entries match this row and the device as it is now.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first item in the group, or null if the screen did not add that group; the
     * no-phone test depends on the null.
     */
    private MenuItem entry(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * A menu item that belongs to no menu, with the given group and with the row position as its
     * item id, so the test can choose an entry the current menu would not offer.
     */
    private static RoboMenuItem menuItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /**
     * Checks that the newest dialog is showing with the given message string, and returns it so a
     * button can be clicked.
     */
    private AlertDialog latestDialog(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView text = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(app.getString(message), text.getText().toString());
        return dialog;
    }

    /** A button of the dialog; the dialog hands the click on through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the queued click, so the screen has responded before the caller's next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's permission prompt that the screen opened: answers it; gives its request code. */
    private int answerStoragePrompt(boolean grant) {
        // Robolectric records a permission request as an activity started for a result with
        // ACTION_REQUEST_PERMISSIONS; this takes the next one recorded.
        ShadowActivity.IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(prompt);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.intent.getAction());
        String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(names));
        if (grant) {
            // Granting in the shadow before the result is delivered keeps the permission check in
            // step with the answer given.
            shadowOf(app).grantPermissions(STORAGE);
        }
        // The result carries the permission names and a one-element grant array that matches them.
        shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED }));
        // Callers compare this request code with the group of the entry they chose.
        return prompt.requestCode;
    }

    private String startedRingtoneServices() {
        StringBuilder started = new StringBuilder();
        Intent intent;
        // Takes every recorded service start, so a later call sees only starts made since this
        // one; services other than SetRingtoneService are skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                // Appends each ringtone type as digits, or -1 if the extra is missing, so an empty
                // result means no ringtone service was started.
                started.append(intent.getIntExtra("com.belvebex.onlinemusicnike.SetRingtoneService.RINGTONE_TYPE", -1));
            }
        }
        return started.toString();
    }

    @Test
    public void eachEntrySetsTheTrackAsThatDefaultSoundAfterThePermissions() {
        int position = rowOf(trackTitle);
        for (int i = 0; i < GROUPS.length; i++) {
            // Both permissions are reset on every pass, so each of the three entries goes through
            // the settings question and then the storage prompt.
            setCanWriteSettings(false);
            shadowOf(app).denyPermissions(STORAGE);
            MenuItem entry = entry(contextMenu(position), GROUPS[i]);
            assertNotNull(entry);
            screen.onContextItemSelected(entry);
            // The write-settings page, reached through the screen's question.
            click(latestDialog(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
            assertNotNull(page);
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
            assertEquals(Uri.parse("package:" + app.getPackageName()), page.intent.getData());
            assertEquals(50, page.requestCode);
            // The op is allowed before the page's result arrives, so the screen finds it granted
            // when it checks again.
            setCanWriteSettings(true);
            // The page answers RESULT_CANCELED whatever the user did there.
            shadowOf(screen).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
            // Then the storage permission, asked with the entry's group as request code.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[i]));
            assertEquals(GROUPS[i], answerStoragePrompt(true));
            final int type = TYPES[i];
            assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null, 10000));
            // Each pass adds one media row, so after pass i there are i + 1 rows and row i belongs
            // to this pass.
            assertEquals(i + 1, mediaStore.rows.size());
            ContentValues row = mediaStore.rows.get(i);
            assertEquals(trackTitle, row.getAsString(MediaStore.MediaColumns.TITLE));
            // Only the flag of the type being set is true; the other two are false.
            assertEquals(TYPES[i] == RingtoneManager.TYPE_RINGTONE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
            assertEquals(TYPES[i] == RingtoneManager.TYPE_NOTIFICATION, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
            assertEquals(TYPES[i] == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
            Uri media = MediaStore.Audio.Media.getContentUriForPath(row.getAsString(MediaStore.MediaColumns.DATA));
            // The default URI is the row's id appended to the content URI for its data path. Ids
            // run 1, 2, 3 in insertion order: the alarm pass, i = 2, expects id 3.
            assertEquals(ContentUris.withAppendedId(media, i + 1), RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[i]));
        }
    }

    @Test
    public void aDownloadedTrackIsSetFromItsDownloadedFile() throws Exception {
        // Both permissions are granted at the start, so no dialog or prompt comes up.
        setCanWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        int position = rowOf(remoteTitle);
        String url = ((AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(position)).url;
        // Entry group 12 is expected to start a download: the wait below holds until the cache map
        // marks url as downloaded.
        screen.onContextItemSelected(entry(contextMenu(position), 12));
        assertTrue(host.runUntil(() -> AudioCacheService.getCacheMap("audio_cache.dat") != null
                && AudioCacheService.getCacheMap("audio_cache.dat").isDownloaded(url), 10000));
        // The device's copy, told apart from what the server sends.
        byte[] downloaded = "the downloaded copy".getBytes("UTF-8");
        // Overwriting the cached file with known bytes shows whether the sound is copied from the
        // cache or fetched again.
        Files.write(Paths.get(AudioCacheService.getCacheMap("audio_cache.dat").getFilePath(url)), downloaded);
        screen.onContextItemSelected(entry(contextMenu(position), 3));
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null, 10000));
        ContentValues row = mediaStore.rows.get(0);
        assertEquals(remoteTitle, row.getAsString(MediaStore.MediaColumns.TITLE));
        // The media row's file must hold exactly the overwritten bytes.
        assertArrayEquals(downloaded, Files.readAllBytes(Paths.get(row.getAsString(MediaStore.MediaColumns.DATA))));
    }

    @Test
    public void refusalsNameTheSoundAndStartNothing() {
        setCanWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        int position = rowOf(trackTitle);
        // With storage unmounted, every entry is refused with a toast naming its sound; group 2,
        // for example, names R.string.notification_sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        for (int i = 0; i < GROUPS.length; i++) {
            screen.onContextItemSelected(entry(contextMenu(position), GROUPS[i]));
            assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(NAMES[i])),
                    ShadowToast.getTextOfLatestToast());
        }
        // Storage is mounted again so that the live-stream refusal, not the storage one, is what
        // gets tested.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (liveTitle != null) {
            int live = rowOf(liveTitle);
            for (int i = 0; i < GROUPS.length; i++) {
                screen.onContextItemSelected(entry(contextMenu(live), GROUPS[i]));
                assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(NAMES[i])),
                        ShadowToast.getTextOfLatestToast());
            }
        }
        // No service started and no media row: the refusals act before any work begins.
        assertEquals("", startedRingtoneServices());
        assertEquals(0, mediaStore.rows.size());
    }

    @Test
    public void withoutAPhoneTheRingtoneIsNeitherOfferedNorSet() {
        setCanWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With PHONE_TYPE_NONE the screen leaves out the ringtone entry, group 1, but keeps
        // notification and alarm.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        int position = rowOf(trackTitle);
        ContextMenuBuilder menu = contextMenu(position);
        assertNull(entry(menu, 1));
        assertNotNull(entry(menu, 2));
        assertNotNull(entry(menu, 3));
        // A ringtone entry still chosen (from a menu built before) is refused.
        screen.onContextItemSelected(menuItem(1, position));
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals("", startedRingtoneServices());
    }

    @Test
    public void aRefusedPermissionDropsTheRequest() {
        int position = rowOf(trackTitle);
        // Back from the write-settings page without the permission: nothing more is asked.
        screen.onContextItemSelected(entry(contextMenu(position), 2));
        click(latestDialog(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        // After the page returns with the op still refused, no storage prompt or second page
        // opens.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // Declining the question about the page opens nothing.
        screen.onContextItemSelected(entry(contextMenu(position), 3));
        click(latestDialog(R.string.write_settings_permission_request), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // With settings writable, a denied storage permission sets nothing.
        setCanWriteSettings(true);
        screen.onContextItemSelected(entry(contextMenu(position), 3));
        // The prompt is denied, and its request code equals the chosen entry's group, 3.
        assertEquals(3, answerStoragePrompt(false));
        // Once refused, the storage permission is explained first: cancelling asks nothing, agreeing
        // asks with the entry's request code.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        screen.onContextItemSelected(entry(contextMenu(position), 2));
        click(latestDialog(R.string.file_save_permission_request), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        screen.onContextItemSelected(entry(contextMenu(position), 1));
        click(latestDialog(R.string.file_save_permission_request), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, answerStoragePrompt(false));
        // Lets pending work run, so that the checks below would see anything it set.
        host.run(300);
        assertEquals("", startedRingtoneServices());
        // No type ended up with a default sound.
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }
}
