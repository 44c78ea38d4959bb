/*
 * A single-value enum, so every player is the streaming kind.
 */
package com.belvebex.onlinemusicnike;

/** How the audio service plays a track; the screens only use streaming playback. */
public enum PlayerType {
    STREAM
}
