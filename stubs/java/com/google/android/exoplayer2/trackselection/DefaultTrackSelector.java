/*
 * Stand-in for ExoPlayer's DefaultTrackSelector, written for this project: selects the media's
 * track of each renderer's type; video through the adaptive factory when one is given.
 */
package com.google.android.exoplayer2.trackselection;

import android.os.Handler;

import com.google.android.exoplayer2.C;

public class DefaultTrackSelector extends MappingTrackSelector {

    private final TrackSelection.Factory adaptiveVideoTrackSelectionFactory;

    /** The handler is not used; the factory may be null. */
    public DefaultTrackSelector(Handler eventHandler, TrackSelection.Factory adaptiveVideoTrackSelectionFactory) {
        this.adaptiveVideoTrackSelectionFactory = adaptiveVideoTrackSelectionFactory;
    }

    @Override
    protected TrackSelection selectTrack(final int trackType) {
        if (trackType == C.TRACK_TYPE_VIDEO && adaptiveVideoTrackSelectionFactory != null) {
            return adaptiveVideoTrackSelectionFactory.createTrackSelection(trackType);
        }
        return new TrackSelection() {
            @Override
            public int getTrackType() {
                return trackType;
            }
        };
    }
}
