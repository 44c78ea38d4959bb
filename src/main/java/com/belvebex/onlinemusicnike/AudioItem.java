/*
 * Describes one track (titles, URL and where it comes from) and travels between components as a
 * Parcelable. The is... checks combine a non-null url with the Source, so the shared empty item
 * fails all of them. Two items count as one track only when their urls are equal.
 */
package com.belvebex.onlinemusicnike;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a {@link Playlist}. */
public class AudioItem implements Parcelable {

    /** Where a track comes from. */
    public enum Source {
        /** A file in the playlist's assets folder. */
        ASSET,
        /** A remote file. */
        REMOTE,
        /** A remote live stream. */
        LIVE;

        public boolean isLive() { return this == LIVE; }
    }

    /**
     * Its url is null, so every is... check returns false for it and isSameTrack never matches it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    public String title, description, artist, album, year;
    /** The track's file in the playlist's assets folder, or its remote URL. */
    public String url;
    public Source source;

    public AudioItem(String title, String description, String url, Source source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
     * other would shift every later field.
     */
    private AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        url = in.readString();
        source = Source.valueOf(in.readString());
    }

    /** The shared item that stands for no track: it has no url and matches no track. */
    public static AudioItem empty() { return EMPTY; }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Tracks match by url alone, so items with different titles but one URL are the same
        // track. A null url on either side never matches.
        return a != null && b != null && a.url != null && a.url.equals(b.url);
    }

    public boolean isSameTrack(AudioItem other) { return isSameTrack(this, other); }

    /** A track in the app's assets. */
    public boolean isAsset() { return url != null && source == Source.ASSET; }

    /** A remote file that can be downloaded to the cache (not a live stream). */
    public boolean isDownloadable() { return url != null && source == Source.REMOTE; }

    /** A remote track, whose URL is shared along with its title. */
    public boolean isStream() { return url != null && (source == Source.REMOTE || source == Source.LIVE); }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        // source travels as its enum name, which the parcel constructor turns back with valueOf.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) { return new AudioItem(in); }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
