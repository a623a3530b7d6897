/*
 * Mutable buffer state shared through public volatile fields: buffer health, the speed-test phase,
 * ends of the contiguously cached range, and a fraction of remaining bytes to cache ahead.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.zallebex.extensionsframe8.C8;

public class AdaptiveCacheDataSourceBufferParams
{
	public CacheSpan lockedSpan;
	
	public volatile long lastContiguouslyCachedByteAvailable;
	public volatile long lastContiguouslyCachedByte;
	
	public volatile boolean isSpeedTestPhase;
	
	public volatile boolean bufferHealthy;
	
	public volatile double idealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes=C8.IDEAL_TO_CACHE_AHEAD_FACTOR_OF_REM_BYTES_UNSET;
	/**
	 * Example: a factor of 0.25 with 8,000 bytes remaining gives 2,000; the cast drops any
	 * fraction.
	 */
	public synchronized long getIdealNumberOfBytesToCacheAheadBasedOnNetSpeed(long bytesRemaining) {
		return (long)(bytesRemaining*idealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes);
	}
}
