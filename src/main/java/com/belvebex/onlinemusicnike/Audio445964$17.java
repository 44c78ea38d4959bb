package com.belvebex.onlinemusicnike;

/**
 * Fills the track info fields for one item, then shows dialog 2.
 */
final class Audio445964$17 implements ResultCallback {
  final Audio445964 this$0;
  final AudioItem val$item;

  Audio445964$17(Audio445964 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onResult(TrackInfo info) {
    this.this$0.removeDialog(3);
    this.this$0.clearPendingTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    // With no info, artist, album and year are blanked. Shoutcast is always cleared.
    if (info != null) {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    // The fields must be set before the refresh and before showDialog(2).
    this.this$0.refreshTrackInfoFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.notifyTrackInfoChanged();
    this.this$0.showDialog(2);
  }
}
