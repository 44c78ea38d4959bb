package com.belvebex.onlinemusicnike;

/**
 * Passes the load result for one item to showTrackInfo. Only error codes -3 and -1 record the
 * failing path.
 */
final class Audio445959$16 implements PlaybackListener
{
    final Audio445959 this$0;
    final AudioItem val$item;

    @Override
    public final void onLoadError(String pathName, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            this$0.lastBadHtml = pathName;
        }
    }

    @Override
    public final void onLoadResult(LoadResult audioResult)
    {
        Audio445959.showTrackInfo(this$0, val$item, audioResult);
    }

    Audio445959$16(Audio445959 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
