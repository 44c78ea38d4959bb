package com.belvebex.onlinemusicnike;

final class TrackInfoCallback
implements ResultCallback<TrackInfo> {

    TrackInfoCallback(final Audio445966 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void
    onResult(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        outer.removeDialog(3);

        outer.resetTrackInfoViews();

        outer.trackInfoTitle = item.title;

        // A null result blanks artist, album and year but keeps title and description from the
        // item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();

        // Set before refresh so the views are refreshed in the track-info state.
        outer.showingTrackInfo = true;

        outer.refreshTrackInfoViews();

        outer.showDialog(2);
    }

    private final Audio445966 outer;
    private final AudioItem item;
}
