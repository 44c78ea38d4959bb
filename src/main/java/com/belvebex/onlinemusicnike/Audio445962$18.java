package com.belvebex.onlinemusicnike;

/**
 * Shows track info built from the item alone, with artist, album and year left empty.
 */
final class Audio445962$18
    implements Runnable
{

    final Audio445962 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio445962.resetTrackInfo(this$0);
        // Here the dialog is prepared before the fields are set.
        Audio445962.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio445962.applyTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        return;
    }

    Audio445962$18(Audio445962 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
