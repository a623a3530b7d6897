/*
 * Stand-in for ExoPlayer's TrackSelector, written for this project: picks what each renderer
 * plays.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class TrackSelector<T> {

    /** One selection per renderer, null for a renderer whose track type the media lacks. */
    public abstract TrackSelections<T> selectTracks(Renderer[] renderers, TrackGroupArray trackGroups);
}
