/*
 * Decides when an ExoPlayer may start playback and keep loading by reading the state of an
 * AdaptiveCacheDelegate, and sizes a shared DefaultAllocator from the selected tracks.
 * onTracksSelected sets the allocator target, onStopped and onReleased also clear the allocator,
 * and onPrepared only zeroes the target. shouldStartPlayback and shouldContinueLoading read
 * delegate state while holding the delegate's lock, so they see the same values as other code
 * holding that lock. Both return false while the delegate reports itself busy.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelections;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.util.Util;

/**
 * {@link LoadControl} that decides on starting playback and continuing loading based on the
 * state of the adaptive cache.
 */
public final class AdaptiveCacheLoadControl implements LoadControl {

    private final boolean DEBUG_DECISIONS = false;

    private final DefaultAllocator allocator;
    private int targetBufferSize;

    private final AdaptiveCacheDelegate adaptiveCacheDelegate;

    public AdaptiveCacheLoadControl(DefaultAllocator allocator, AdaptiveCacheDelegate adaptiveCacheDelegate) {
        this.allocator = allocator;
        this.adaptiveCacheDelegate = adaptiveCacheDelegate;
    }

    @Override
    public void onPrepared() {
        reset(false);
    }

    /**
     * Called by the player when tracks are selected. Updates the target buffer.
     */
    @Override
    public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups,
                                 TrackSelections<?> trackSelections) {
        // The total is rebuilt from zero so that a new selection replaces the previous target
        // instead of adding to it.
        targetBufferSize = 0;
        for (int i = 0; i < renderers.length; i++) {
            // Renderer i pairs with selection i; a renderer without a selection adds nothing to
            // the target.
            if (trackSelections.get(i) != null) {
                targetBufferSize += Util.getDefaultBufferSize(renderers[i].getTrackType());
            }
        }
        allocator.setTargetBufferSize(targetBufferSize);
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
        adaptiveCacheDelegate.lock.lock();
        boolean rv = false;
        try {

            // Playback starts only when the delegate is not busy, the buffer is flagged healthy,
            // and the contiguously cached bytes reach at least the estimated last byte needed from
            // the sample nearest the clamped current position. bufferedDurationUs and rebuffering
            // play no part in the decision.
            rv =
                    (
                            (!adaptiveCacheDelegate.isBusy()) &&
                                    adaptiveCacheDelegate.dataSource.bufParams.bufferHealthy
                    )
                            &&
                            (
                                    adaptiveCacheDelegate.dataSource.bufParams.lastContiguouslyCachedByteAvailable - adaptiveCacheDelegate.getCurrentlyEstimatedLastByteToCache(adaptiveCacheDelegate.getPositionOfEarliestNearestSampleFrom(adaptiveCacheDelegate.getPositionUsClamped(), false)) >= 0
                            );

        } finally {
            adaptiveCacheDelegate.lock.unlock();
        }
        return rv;
    }

    @Override
    public boolean shouldContinueLoading(long bufferedDurationUs) {
        String debugState =
                " ";

        // With nothing buffered, loading continues without taking the lock or checking the cache,
        // so the first bytes can always be requested.
        if (bufferedDurationUs == 0) {
            debugState += "bufferedDurationUs=0; will load first bytes\n";
            return true;
        }

        adaptiveCacheDelegate.lock.lock();
        try {

            boolean rv = false;
            boolean isBusy = adaptiveCacheDelegate.isBusy();
            debugState += "\nisBusy=" + isBusy;

            if (isBusy) {
                rv = false;
            } else {
                //if there is room for it in the cache
                long cacheSize = adaptiveCacheDelegate.getInMemoryCacheSizeResolved();
                // A resolved size of zero or less means no cache limit is known, so loading stops.
                boolean cacheSizeSet = cacheSize > 0;


                if (cacheSizeSet) {
                    long
                            totalBytesAllocated = allocator.getTotalBytesAllocated(),
                            allocationSizeMax = allocator.getIndividualAllocationLength(),
                            allocationSizeMaxThreeOver = totalBytesAllocated + (allocationSizeMax * 3);

                    // Loading continues only if three more maximum-size allocations would still
                    // fit below the cache size. For example, 1,000,000 bytes allocated with an
                    // allocation length of 65,536 gives 1,196,608, so loading continues only when
                    // the cache size is above that.
                    rv = cacheSizeSet && allocationSizeMaxThreeOver < cacheSize;

                } else {
                    rv = false;
                }
            }

            return rv;

        } finally {
            adaptiveCacheDelegate.lock.unlock();
        }
    }

    /**
     * onPrepared passes false, so the allocator keeps its allocations; onStopped and onReleased
     * pass true to clear them.
     */
    private void reset(boolean resetAllocator) {
        targetBufferSize = 0;
        if (resetAllocator) {
            allocator.reset();
        }
    }

}
