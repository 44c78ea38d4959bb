package com.belvebex.onlinemusicnike;

/**
 * Handles the fetch outcome for one item.
 */
final class Audio445964$16 implements HtmlFetchTask.PlaybackListener {
  final Audio445964 this$0;
  final AudioItem val$item;

  Audio445964$16(Audio445964 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onLoadResult(LoadResult loadResult) {
    this.this$0.showTrackInfoDialog(this.val$item, loadResult);
  }

  @Override
  public final void onLoadError(String htmlString, int errorCode) {
    switch (errorCode) {
    // Only codes -3 and -1 keep the returned text in lastBadHtml. Other codes are ignored.
    case -3:
    case -1:
      // Keep the returned text for these error codes.
      this.this$0.lastBadHtml = htmlString;
      break;
    default:
      break;
    }
  }
}
