/*
 * Checks AdaptiveCacheDelegate's constructor limits and the sizes it derives. The delegate helper
 * turns MiB into bytes and builds the delegate together with an AdaptiveCacheDataSource for it. It
 * then feeds that source's volatile params the duration, bitrate and content length that the
 * sizing methods read, and the tests reach the source again as delegate.dataSource. The last test
 * holds the delegate's lock so that the bufferer's loop is caught waiting while a stop is
 * requested.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheDelegate.DEFAULT_MAX_CACHE_FILE_SIZE;
import static com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheDelegate.MIN_IN_MEMORY_CACHE_SIZE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdaptiveCacheDelegateTest {

    /**
     * 0x10_0000 is 2^20, which is 1,048,576 bytes.
     */
    private static final long MIB = 0x10_0000;
    private final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "delegate");

    /** A delegate with a data source that knows the media's bitrate, duration and length. */
    private AdaptiveCacheDelegate delegate(long diskMiB, long ramMiB, long bitrate, long durationMs, long contentLength) {
        AdaptiveCacheDelegate delegate = new AdaptiveCacheDelegate(diskMiB * MIB, ramMiB * MIB, dir);
        AdaptiveCacheDataSource source = new AdaptiveCacheDataSource(RuntimeEnvironment.getApplication(), delegate);
        source.varParams.onGotMetadata(durationMs, bitrate);
        source.varParams.onGotContentLength(contentLength);
        return delegate;
    }

    private long inMemoryCacheSize(long bitrate, long durationMs) {
        // Disk and RAM are fixed at 1024 and 100 MiB with a content length of one byte, so only
        // bitrate and duration vary.
        return delegate(1024, 100, bitrate, durationMs, 1).getInMemoryCacheSizeResolved();
    }

    @Test
    public void diskMustExceedRamWhichMustExceedTheInMemoryMinimum() {
        long min = MIN_IN_MEMORY_CACHE_SIZE;
        // Equal disk and RAM is rejected, so disk must be strictly larger.
        assertThrows(IllegalArgumentException.class, () -> new AdaptiveCacheDelegate(min + 1, min + 1, dir));
        // RAM equal to the minimum is rejected, so RAM must be strictly larger too.
        assertThrows(IllegalArgumentException.class, () -> new AdaptiveCacheDelegate(2 * min, min, dir));
        // fractions of a byte are dropped before the checks
        assertThrows(IllegalArgumentException.class, () -> new AdaptiveCacheDelegate(min + 1.9, min + 1.0, dir));
        // One byte above on each side is the smallest pair accepted.
        new AdaptiveCacheDelegate(min + 2, min + 1, dir);
    }

    @Test
    public void inMemoryCacheSizeIsFiveSecondsOfBitrateBetweenTheFloorAndMaxRam() {
        // 1,000,000 b/s × 5 s / 8 = 625,000 bytes, which is under the floor, so the floor is
        // returned.
        assertEquals(MIN_IN_MEMORY_CACHE_SIZE, inMemoryCacheSize(1_000_000, 60_000));
        // 80,000,000 × 5 / 8 = 50,000,000 bytes.
        assertEquals(50_000_000, inMemoryCacheSize(80_000_000, 60_000));
        // With only 3 s of media: 80,000,000 × 3 / 8 = 30,000,000, so the duration limits the five
        // seconds.
        assertEquals(30_000_000, inMemoryCacheSize(80_000_000, 3_000));
        // 400,000,000 × 5 / 8 = 250,000,000 exceeds the 100 MiB of RAM, so 100 MiB is returned.
        assertEquals(100 * MIB, inMemoryCacheSize(400_000_000, 60_000));
    }

    @Test
    public void readAheadIsNetSpeedsShareBetweenTheInMemorySizeAndDiskLessOneFileCappedByWhatRemains() {
        AdaptiveCacheDelegate delegate = delegate(200, 100, 1_000_000, 60_000, 1000 * MIB);
        // A factor of 0.001 of the 1000 MiB remaining is about 1 MiB, which is below the in-memory
        // size, so that size is returned instead.
        delegate.dataSource.bufParams.idealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes = 0.001;
        assertEquals(MIN_IN_MEMORY_CACHE_SIZE, delegate.getIdealAndAchievableNumberOfBytesToCacheAhead(0));
        delegate.dataSource.bufParams.idealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes = 1;
        // A factor of 1 asks for all 1000 MiB, and the 200 MiB disk less one cache file caps it.
        assertEquals(200 * MIB - DEFAULT_MAX_CACHE_FILE_SIZE, delegate.getIdealAndAchievableNumberOfBytesToCacheAhead(0));
        // From 990 MiB only 10 MiB of the content remain, which caps the result below the disk
        // limit.
        assertEquals(10 * MIB, delegate.getIdealAndAchievableNumberOfBytesToCacheAhead(990 * MIB));
    }

    @Test
    public void clearingTheDataSourceLeavesTheDelegateBusy() {
        AdaptiveCacheDelegate delegate = delegate(1024, 100, 1_000_000, 60_000, 1000);
        delegate.setDataSource(null);
        assertTrue(delegate.isBusy());
    }

    @Test
    public void aStopThatDoesNotBlockLeavesTheLoopStoppingUntilItEnds() throws Exception {
        AdaptiveCacheDelegate delegate = delegate(1024, 100, 1_000_000, 60_000, 1000);
        SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(RuntimeEnvironment.getApplication(), null, new DefaultLoadControl(), null, false);
        delegate.setExoPlayer(player);
        AdaptiveCacheBufferer bufferer = delegate.dataSource.adaptiveCacheBufferer;
        delegate.lock.lock(); // the loop waits for it at its first step
        try {
            bufferer.requestStartNewBufferLoop(false, true);
            // Polls in 10 ms steps for about 5 s until a thread is queued on the lock, that is,
            // until the loop has started and is blocked at its first step.
            for (int ms = 0; ms < 5000 && !delegate.lock.hasQueuedThreads(); ms += 10) Thread.sleep(10);
            assertTrue(delegate.lock.hasQueuedThreads());
            // As the test name says, this stop does not block; a stop that waited for the loop
            // would hang this thread while it holds the lock the loop needs.
            bufferer.requestStopCurrentBufferLoop(false);
            assertTrue("a new loop must wait for this one", bufferer.isStopping());
        } finally {
            // Unlocking lets the loop pass its first step and end.
            delegate.lock.unlock();
        }
        // Waits up to about 5 s for the loop to leave both the working and the stopping state.
        for (int ms = 0; ms < 5000 && bufferer.isWorkingOrStopping(); ms += 10) Thread.sleep(10);
        assertFalse(bufferer.isWorkingOrStopping());
        player.release();
    }
}
