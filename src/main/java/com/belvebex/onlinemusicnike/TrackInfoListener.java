package com.belvebex.onlinemusicnike;

final class TrackInfoListener
implements HtmlFetchTask.PlaybackListener {

    TrackInfoListener(final Audio445966 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void
    onLoaded(final LoadResult results) {
        outer.showTrackInfo(item, results);
    }

    @Override
    public final void
    onError(final String url, final int errorCode) {
        // Only codes -3 and -1 record the url. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = url;
            // -1 falls through to default, which does nothing.
            default:
        }
    }

    private final Audio445966 outer;
    private final AudioItem item;
}
