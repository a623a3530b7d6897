/*
 * Stand-in for ExoPlayer's MappingTrackSelector, written for this project: maps each renderer to
 * the media's track of its type.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector extends TrackSelector<MappingTrackSelector.MappedTrackInfo> {

    /** What was mapped: the number of renderers. */
    public static final class MappedTrackInfo {

        public final int length;

        public MappedTrackInfo(int length) {
            this.length = length;
        }
    }

    @Override
    public final TrackSelections<MappedTrackInfo> selectTracks(Renderer[] renderers, TrackGroupArray trackGroups) {
        TrackSelection[] selections = new TrackSelection[renderers.length];
        for (int i = 0; i < renderers.length; i++) {
            int trackType = renderers[i].getTrackType();
            for (int g = 0; g < trackGroups.length; g++) {
                // Track type alone decides here; ExoPlayer's also asks the renderer whether it
                // supports the format.
                if (trackGroups.getTrackType(g) == trackType) {
                    selections[i] = selectTrack(trackType);
                    break;
                }
            }
        }
        return new TrackSelections<>(new MappedTrackInfo(renderers.length), selections);
    }

    /** The selection for a renderer of trackType, which the media has. */
    protected abstract TrackSelection selectTrack(int trackType);
}
