/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, folder and
 * type from prefixed extras, then copies the bytes from an asset, the download cache or the
 * network into a public folder. It then inserts a media-store row and sets that row as the default
 * sound. Any exception on the way, including a missing item, leaves the action at ERROR, so the
 * sender gets exactly one local broadcast per intent.
 */
package com.belvebex.onlinemusicnike;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the shared ringtone, notification or alarm folder, registers it with the
 * media store and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR
 * (both with the RINGTONE_TYPE extra).
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and broadcast action begins with this string, so senders must build keys the
     * same way, e.g. PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.belvebex.onlinemusicnike.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to TYPE_RINGTONE, which also chooses the ringtones folder below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Set to ERROR first and changed only on success, so every failure path reports ERROR
        // without extra handling.
        String action = PREFIX + "ERROR";
        try {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The file is named after the url's last path segment, e.g. ".../songs/a.mp3" gives
            // "a.mp3"; an existing file of that name is overwritten.
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            File file = new File(dir, name);
            copy(open(item, folder), file);

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName works from the file extension and may give null for an
            // extension it does not know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // getContentUriForPath chooses the media-store volume from where the path is stored.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            Uri uri = getContentResolver().insert(contentUri, values);
            // A null uri means the insert did not happen; the default sound is then left as it was
            // and ERROR is sent.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (Exception e) {
            // action stays ERROR
        }
        // Sent on every outcome, after the try, and carries the type so a receiver can tell which
        // kind of sound was or was not set.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtra(PREFIX + "RINGTONE_TYPE", type));
    }

    /** The track's bytes: the asset, the downloaded copy in the cache, or the remote file. */
    private InputStream open(AudioItem item, String folder) throws Exception {
        if (item.isAsset())
            return getAssets().open(folder + "/" + item.url);
        // The cache map is looked up by its file name; if there is no map or the track is not
        // downloaded, the remote url is fetched.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isDownloaded(item.url))
            return new FileInputStream(cacheMap.getFilePath(item.url));
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        // Any status other than 200, redirects included, becomes an exception and therefore an
        // ERROR broadcast.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new Exception("HTTP " + connection.getResponseCode());
        return connection.getInputStream();
    }

    private static void copy(InputStream in, File file) throws Exception {
        // try-with-resources closes both streams even when a read or write fails, so the stream
        // passed in is always closed here, even if the output file cannot be opened.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        }
    }
}
