package com.belvebex.onlinemusicnike;

final class ShowTrackInfoRunnable
implements Runnable {

    ShowTrackInfoRunnable(final Audio445966 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void
    run() {
        // No lookup is done: artist, album, year and shoutcast are blanked, and only the item's
        // title and description are shown.
        outer.removeDialog(3);

        outer.resetTrackInfoViews();
        // Refreshes before the fields are set, unlike TrackInfoCallback, which refreshes after.
        outer.refreshTrackInfoViews();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }

    private final Audio445966 outer;
    private final AudioItem item;
}
