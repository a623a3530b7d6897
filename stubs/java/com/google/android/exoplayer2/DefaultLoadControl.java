/*
 * Stand-in for ExoPlayer's DefaultLoadControl, written for this project: loads until enough media
 * time is buffered and starts playback once a minimum is buffered.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelections;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.util.Util;

public final class DefaultLoadControl implements LoadControl {

    private static final int DEFAULT_MIN_BUFFER_MS = 15000;
    private static final int DEFAULT_MAX_BUFFER_MS = 30000;
    private static final long DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2500;
    private static final long DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;

    private final DefaultAllocator allocator;
    private final long minBufferUs;
    private final long maxBufferUs;
    private final long bufferForPlaybackUs;
    private final long bufferForPlaybackAfterRebufferUs;

    // Set from the player's threads; each is a single value.
    private volatile int targetBufferSize;
    private volatile boolean isBuffering;

    public DefaultLoadControl() {
        this(new DefaultAllocator(true, 65536), DEFAULT_MIN_BUFFER_MS, DEFAULT_MAX_BUFFER_MS,
                DEFAULT_BUFFER_FOR_PLAYBACK_MS, DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);
    }

    public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs,
            long bufferForPlaybackMs, long bufferForPlaybackAfterRebufferMs) {
        this.allocator = allocator;
        this.minBufferUs = minBufferMs * 1000L;
        this.maxBufferUs = maxBufferMs * 1000L;
        this.bufferForPlaybackUs = bufferForPlaybackMs * 1000L;
        this.bufferForPlaybackAfterRebufferUs = bufferForPlaybackAfterRebufferMs * 1000L;
    }

    @Override
    public void onPrepared() {
        reset(false);
    }

    /** The target buffer size is the default buffer size of each renderer that has a selection. */
    @Override
    public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups, TrackSelections<?> trackSelections) {
        int size = 0;
        for (int i = 0; i < renderers.length; i++) {
            if (trackSelections.get(i) != null) {
                size += Util.getDefaultBufferSize(renderers[i].getTrackType());
            }
        }
        targetBufferSize = size;
        allocator.setTargetBufferSize(size);
    }

    @Override
    public void onStopped() {
        reset(true);
    }

    @Override
    public void onReleased() {
        reset(true);
    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, boolean rebuffering) {
        return bufferedDurationUs >= (rebuffering ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs);
    }

    /**
     * Loads below the minimum buffer and not above the maximum; in between keeps the previous
     * answer. Never loads once the allocator holds the target buffer size.
     */
    @Override
    public boolean shouldContinueLoading(long bufferedDurationUs) {
        boolean targetBufferSizeReached = allocator.getTotalBytesAllocated() >= targetBufferSize;
        // ExoPlayer's DefaultLoadControl keeps loading below the minimum buffer even once the
        // target size is reached; this stub stops loading whenever that size is reached.
        if (targetBufferSizeReached || bufferedDurationUs > maxBufferUs) {
            isBuffering = false;
        } else if (bufferedDurationUs < minBufferUs) {
            isBuffering = true;
        }
        return isBuffering;
    }

    private void reset(boolean resetAllocator) {
        targetBufferSize = 0;
        isBuffering = false;
        if (resetAllocator) {
            allocator.reset();
        }
    }
}
