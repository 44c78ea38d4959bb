package com.belvebex.onlinemusicnike;

final class TrackInfoShowRunnable implements Runnable
{

    final Audio446005 owner;
    final AudioItem item;
    TrackInfoShowRunnable(Audio446005 audio446005,
			AudioItem item) {
		owner = audio446005;
		this.item = item;
	}
	@Override
	public final void run()
{
    // Shows the dialog with only the item's own title and description; artist, album, year and
    // shoutcast stay empty.
    owner.removeDialog(3);
    Audio446005.clearTrackInfoState(owner);
    Audio446005.prepareTrackInfoDialog(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio446005.updateTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
}
}
