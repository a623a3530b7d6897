/*
 * Stand-in for ExoPlayer's TrackSelection, written for this project: the track a renderer plays.
 */
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    /** Makes the selection for a renderer whose track type the media has. */
    interface Factory {
        TrackSelection createTrackSelection(int trackType);
    }

    /** C.TRACK_TYPE_VIDEO or C.TRACK_TYPE_AUDIO. */
    int getTrackType();
}
