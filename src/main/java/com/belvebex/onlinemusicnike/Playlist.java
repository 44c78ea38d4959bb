/*
 * Models a screen's ordered track list with a current index. While shuffled, it also keeps a
 * separate play order of item indexes, which moveBy walks with wrap or stop rules.
 * PlaylistExpander builds a Playlist from string-array resources and fetches podcast RSS feeds for
 * their episodes. PlaylistLoader reads and writes a Playlist as JSON in the app's private files.
 * Both helpers track their progress in an atomic state that another thread can set to CANCELLED.
 * Their moveTo refuses every change after that, so a cancel always wins over a worker's later
 * transitions.
 */
package com.belvebex.onlinemusicnike;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The tracks of a screen, in play order, with the current track's index (-1 when there is none).
 * Its settings (name, folder, modes, ...) are in {@link PlaylistSettings}.
 */
public class Playlist extends PlaylistSettings {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * A single Random serves every playlist, so it is not reseeded on each shuffle.
     */
    private static final Random RANDOM = new Random();

    public String id;
    /**
     * This is not written by toJson, so a loaded playlist always starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 is the only out-of-range value ever stored here; moveBy only stores indexes taken from
     * the items or the order.
     */
    private int currentIndex = -1;
    /** The play order while shuffled: item indexes, drawn by shuffle(). */
    private List<Integer> order;

    /** True when the types array holds a "podcast" entry with a file (a feed URL). */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Stops at the shorter array, so unmatched trailing entries are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("podcast".equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public static void prepare() {
        // Nothing to prepare: playlists need no shared set-up.
    }

    public int size() { return items.size(); }

    /** Null when index is out of range. */
    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    public int getCurrentIndex() { return currentIndex; }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    /** An index out of range leaves no current track (-1). */
    public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }

    public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

    /** True when index is the current track's index. */
    public boolean isCurrentIndex(int index) { return index != -1 && index == currentIndex; }

    public String getUrl(int index) { return isValidIndex(index) ? items.get(index).url : null; }

    /**
     * Matches using AudioItem.isSameTrack and returns the first hit.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null url never matches anything, not even an item whose url is null.
     */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a new play order at random, with the current track first. The items keep their places,
     * so rows and indexes don't change; advance() and previous() follow the order while shuffleMode
     * is SHUFFLE.
     */
    public void shuffle() {
        List<Integer> drawn = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out of the draw and put first afterwards. For example,
            // with 5 items and current 2, [0,1,3,4] might shuffle to [3,0,4,1], giving the order
            // [2,3,0,4,1].
            if (i != currentIndex) {
                drawn.add(i);
            }
        }
        Collections.shuffle(drawn, RANDOM);
        // With no current track, every index is drawn and none is pinned first.
        if (isValidIndex(currentIndex)) {
            drawn.add(0, currentIndex);
        }
        order = drawn;
    }

    /** Moves to the previous track; false at the first one unless repeatMode is ALL_TRACKS. */
    public boolean previous() { return moveBy(-1); }

    /**
     * Moves to the next track; false at the last one unless repeatMode is ALL_TRACKS (then it wraps).
     * ONE_TRACK does not hold a move: repeating the track is the service's job.
     */
    public boolean advance(AdvanceReason reason) { return moveBy(1); }

    /** With no current track, either move starts at the first one of the order. */
    private boolean moveBy(int step) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // A missing order, or one drawn for a different item count, is redrawn before walking.
        if (shuffled && (order == null || order.size() != size)) {
            shuffle();
        }
        // position is the current track's place in the walk: the index itself when sequential, or
        // its slot in order when shuffled.
        int position = shuffled ? order.indexOf(currentIndex) : currentIndex;
        // -1 means there is no current track to walk from. Either direction then starts at the
        // walk's first track.
        if (position == -1) {
            currentIndex = shuffled ? order.get(0) : 0;
            return true;
        }
        int next = position + step;
        if (next < 0 || next >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wrapping for ALL_TRACKS works like this with size 4: stepping back from 0 gives
            // (-1+4)%4 = 3, and stepping forward from 3 gives 7%4 = 3 minus... no wrap needed
            // below 4, so 4%4 = 0.
            next = (next + size) % size;
        }
        // When shuffled, the next slot is mapped back to an item index. For example, with order
        // [2,3,0,4,1], a step forward from slot 0 moves current from 2 to 3.
        currentIndex = shuffled ? order.get(next) : next;
        return true;
    }

    /** Same logical playlist (same id), null-safe. */
    public boolean isSameAs(Playlist other) {
        // Two null ids count as the same playlist.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** Same tracks in the same order. */
    public boolean hasSameItems(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            String url = items.get(i).url;
            // Only urls are compared, position by position, with null equal to null. Titles and
            // other fields may differ.
            if (url == null ? other.items.get(i).url != null : !url.equals(other.items.get(i).url)) {
                return false;
            }
        }
        return true;
    }

    /** This very object. */
    public boolean isEqualTo(Object other) { return this == other; }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value leaves the key out, and optString(..., null) reads that
        // absence back as null, so null fields round-trip. currentIndex, order and playbackState
        // are not saved.
        json.put("id", id);
        writeSettings(json);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject entry = new JSONObject();
            entry.put("title", item.title);
            entry.put("description", item.description);
            entry.put("artist", item.artist);
            entry.put("album", item.album);
            entry.put("year", item.year);
            entry.put("url", item.url);
            // The source is stored by its enum name so fromJson can read it back with valueOf.
            // Renaming a Source constant makes older files fail to load.
            entry.put("source", item.source.name());
            array.put(entry);
        }
        json.put("items", array);
        return json;
    }

    /** Throws IllegalArgumentException on an unknown mode or source name. */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // The settings are read from the same object that writeSettings filled in toJson.
        playlist.id = json.optString("id", null);
        playlist.readSettings(json);
        // items, and each entry's url and source, are required. A missing one throws
        // JSONException, which load turns into IOException.
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
                    entry.getString("url"), AudioItem.Source.valueOf(entry.getString("source")));
            item.artist = entry.optString("artist", null);
            item.album = entry.optString("album", null);
            item.year = entry.optString("year", null);
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * Builds a playlist from a screen's four string-arrays: withResources on the UI thread (no
     * podcasts), expand on a worker thread (podcast feeds fetched). Its state is that of a
     * {@link PlaylistLoader.FileTaskState}.
     */
    public static class PlaylistExpander extends PlaylistSettings {
        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;

        /** The id of the playlist built. */
        public String storageKey;
        /** The class name of the screen that builds the playlist. */
        public String sourceName;
        public ExpandMode expandMode;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Starts PENDING. expand moves it to RUNNING and then to FINISHED or FAILED, while cancel
         * can set CANCELLED from another thread before it finishes.
         */
        private final AtomicReference<PlaylistLoader.FileTaskState> state =
                new AtomicReference<PlaylistLoader.FileTaskState>(PlaylistLoader.FileTaskState.PENDING);
        /** The feed being fetched, so that cancel can break off its read. */
        private volatile HttpURLConnection connection;

        /** The context is not kept: withResources takes its own. */
        public PlaylistExpander(Context context) { }

        /**
         * Sets only the id and the name; the other settings keep their initial values.
         */
        public PlaylistExpander(String id, String name) {
            this.storageKey = id;
            this.name = name;
        }

        /** Adds the asset, remote and live tracks of the arrays; podcast entries are left out. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            // The loop runs over files, so the other three arrays must be at least as long or an
            // ArrayIndexOutOfBoundsException follows.
            for (int i = 0; i < files.length; i++) {
                // Podcast entries would need a network fetch, so this UI-thread path skips them.
                // It also leaves the state untouched.
                if (!"podcast".equals(types[i])) {
                    addTrack(files[i], titles[i], descriptions[i], types[i]);
                }
            }
            return this;
        }

        /**
         * Adds every track, fetching each podcast feed for its episodes. A feed that cannot be
         * fetched or parsed stops the expansion and makes build return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // If a cancel came first, this returns at once and adds nothing.
            if (!moveTo(PlaylistLoader.FileTaskState.RUNNING)) {
                return this;
            }
            // A cancel between entries also ends the loop. The state is then CANCELLED, so build
            // gives null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if ("podcast".equals(types[i])) {
                    if (!addPodcast(files[i])) {
                        // If a cancel arrived meanwhile, moveTo refuses, so the state stays
                        // CANCELLED rather than FAILED.
                        moveTo(PlaylistLoader.FileTaskState.FAILED);
                        return this;
                    }
                }
                else {
                    addTrack(files[i], titles[i], descriptions[i], types[i]);
                }
            }
            // Likewise, a cancel during the last entry keeps CANCELLED instead of FINISHED.
            moveTo(PlaylistLoader.FileTaskState.FINISHED);
            return this;
        }

        /** Null when the expansion failed or was cancelled. */
        public Playlist build() {
            // Only FAILED and CANCELLED give null. A PENDING expander, such as one filled only by
            // withResources, still builds.
            PlaylistLoader.FileTaskState current = state.get();
            if (current == PlaylistLoader.FileTaskState.FAILED || current == PlaylistLoader.FileTaskState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.copySettings(this);
            playlist.id = storageKey;
            if (storageKey != null) {
                // The folder is the part of the id before the first slash, or the whole id if
                // there is no slash. For example, "music/jazz" gives "music".
                int slash = storageKey.indexOf('/');
                playlist.folder = slash >= 0 ? storageKey.substring(0, slash) : storageKey;
            }
            playlist.items.addAll(items);
            return playlist;
        }

        /** Stops a pending or running expansion, breaking off a feed being read. */
        public void cancel() {
            // Two compare-and-sets are used so a FINISHED or FAILED expansion is never turned into
            // CANCELLED. Only a cancel that actually changed the state breaks off the feed.
            if (state.compareAndSet(PlaylistLoader.FileTaskState.PENDING, PlaylistLoader.FileTaskState.CANCELLED)
                    || state.compareAndSet(PlaylistLoader.FileTaskState.RUNNING, PlaylistLoader.FileTaskState.CANCELLED)) {
                // The field is read once into a local because addPodcast may clear it at the same
                // moment.
                HttpURLConnection current = connection;
                if (current != null) {
                    current.disconnect();
                }
            }
        }

        public boolean isCancelled() { return state.get() == PlaylistLoader.FileTaskState.CANCELLED; }

        public boolean isPending() { return state.get() == PlaylistLoader.FileTaskState.PENDING; }

        public boolean isRunning() { return state.get() == PlaylistLoader.FileTaskState.RUNNING; }

        /** False, leaving the state alone, once cancelled. */
        private boolean moveTo(PlaylistLoader.FileTaskState next) {
            PlaylistLoader.FileTaskState current;
            // Retries the compare-and-set if another thread changed the state in between, checking
            // for CANCELLED again each time.
            do {
                current = state.get();
                if (current == PlaylistLoader.FileTaskState.CANCELLED) {
                    return false;
                }
            } while (!state.compareAndSet(current, next));
            return true;
        }

        private void addTrack(String file, String title, String description, String type) {
            AudioItem.Source source = "live".equals(type) ? AudioItem.Source.LIVE
                    : file.matches("(?i)https?://.*") ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
            items.add(new AudioItem(title, description, file, source));
        }

        /** Adds one remote track per item with an enclosure; false when the feed can't be read. */
        private boolean addPodcast(String feedUrl) {
            HttpURLConnection feed = null;
            try {
                feed = (HttpURLConnection) new URL(feedUrl).openConnection();
                // The feed is published before the check. A cancel after this line can disconnect
                // it, and one before this line is caught by the check.
                connection = feed;
                if (isCancelled()) {
                    return false;
                }
                feed.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                feed.setReadTimeout(READ_TIMEOUT_MILLIS);
                // Any status other than 200 fails the whole expansion.
                if (feed.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                InputStream in = feed.getInputStream();
                try {
                    addEpisodes(in);
                }
                finally {
                    in.close();
                }
                return true;
            }
            catch (IOException | XmlPullParserException e) {
                // A read broken off by cancel lands here too; the state then stays CANCELLED.
                return false;
            }
            finally {
                // Cleared so that a later cancel finds no feed to close.
                connection = null;
                if (feed != null) {
                    feed.disconnect();
                }
            }
        }

        /** Reads the feed's RSS elements only: Xml's parser strips prefixes such as itunes: from the names. */
        private void addEpisodes(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            AudioItem episode = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                    event = parser.next()) {
                // Only start tags whose namespace is empty are handled.
                if (event == XmlPullParser.START_TAG && "".equals(parser.getNamespace())) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        // Each item starts a fresh episode. Titles and descriptions are taken only
                        // inside an item, so the channel's own title is ignored.
                        episode = new AudioItem(null, null, null, AudioItem.Source.REMOTE);
                    }
                    else if (episode != null && "title".equals(tag)) {
                        // nextText leaves the parser on the title's END_TAG, which the END_TAG
                        // branch below ignores because it is not "item".
                        episode.title = parser.nextText();
                    }
                    else if (episode != null && "description".equals(tag)) {
                        episode.description = parser.nextText();
                    }
                    else if (episode != null && "enclosure".equals(tag)) {
                        // If the url attribute is absent, url stays null.
                        episode.url = parser.getAttributeValue(null, "url");
                    }
                }
                else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    // An item without an enclosure url is dropped.
                    if (episode != null && episode.url != null) {
                        items.add(episode);
                    }
                    episode = null;
                }
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir. Its state goes PENDING, RUNNING,
     * then FINISHED or FAILED; a CANCELLED state set from outside stays.
     */
    public static class PlaylistLoader {
        public enum FileTaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * The updater finds the field by the string "state", so renaming that volatile field makes
         * class initialization fail.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, FileTaskState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, FileTaskState.class, "state");

        public volatile FileTaskState state = FileTaskState.PENDING;
        /** When the loaded file was last written, in milliseconds. */
        public long lastModified;

        private Playlist playlist;

        public PlaylistLoader() { }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) { this.playlist = playlist; }

        /**
         * Reads filename from the app's files dir; does nothing once cancelled. Throws
         * FileNotFoundException when the file is absent, IOException when its data is bad.
         */
        public void load(Context context, String filename) throws IOException {
            // Once cancelled, the loader returns without reading anything.
            if (!moveTo(FileTaskState.RUNNING)) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                finally {
                    in.close();
                }
                // The whole file is decoded as UTF-8, the charset that save writes.
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                // getFileStreamPath points at the same file that openFileInput just read.
                lastModified = context.getFileStreamPath(filename).lastModified();
                moveTo(FileTaskState.FINISHED);
            }
            catch (JSONException | IllegalArgumentException e) {
                moveTo(FileTaskState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            }
            catch (IOException e) {
                moveTo(FileTaskState.FAILED);
                throw e;
            }
        }

        /** The loaded playlist (or the one given to the constructor). */
        public Playlist build(Context context) { return playlist; }

        /** Writes the playlist given to the constructor to filename in the app's files dir. */
        public void save(Context context, String filename) throws IOException {
            // The result is ignored, so unlike load, a cancelled loader still writes the file
            // while its state stays CANCELLED.
            moveTo(FileTaskState.RUNNING);
            try {
                // The playlist is fully serialized before the file is opened, so a JSON error
                // leaves the existing file untouched.
                byte[] data = playlist.toJson().toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier contents of the file.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                }
                finally {
                    out.close();
                }
                moveTo(FileTaskState.FINISHED);
            }
            catch (JSONException e) {
                moveTo(FileTaskState.FAILED);
                throw new IOException("Cannot write playlist " + filename, e);
            }
            catch (IOException e) {
                moveTo(FileTaskState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() { return state == FileTaskState.CANCELLED; }

        public boolean hasFailed() { return state == FileTaskState.FAILED; }

        public boolean isPending() { return state == FileTaskState.PENDING; }

        public boolean isRunning() { return state == FileTaskState.RUNNING; }

        /** False, leaving the state alone, once cancelled. */
        private boolean moveTo(FileTaskState next) {
            FileTaskState current;
            do {
                current = state;
                if (current == FileTaskState.CANCELLED) {
                    return false;
                }
            } while (!STATE.compareAndSet(this, current, next));
            return true;
        }
    }
}
