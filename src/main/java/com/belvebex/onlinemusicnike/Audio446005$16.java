package com.belvebex.onlinemusicnike;

// receives the loader's callbacks for a track's info
final class TrackInfoPlaybackListener implements TrackLoader.PlaybackListener
{
    /**
     * Holds the owning activity and the track whose info is being loaded.
     */
    final Audio446005 owner;
	final AudioItem item;
    TrackInfoPlaybackListener(Audio446005 audio446005,
			AudioItem item) {
		owner = audio446005;
		this.item = item;
	}
	@Override
	public final void onLoaded(LoadResult result)
{
    Audio446005.showTrackInfo(owner,item, result);
}

@Override
public final void onStatus(String badhtml, int lastResult)
{
    // Only result codes -3 and -1 record the page. Other codes leave the previous lastBadHtml
    // unchanged.
    if(lastResult == -3 || lastResult == -1)
        owner.lastBadHtml = badhtml;
}
}
