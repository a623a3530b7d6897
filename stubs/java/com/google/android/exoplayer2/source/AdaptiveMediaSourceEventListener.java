/*
 * Stand-in for ExoPlayer's AdaptiveMediaSourceEventListener, written for this project: the
 * listener type of the HLS, DASH and SmoothStreaming sources; callers pass null and it hears
 * nothing.
 */
package com.google.android.exoplayer2.source;

public interface AdaptiveMediaSourceEventListener {
}
