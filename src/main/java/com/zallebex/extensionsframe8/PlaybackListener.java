package com.zallebex.extensionsframe8;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Hears both the player's events and its video events; see MediaPlayer8Fragment.setPlaybackListener.
 */
public interface PlaybackListener extends ExoPlayer.EventListener, SimpleExoPlayer.VideoListener {
}
