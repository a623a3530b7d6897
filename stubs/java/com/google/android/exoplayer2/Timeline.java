/*
 * Stand-in for ExoPlayer's Timeline, written for this project: the one period of the prepared
 * media.
 */
package com.google.android.exoplayer2;

public final class Timeline {

    /** Duration in microseconds, or C.TIME_UNSET when not known. */
    public final long durationUs;

    public Timeline(long durationUs) {
        this.durationUs = durationUs;
    }
}
