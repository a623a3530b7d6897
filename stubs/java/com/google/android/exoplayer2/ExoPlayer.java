/*
 * Stand-in for ExoPlayer's ExoPlayer, written for this project: the player states, the event
 * listener and the player methods its code calls. SimpleExoPlayer is the one implementation.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer {

    /** No media prepared, stopped, or failed. */
    int STATE_IDLE = 1;
    /** Prepared, but not enough media is loaded to play. */
    int STATE_BUFFERING = 2;
    /** Able to play from the current position. */
    int STATE_READY = 3;
    /** The position has reached the end of the media. */
    int STATE_ENDED = 4;

    /** Player events, delivered on the looper of the thread that created the player. */
    interface EventListener {

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onTimelineChanged(Timeline timeline, Object manifest);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity();
    }

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    int getPlaybackState();

    void prepare(MediaSource mediaSource);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    /** Seeks to positionMs, clamped to [0, duration]. */
    void seekTo(long positionMs);

    void stop();

    void release();

    /** Duration in ms, or C.TIME_UNSET when not known. */
    long getDuration();

    /** Playback position in ms. */
    long getCurrentPosition();

    /** Position in ms up to which media is loaded. */
    long getBufferedPosition();

    /** The buffered position as a percentage of the duration (0 when the duration is unknown). */
    int getBufferedPercentage();
}
