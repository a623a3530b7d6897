/*
 * Stand-in for ExoPlayer's TrackSelections, written for this project: one selection (or null) per
 * renderer, with the selector's info.
 */
package com.google.android.exoplayer2.trackselection;

public final class TrackSelections<T> {

    public final T info;
    /** Number of renderers. */
    public final int length;
    private final TrackSelection[] selections;

    public TrackSelections(T info, TrackSelection... selections) {
        this.info = info;
        this.selections = selections;
        this.length = selections.length;
    }

    /** The selection of renderer index, or null when the renderer plays nothing. */
    public TrackSelection get(int index) {
        return selections[index];
    }
}
