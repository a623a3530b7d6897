/*
 * Stand-in for ExoPlayer's AdaptiveVideoTrackSelection, written for this project: the video
 * selection (the media has one video track, so nothing adapts and the meter is not read).
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveVideoTrackSelection implements TrackSelection {

    public static final class Factory implements TrackSelection.Factory {

        public Factory(BandwidthMeter bandwidthMeter) {
        }

        @Override
        public TrackSelection createTrackSelection(int trackType) {
            return new AdaptiveVideoTrackSelection(trackType);
        }
    }

    private final int trackType;

    private AdaptiveVideoTrackSelection(int trackType) {
        this.trackType = trackType;
    }

    @Override
    public int getTrackType() {
        return trackType;
    }
}
