package com.belvebex.onlinemusicnike;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: signatures agreed for all callers; bodies to be written. */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The index that the next playlist handed over starts from. */
    public int startIndex;

    public static void onPlaylistLoaded(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }

    public static void onPlaylistExpanded(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<AudioService>(this); }

    public Playlist getPlaylist() { throw new UnsupportedOperationException("TODO"); }

    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }

    public void setAutoPlay(boolean autoPlay) { throw new UnsupportedOperationException("TODO"); }

    public AudioItem getCurrentItem() { throw new UnsupportedOperationException("TODO"); }

    public String getTrackTitle() { throw new UnsupportedOperationException("TODO"); }

    public PlaybackState getPlaybackState() { throw new UnsupportedOperationException("TODO"); }

    /** Milliseconds, -1 when unknown. */
    public int getDuration() { throw new UnsupportedOperationException("TODO"); }

    /** Milliseconds, -1 when unknown. */
    public int getPosition() { throw new UnsupportedOperationException("TODO"); }

    public void seekTo(int millis) { throw new UnsupportedOperationException("TODO"); }

    public boolean isPlaying() { throw new UnsupportedOperationException("TODO"); }

    public boolean isPaused() { throw new UnsupportedOperationException("TODO"); }

    public boolean isPreparing() { throw new UnsupportedOperationException("TODO"); }

    public boolean isStreaming() { throw new UnsupportedOperationException("TODO"); }

    public boolean hasTrack() { throw new UnsupportedOperationException("TODO"); }

    public Playlist.RepeatMode getRepeatMode() { throw new UnsupportedOperationException("TODO"); }

    public void setRepeatMode(Playlist.RepeatMode mode) { throw new UnsupportedOperationException("TODO"); }

    public Playlist.ShuffleMode getShuffleMode() { throw new UnsupportedOperationException("TODO"); }

    public String getPlayAction() { throw new UnsupportedOperationException("TODO"); }

    public String getPauseAction() { throw new UnsupportedOperationException("TODO"); }

    public String getStopAction() { throw new UnsupportedOperationException("TODO"); }

    public String getPrevAction() { throw new UnsupportedOperationException("TODO"); }

    public String getNextAction() { throw new UnsupportedOperationException("TODO"); }
}
