/*
 * Stand-in for ExoPlayer's LoadControl, written for this project: decides when the player loads
 * and when it starts playing.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelections;
import com.google.android.exoplayer2.upstream.Allocator;

public interface LoadControl {

    void onPrepared();

    /** trackSelections.get(i) is the selection of renderers[i], or null when it plays nothing. */
    void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups, TrackSelections<?> trackSelections);

    void onStopped();

    void onReleased();

    /** The allocator the player holds its loaded bytes in. */
    Allocator getAllocator();

    boolean shouldStartPlayback(long bufferedDurationUs, boolean rebuffering);

    boolean shouldContinueLoading(long bufferedDurationUs);
}
