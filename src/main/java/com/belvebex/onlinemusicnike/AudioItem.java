package com.belvebex.onlinemusicnike;

import android.os.Parcel;
import android.os.Parcelable;

/** SKELETON: signatures agreed for all callers; bodies to be written. */
public class AudioItem implements Parcelable {

    /** Where a track comes from. */
    public static class Source {
        public boolean isLive() { throw new UnsupportedOperationException("TODO"); }
    }

    public String title, description, artist, album, year;
    /** The track's file in the playlist's assets folder, or its remote URL. */
    public String url;
    public Source source;

    public static AudioItem empty() { throw new UnsupportedOperationException("TODO"); }

    public static boolean isSameTrack(AudioItem a, AudioItem b) { throw new UnsupportedOperationException("TODO"); }

    public boolean isSameTrack(AudioItem other) { throw new UnsupportedOperationException("TODO"); }

    /** A track in the app's assets. */
    public boolean isAsset() { throw new UnsupportedOperationException("TODO"); }

    /** A remote file that can be downloaded to the cache (not a live stream). */
    public boolean isDownloadable() { throw new UnsupportedOperationException("TODO"); }

    /** A remote track, whose URL is shared along with its title. */
    public boolean isStream() { throw new UnsupportedOperationException("TODO"); }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) { throw new UnsupportedOperationException("TODO"); }

    public static final Creator<AudioItem> CREATOR = null;
}
