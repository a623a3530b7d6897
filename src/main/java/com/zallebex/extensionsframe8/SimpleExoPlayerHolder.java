package com.zallebex.extensionsframe8;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Owner of the player that a MediaPlayer8Fragment plays through.
 */
public interface SimpleExoPlayerHolder {

    /**
     * AdaptiveCacheMediaPlayer8Fragment returns its delegate as the holder.
     */
    SimpleExoPlayer getExoPlayer();
    void setExoPlayer(SimpleExoPlayer exoPlayer);
}
