/*
 * Holds a playlist's shared settings and moves them in three ways: field by field between two
 * instances with copySettings, and to and from a JSONObject with writeSettings and readSettings.
 * The twenty String settings go through getStrings and setStrings, whose index order must match
 * KEYS, so adding a setting means changing all three together. The modes are stored by enum name
 * and count as a plain int.
 */
package com.belvebex.onlinemusicnike;

import org.json.JSONException;
import org.json.JSONObject;

/** The settings a {@link Playlist} shares with its {@link Playlist.PlaylistExpander}, and that its file keeps. */
abstract class PlaylistSettings {

    public String name;
    /** The assets folder of the playlist's local tracks. */
    public String folder;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    // Settings that the playlist managers carry over from a playlist to its expansion.
    public String description, author, category, genre, link, image, date, cacheDir, url, path,
            sourceUrl, fileUrl, titleUrl, descriptionUrl, options, attributes, properties, metadata;
    public int count;

    /** The JSON keys of the String settings, in the order of {@link #getStrings()}. */
    private static final String[] KEYS = { "name", "folder", "description", "author", "category", "genre",
            "link", "image", "date", "cacheDir", "url", "path", "sourceUrl", "fileUrl", "titleUrl",
            "descriptionUrl", "options", "attributes", "properties", "metadata" };

    /**
     * Index i of this array is written under KEYS[i]; for example index 9 is cacheDir, stored
     * under the key "cacheDir".
     */
    private String[] getStrings() {
        return new String[] { name, folder, description, author, category, genre, link, image, date, cacheDir,
                url, path, sourceUrl, fileUrl, titleUrl, descriptionUrl, options, attributes, properties, metadata };
    }

    /**
     * Expects at least twenty entries in getStrings order; a shorter array throws
     * ArrayIndexOutOfBoundsException partway through, leaving earlier fields already set.
     */
    private void setStrings(String[] s) {
        name = s[0]; folder = s[1]; description = s[2]; author = s[3]; category = s[4]; genre = s[5];
        link = s[6]; image = s[7]; date = s[8]; cacheDir = s[9]; url = s[10]; path = s[11];
        sourceUrl = s[12]; fileUrl = s[13]; titleUrl = s[14]; descriptionUrl = s[15]; options = s[16];
        attributes = s[17]; properties = s[18]; metadata = s[19];
    }

    void copySettings(PlaylistSettings from) {
        // getStrings builds a new array, so the two instances share only the String references,
        // which are immutable.
        setStrings(from.getStrings());
        repeatMode = from.repeatMode;
        shuffleMode = from.shuffleMode;
        count = from.count;
    }

    /** Null settings are left out of the object. */
    void writeSettings(JSONObject json) throws JSONException {
        String[] values = getStrings();
        for (int i = 0; i < KEYS.length; i++) {
            json.put(KEYS[i], values[i]);
        }
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("count", count);
    }

    /** Throws IllegalArgumentException on an unknown mode name. */
    void readSettings(JSONObject json) {
        String[] values = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            // A missing key gives null, not an empty string, so a setting that writeSettings left
            // out comes back as null.
            values[i] = json.optString(KEYS[i], null);
        }
        setStrings(values);
        // An absent mode falls back to OFF here and SEQUENTIAL below, the same as the field
        // defaults, so JSON without these keys still loads.
        repeatMode = Playlist.RepeatMode.valueOf(json.optString("repeatMode", Playlist.RepeatMode.OFF.name()));
        shuffleMode = Playlist.ShuffleMode.valueOf(json.optString("shuffleMode", Playlist.ShuffleMode.SEQUENTIAL.name()));
        // optInt gives 0 when the key is missing or its value is not a number.
        count = json.optInt("count");
    }
}
