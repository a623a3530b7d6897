/*
 * Stand-in for ExoPlayer's Renderer, written for this project: the player has a video and an audio
 * renderer, which only tell their track type.
 */
package com.google.android.exoplayer2;

public interface Renderer {

    /** C.TRACK_TYPE_VIDEO or C.TRACK_TYPE_AUDIO. */
    int getTrackType();
}
