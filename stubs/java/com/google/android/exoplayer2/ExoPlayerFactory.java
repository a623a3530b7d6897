/*
 * Stand-in for ExoPlayer's ExoPlayerFactory, written for this project: builds the stand-in player.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {}

    /**
     * A player whose events are delivered on the calling thread's looper (the main looper when the
     * thread has none). The DRM session manager and the extension flag are not used.
     */
    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector<?> trackSelector,
            LoadControl loadControl, DrmSessionManager<?> drmSessionManager, boolean preferExtensionDecoders) {
        return new SimpleExoPlayer(trackSelector, loadControl);
    }
}
