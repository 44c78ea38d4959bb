package com.belvebex.onlinemusicnike;

// shows the track info dialog once the track info has been fetched
final class TrackInfoResultCallback implements ResultCallback

{

    final Audio446005 owner;
	final AudioItem item;
    TrackInfoResultCallback(Audio446005 audio446005,
			AudioItem item) {
		owner = audio446005;
		this.item = item;
	}
	@Override
	public final void onResult(TrackInfo trackinfo)
{
    // Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
    owner.removeDialog(3);
    Audio446005.clearTrackInfoState(owner);
    owner.trackInfoTitle = item.title;
    // A null result clears artist, album and year to empty strings, so values from an earlier
    // track are not shown.
    if(trackinfo != null)
    {
    	owner.trackInfoArtist = trackinfo.artist;
    	owner.trackInfoAlbum = trackinfo.album;
    	owner.trackInfoYear = trackinfo.year;
	} else
	{
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
	}
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	// All fields are set before the views are updated, and showingTrackInfo is set before the
	// dialog opens.
	Audio446005.updateTrackInfoViews(owner);
	owner.showingTrackInfo = true;
	Audio446005.prepareTrackInfoDialog(owner);
	owner.showDialog(2);
}
}
