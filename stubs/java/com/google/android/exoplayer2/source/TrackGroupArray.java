/*
 * Stand-in for ExoPlayer's TrackGroupArray, written for this project: the track types the media
 * has, one per group.
 */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {

    public final int length;
    private final int[] trackTypes;

    public TrackGroupArray(int... trackTypes) {
        this.trackTypes = trackTypes.clone();
        this.length = trackTypes.length;
    }

    /** C.TRACK_TYPE_VIDEO or C.TRACK_TYPE_AUDIO. */
    public int getTrackType(int index) {
        return trackTypes[index];
    }
}
