/*
 * Answers playback preference queries from the screens; the player type is fixed and is always
 * STREAM, whatever context is passed.
 */
package com.belvebex.onlinemusicnike;

import android.content.Context;

/** The user's playback preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player kind the screens hand to the audio service; this app streams every track. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
