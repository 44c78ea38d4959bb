package com.belvebex.onlinemusicnike;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are blank.
 */
final class Audio445964$18 implements Runnable {
  final Audio445964 this$0;
  final AudioItem val$item;

  Audio445964$18(Audio445964 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.clearPendingTrackInfo();
    // Here listeners are notified before the fields change, unlike the result callback.
    this.this$0.notifyTrackInfoChanged();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.refreshTrackInfoFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
