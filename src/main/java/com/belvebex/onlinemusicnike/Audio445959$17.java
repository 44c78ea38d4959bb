package com.belvebex.onlinemusicnike;

/**
 * Shows the looked-up track info: closes dialog 3, fills the fields, then opens dialog 2.
 */
final class Audio445959$17 implements ResultCallback
{
    final Audio445959 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(TrackInfo audioInfo)
    {
        this$0.removeDialog(3);
        Audio445959.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (audioInfo != null)
        {
            this$0.trackInfoArtist = audioInfo.artist;
            this$0.trackInfoAlbum = audioInfo.album;
            this$0.trackInfoYear = audioInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio445959.applyTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        Audio445959.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
        return;
    }

    Audio445959$17(Audio445959 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
