/*
 * Drives SetRingtoneService directly and checks the single local broadcast it sends back. setUp
 * builds the playlist of screen Audio445964 from its resource arrays and registers a receiver for
 * the RINGTONE_SET and ERROR actions. run() parcels an intent with the item, folder and ringtone
 * type, calls onHandleIntent and drains the main looper so the broadcast is collected. The tests
 * then inspect the copied file on external storage, the rows in the DeviceHost media store and the
 * defaults RingtoneManager returns.
 */
package com.belvebex.onlinemusicnike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.belvebex.onlinemusicnike.standin.DeviceHost;
import com.belvebex.onlinemusicnike.standin.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every action and extra key is built from this prefix, so it must match the keys the service
     * reads and broadcasts.
     */
    private static final String PREFIX = "com.belvebex.onlinemusicnike.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver appends here on the main looper. run() clears the list before each call, so
     * only that call's broadcast is counted.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private MediaStoreStandIn mediaStore;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Both tests rely on this store starting with no rows. In the loop test, row i is the i-th
        // insert; in the error test none may appear.
        mediaStore = new DeviceHost().mediaStore;
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        }, filter);
        // The playlist of screen Audio445964, built as the screen builds it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.storageKey = "Audio445964/playlist_871046_707472_445964";
        playlist = expander.withResources(app, R.array.Audio445964_track_files, R.array.Audio445964_track_titles,
                R.array.Audio445964_track_descriptions, R.array.Audio445964_track_types).build();
    }

    /** Starts the service with the extras the screens put, the intent passed through a parcel. */
    private Intent run(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // The intent goes through a parcel and back, so AudioItem must survive parcelling as it
        // does when sent to a service. setDataPosition(0) rewinds the parcel before it is read.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        intent.setExtrasClassLoader(AudioItem.class.getClassLoader());
        broadcasts.clear();
        // Calling onHandleIntent directly runs the work on the test thread, so it has finished
        // when the call returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so nothing reaches the list
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals(type, broadcasts.get(0).getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
        return broadcasts.get(0);
    }

    @Test
    public void setsABundledToneAsEachKindOfSound() throws Exception {
        AudioItem tone = playlist.getItem(0);
        assertEquals("low_tone.wav", tone.url);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The asset is read in 8192-byte chunks, so the copy on storage can be compared byte for
        // byte.
        try (InputStream in = app.getAssets().open("Audio445964/low_tone.wav")) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                expected.write(buffer, 0, n);
        }
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            // No default is set before the call, so a non-null URI afterwards must come from the
            // service.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals(PREFIX + "RINGTONE_SET", run(tone, types[i]).getAction());
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "low_tone.wav");
            assertArrayEquals(expected.toByteArray(), Files.readAllBytes(copy.toPath()));
            // Each call inserts one row, so call i's row is at index i. Only the flag for the
            // requested kind is true.
            ContentValues row = mediaStore.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Low tone", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(types[i] == RingtoneManager.TYPE_RINGTONE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
            assertEquals(types[i] == RingtoneManager.TYPE_NOTIFICATION, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
            assertEquals(types[i] == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertNotNull(uri);
            // Media store ids count from 1, so call i gets id i + 1: ringtone 1, notification 2,
            // alarm 3.
            assertEquals(i + 1, ContentUris.parseId(uri));
            uris.add(uri);
        }
        // Setting a later kind must leave the earlier defaults alone, so all three URIs still
        // match after the loop.
        for (int i = 0; i < types.length; i++) {
            assertEquals(uris.get(i), RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void aRemoteFileThatCannotBeFetchedGivesError() {
        // Item 2's url is replaced with one nothing listens on, so the service must try an HTTP
        // fetch and fail.
        AudioItem remote = playlist.getItem(2);
        // Nothing listens on port 1, whether or not the stand-in server runs.
        remote.url = "http://127.0.0.1:1/files/middle_tone.wav";
        assertEquals(PREFIX + "ERROR", run(remote, RingtoneManager.TYPE_NOTIFICATION).getAction());
        // On failure, nothing is inserted and the notification default stays unset.
        assertEquals(0, mediaStore.rows.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
