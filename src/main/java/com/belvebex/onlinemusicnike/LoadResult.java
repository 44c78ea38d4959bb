/*
 * A plain holder for the status-page fields. All counts default to 0 and the title to an empty
 * string.
 */
package com.belvebex.onlinemusicnike;

/** What a track-info fetch found; fields of a SHOUTcast v1 status page (7.html). */
public class LoadResult {

    /**
     * This one instance is shared and has public mutable fields, so callers must never write to
     * what empty() returns.
     */
    private static final LoadResult EMPTY = new LoadResult();

    /** Non-zero when the stream is online. */
    public int online;
    public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

    /** The song or stream title; set by HtmlFetchTask. */
    String songTitle = "";

    /** The one shared "nothing known" result; callers compare it by identity. */
    public static LoadResult empty() { return EMPTY; }

    /** The song or stream title, never null. */
    public String getSongTitle() { return songTitle != null ? songTitle : ""; }
}
