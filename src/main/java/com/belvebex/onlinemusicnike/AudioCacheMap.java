/*
 * Holds the download cache as a map from track URL to CacheItem (file path, saved flag, state,
 * progress) and stores it as JSON. Every access to the items takes the map's lock. Listener calls
 * and cross-map copies happen outside it, so no thread holds two locks at once. Files are read and
 * written under one static lock, and a write goes to a temporary file that is then renamed over
 * the target. Files are named after the MD5 of the URL plus its cleaned last path segment. That
 * name is placed in getDirectory().
 */
package com.belvebex.onlinemusicnike;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: CacheItems keyed by URL, whose files go to one cache directory (the app's
 * external files dir "audio_cache", or its internal one). Synchronized, because CacheSyncTask and
 * the cache services' workers use a map off the main thread.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * One shared instance, built without a DeleteCallback.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /** Map files are read and written one at a time: the saver and the updater may write the same file. */
    private static final Object FILE_LOCK = new Object();

    /** Told when an item's state or saved flag changes (outside the map's lock). */
    public CacheStateListener stateListener;
    public DeleteCallback deleteCallback;

    /**
     * LinkedHashMap keeps insertion order, so toJson and copyItems list items in the order their
     * keys were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Stays null until getDirectory finds a folder, and is then kept for the life of the map.
     */
    private String directory;

    public AudioCacheMap(DeleteCallback deleteCallback) { this.deleteCallback = deleteCallback; }

    /**
     * Creates an item for an unknown key, so a setter always has an item to change. Callers
     * already hold the map's lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyState(String key, CacheItem.CacheState state) {
        // Read once into a local, so a concurrent reassignment cannot null it between the check
        // and the call.
        CacheStateListener listener = stateListener;
        if (listener != null)
            listener.onStateChanged(key, state);
    }

    /**
     * Runs under the other map's lock and finishes before merge takes its own. The two locks are
     * therefore never held together, and two maps merging into each other cannot deadlock.
     */
    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            copy.put(entry.getKey(), entry.getValue().copy());
        return copy;
    }

    /** Takes the other map's entries; an entry here that is downloaded yields only to a downloaded one. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        Map<String, CacheItem> theirs = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: mine saved and theirs not saved keeps mine. Mine unsaved, or theirs
                // saved, takes theirs. A key that is missing here is added.
                if (mine == null || entry.getValue().saved || !mine.saved)
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null)
            item.progress = progress;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    /** The file path for a key, or for a stored file name or path; "" when neither is known. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // A known key answers with its own path, or "" when it has none, without searching other
        // items.
        if (item != null)
            return item.fileName != null ? item.fileName : "";
        // An unknown key is tried as a stored path or a bare file name, so "abc_song.mp3" finds
        // "/…/audio_cache/abc_song.mp3". The first match in insertion order wins.
        if (key != null && key.length() > 0)
            for (CacheItem each : items.values())
                if (each.fileName != null
                        && (key.equals(each.fileName) || key.equals(new File(each.fileName).getName())))
                    return each.fileName;
        return "";
    }

    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Listeners are told only on a real change. notifyState runs after the lock is
            // released, so a slow listener does not block other threads using the map.
            changed = item.state != state;
            item.state = state;
        }
        if (changed)
            notifyState(key, state);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** The folder new downloads go to; "" while the app's Context cannot be had. */
    public synchronized String getDirectory() {
        if (directory == null) {
            File dir = StorageUtils.getFilesDir("audio_cache");
            // A missing folder is not cached, so a later call tries again.
            if (dir == null)
                return "";
            directory = dir.getAbsolutePath();
        }
        return directory;
    }

    /** A file name safe on any file system and unique per URL: the URL's MD5, then its last path segment. */
    public String createFilename(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.length() > 64)
            name = name.substring(name.length() - 64);
        StringBuilder hash = new StringBuilder();
        try {
            // Each digest byte becomes two lowercase hex digits, giving 32 characters for MD5. The
            // result is "<hash>_My_Song_.mp3", or the hash alone when the URL has no path segment.
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes(UTF_8)))
                hash.append(String.format("%02x", b));
        } catch (NoSuchAlgorithmException e) {
            // Used only if the platform lacks MD5: the hex form of the URL's hashCode, which is
            // shorter and less unique.
            hash.append(Integer.toHexString(key.hashCode()));
        }
        return name.length() > 0 ? hash + "_" + name : hash.toString();
    }

    /** Stores the item's file path: a bare file name is taken as one in getDirectory(). */
    public synchronized void setFilename(String key, String filename) {
        // An absolute path is kept as given. A bare name such as "abc.mp3" becomes
        // "<getDirectory()>/abc.mp3".
        obtain(key).fileName = new File(filename).isAbsolute() ? filename : new File(getDirectory(), filename).getPath();
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Setting the flag to the value it already has returns without telling the listener.
            if (item.saved == downloaded)
                return;
            item.saved = downloaded;
            state = item.state;
        }
        // The listener receives the item's unchanged state, since only the saved flag moved.
        notifyState(key, state);
    }

    /** A copy of the item, or CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The map as JSON: {url: {"fileName", "saved", "state", "progress"}, ...}. */
    public synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            // A null fileName is written as "", and fromJson turns "" back into null.
            value.put("fileName", item.fileName != null ? item.fileName : "");
            value.put("saved", item.saved);
            value.put("state", item.state.name());
            value.put("progress", item.progress);
            json.put(entry.getKey(), value);
        }
        return json.toString();
    }

    public static AudioCacheMap fromJson(String text, DeleteCallback deleteCallback) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(deleteCallback);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            String fileName = value.optString("fileName", "");
            item.fileName = fileName.length() > 0 ? fileName : null;
            item.saved = value.optBoolean("saved");
            // Missing fields fall back to "NONE", false and 0. An unknown state name makes valueOf
            // throw IllegalArgumentException, not JSONException.
            item.state = CacheItem.CacheState.valueOf(value.optString("state", "NONE"));
            item.progress = value.optInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    /** Reads a map written by write(File). */
    public static AudioCacheMap read(File file) throws IOException, JSONException {
        // FILE_LOCK keeps a read from overlapping a write's rename of the same file.
        synchronized (FILE_LOCK) {
            return fromJson(readText(file), null);
        }
    }

    private static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The buffer is sized from file.length(). The loop stops early at end of stream, so
            // only the bytes actually read are decoded. An empty file gives "", which JSONObject
            // rejects.
            byte[] data = new byte[(int) file.length()];
            int length = 0;
            for (int n; length < data.length && (n = in.read(data, length, data.length - length)) > 0; )
                length += n;
            return new String(data, 0, length, UTF_8);
        } finally {
            in.close();
        }
    }

    /** Writes the map to a temporary file beside the target, then renames it over the target. */
    public void write(File file) throws IOException, JSONException {
        // The JSON is built under the map's lock before FILE_LOCK is taken, so the two are never
        // held together.
        byte[] data = toJson().getBytes(UTF_8);
        synchronized (FILE_LOCK) {
            File temp = new File(file.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // The rename swaps in the whole new file, so a reader never sees half of one. When the
            // rename fails, the temp file is removed and IOException reports the failure.
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file);
            }
        }
    }
}
