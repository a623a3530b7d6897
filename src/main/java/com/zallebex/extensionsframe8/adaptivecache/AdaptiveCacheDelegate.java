/*
 * Tracks the player, the mp4 extractor, the cache and the data source of one media item, and turns
 * the playback position, the metadata bitrate and the network-speed estimate into byte counts:
 * where to start caching, how far ahead to cache, how much is already cached and how healthy the
 * buffer is. A fair ReentrantLock guards the swapped references. Public getters take it and call
 * private Internal helpers, which may lock again because the lock is reentrant. Getters meant for
 * polling use tryLock and return -1 when the lock is held elsewhere or isBusy reports no
 * extractor, data source or ready parameters. initForNewSource resets per-source state and
 * recreates the SimpleCache. requestSeek01 stops the bufferer asynchronously and hands off to
 * SeekRunnable or SeekErrorAction, which clear executingPendingSeek.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import android.util.Log;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.zallebex.extensionsframe8.C8;
import com.zallebex.extensionsframe8.DiskUtil8;
import com.zallebex.extensionsframe8.FarthestCacheEvictor;
import com.zallebex.extensionsframe8.SimpleExoPlayerHolder;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

import rx.functions.Action1;

/**
 * Holds the player, the mp4 extractor and the data source of the current media and sizes the
 * cache ahead of the playback position from the media bitrate, the network speed and the cache limits.
 */

public class AdaptiveCacheDelegate implements SimpleExoPlayerHolder
{
    static final String TAG = AdaptiveCacheDelegate.class.getSimpleName();

    /**
     * 0x10_0000 is 1 MiB (1,048,576 bytes), so this floor is 29,360,128 bytes; the constructor
     * requires maxRAMCacheSize to be strictly above it, and getInMemoryCacheSizeResolvedInternal
     * never returns less unless the ideal exceeds maxRAMCacheSize.
     */
    public static final int MIN_IN_MEMORY_CACHE_SIZE = 28 * 0x10_0000;
    /**
     * 5 MiB; through DEFAULT_MAX_CACHE_FILE_SIZE it is held back from maxDiskCacheSize when the
     * ahead-of-playback target is capped.
     */
    public static final int DOWNLOAD_BUFFER = 5 * 0x10_0000;
    public static final long DEFAULT_MAX_CACHE_FILE_SIZE = DOWNLOAD_BUFFER;

    /**
     * Seconds of media the RAM cache is sized for; media shorter than this use their whole
     * duration instead.
     */
    public static final int MIN_MS_TO_CACHE_AHEAD = 5000;

    public final long maxDiskCacheSize;
    public final long maxRAMCacheSize;

    private volatile Mp4Extractor mp4Extractor;

    volatile SimpleExoPlayer exoPlayer;
    public volatile AdaptiveCacheDataSource dataSource;
    private volatile MediaSource videoSource;

    private SimpleCache simpleCache;
    private final File cacheDir;

    /**
     * Fair, so blocked threads get the lock in arrival order; reentrant, so Internal helpers can
     * lock again while a public wrapper already holds it.
     */
    public final java.util.concurrent.locks.ReentrantLock lock = new ReentrantLock(true);

    /**
     * The casts truncate toward zero, then the long constructor applies the same checks.
     */
    public AdaptiveCacheDelegate(double a_maxDiskCacheSize, double a_maxRAMCacheSize, File a_cacheDir)
    {
        this((long)a_maxDiskCacheSize, (long)a_maxRAMCacheSize, a_cacheDir);
    }

    public AdaptiveCacheDelegate(long a_maxDiskCacheSize, long a_maxRAMCacheSize, File a_cacheDir)
    {
        // The checks require disk > RAM, disk > 5 MiB and RAM > 28 MiB; for example RAM 32 MiB
        // with disk 64 MiB passes, while RAM of exactly 28 MiB throws.
        if(a_maxDiskCacheSize <= a_maxRAMCacheSize )
        {
            throw new IllegalArgumentException("maxDiskCacheSize="+ a_maxDiskCacheSize +" <= maxRAMCacheSize="+ a_maxRAMCacheSize);
        }
        if(a_maxDiskCacheSize <= DEFAULT_MAX_CACHE_FILE_SIZE )
        {
            throw new IllegalArgumentException("maxDiskCacheSize="+ a_maxDiskCacheSize +" <= DEFAULT_MAX_CACHE_FILE_SIZE");
        }
        if(a_maxRAMCacheSize <= MIN_IN_MEMORY_CACHE_SIZE)
        {
            throw new IllegalArgumentException("maxRAMCacheSize="+ a_maxRAMCacheSize +" <= IN_MEMORY_CACHE_SIZE");
        }
        this.maxDiskCacheSize = a_maxDiskCacheSize;
        this.maxRAMCacheSize = a_maxRAMCacheSize;
        this.cacheDir = a_cacheDir;
    }

    /**
     * Unclamped ideal RAM size from the last getInMemoryCacheSizeResolvedInternal call; -1 until
     * one has run.
     */
    public volatile long cachedField_IdealRAMCacheSize = -1;

    /**
     * setExoPlayer must come first, because the player is prepared here and, on later calls,
     * stopped. A null source tears down the previous one and leaves simpleCache null.
     */
    public void initForNewSource(MediaSource a_videoSource) throws Exception
    {
        lock.lock();
        try {
            // The first call has no previous source, so it skips the teardown.
            if (videoSource != null)//not initial init
            {
                // Errors from stop and release are swallowed so the rest of the reset still runs.
                try {
                    exoPlayer.stop();
                } catch (Exception e) {
                }

                if (mp4Extractor != null) {
                    try {
                        mp4Extractor.release();
                    } catch (Exception e) {
                    }
                    mp4Extractor = null;
                }

                // Both flags belong to the previous source, so they are cleared before the new one
                // is prepared.
                executingPendingSeek = false;

                renderedFirstFrameForCurrentDataSource = false;

                // The directory is cleaned before simpleCache is replaced below, while no
                // SimpleCache from this delegate is open on it.
                DiskUtil8.cleanOrCreateDirectory(cacheDir);

                simpleCache = null;
            }
            videoSource = a_videoSource;

            if (videoSource != null) {
                // FarthestCacheEvictor receives this delegate, so eviction can consult the
                // positions it computes.
                simpleCache = new SimpleCache(cacheDir, new FarthestCacheEvictor(this));
                exoPlayer.prepare(videoSource);
            }

            System.gc();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * The assignment happens under the lock, so a caller holding the lock sees the same data
     * source for the whole of its call.
     */
    public void setDataSource(AdaptiveCacheDataSource a_dataSource) {
        lock.lock();

        dataSource = a_dataSource;

        // A null argument clears the data source.
        android.util.Log.e(TAG, "setDataSource hash "+(a_dataSource == null ? "null" : a_dataSource.hashCode()));
        lock.unlock();
    }

    //helpers
    public void setMp4Extractor(Mp4Extractor a_extractor)
    {
        lock.lock();
        mp4Extractor = a_extractor;
        lock.unlock();
    }

    @Override
    public void setExoPlayer(SimpleExoPlayer a_exoPlayer) {
        lock.lock();
        exoPlayer = a_exoPlayer;
        lock.unlock();
    }

    /**
     * Never blocks. Returns seconds, or -1 when the lock is held elsewhere, the delegate is busy
     * or the lookup throws; for example 90,000,000 µs gives 90.0.
     */
    public double getDurationS()
    {
        double ret = -1d;
        if( lock.tryLock() )
        {
            try {
                if (!isBusy())
                {
                    ret = getDurationUsInternal()/1_000_000d;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                lock.unlock();
            }
        }
        return ret;
    }

    //only advances when new media is cached
    public double getBuffer01RelativeToDuration()
    {
        // The fraction is the last cached byte index over the length, for example 2,499,999 of
        // 10,000,000 gives about 0.25. It is -1 for an unknown length or an unset (negative)
        // marker, and the early returns still unlock in finally.
        double ret = -1d;
        if( lock.tryLock() )
        {
            try {
                if (!isBusy())
                {
                    long copyOfContentLength = dataSource.varParams.getContentLength();

                    if (copyOfContentLength <= 0)
                        return ret;

                    long copyOfLastContiguouslyCachedByte = dataSource.bufParams.lastContiguouslyCachedByte;

                    if(copyOfLastContiguouslyCachedByte < 0)
                        return ret;

                    ret = copyOfLastContiguouslyCachedByte/( (double)copyOfContentLength );
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                lock.unlock();
            }
        }
        return ret;
    }

    public double getNormalizedBufferHealth()
    {
        // The ratio is the bytes cached ahead of the sample at the current position over the
        // target ahead, using lastContiguouslyCachedByte. For example 3 MiB cached against a 6 MiB
        // target gives 0.5; it is -1 on contention, when busy, or on negative inputs.
        double ret = -1d;
        if( lock.tryLock() )
        {
            try {
                if (!isBusy())
                {
                    long earliestNearestSamplePosition = getPositionOfEarliestNearestSampleFromInternal(getPositionUsClampedInternal(), false);
                    long bytesCachedAhead = getBytesCachedAhead(earliestNearestSamplePosition, false);
                    double denominator = getIdealAndAchievableNumberOfBytesToCacheAhead(earliestNearestSamplePosition);

                    if (bytesCachedAhead < 0 || denominator < 0)
                        return ret;

                    ret = bytesCachedAhead / denominator;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                lock.unlock();
            }
        }
        return ret;
    }

    /**
     * Blocking wrapper; the flag is passed unchanged to the extractor lookup.
     */
    public long getPositionOfEarliestNearestSampleFrom(long a_positionUs, boolean a_useLastKeyframeAsCurrentPositionInsteadOfEarliestNearestSample)
    {
        try
        {
            lock.lock();

            return getPositionOfEarliestNearestSampleFromInternal(a_positionUs, a_useLastKeyframeAsCurrentPositionInsteadOfEarliestNearestSample);
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public SimpleExoPlayer getExoPlayer() {
        return exoPlayer;
    }

    /**
     * Null before the first source and after initForNewSource(null).
     */
    public SimpleCache getSimpleCache()
    {
        return simpleCache;
    }

    /**
     * Maps the clamped playback position to a byte offset, then counts cached bytes from there. A
     * true flag reads lastContiguouslyCachedByteAvailable, false reads lastContiguouslyCachedByte.
     */
    public long getBytesCachedAhead(
            boolean a_useLastKeyframeAsCurrentPositionInsteadOfEarliestNearestSample,
            boolean a_available_elseUnfulfilled
    )
    {
        try {
            lock.lock();

            long earliestNearestSamplePosition = getPositionOfEarliestNearestSampleFromInternal( getPositionUsClampedInternal(), a_useLastKeyframeAsCurrentPositionInsteadOfEarliestNearestSample );

            return getBytesCachedAhead(earliestNearestSamplePosition, a_available_elseUnfulfilled);
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Unlike the tryLock getters this one blocks, and exceptions from the helper reach the caller.
     */
    public long getInMemoryCacheSizeResolved()
    {
        lock.lock();
        try
        {
            return getInMemoryCacheSizeResolvedInternal();
        }
        finally
        {
            lock.unlock();
        }
    }

    public long getDurationUs() {
        try {
            lock.lock();

            return getDurationUsInternal();
        }
        finally {
            lock.unlock();
        }
    }

    public long getPositionUsClamped() {
        try {
            lock.lock();

            return getPositionUsClampedInternal();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * The target is the smaller of the remaining bytes and the cache-clamped net-speed ideal. For
     * example, with content of 100 MiB at position 90 MiB, 10 MiB remain, so a 30 MiB clamped
     * ideal yields 10 MiB. A position past the content length throws.
     */
    public long getIdealAndAchievableNumberOfBytesToCacheAhead(long a_earliestNearestSamplePosition)
    {
        try {
            lock.lock();

            long remBytes = dataSource.varParams.getContentLength() -  a_earliestNearestSamplePosition;

            if(remBytes < 0)
            {
                throw new IllegalStateException("remBytes="+remBytes+"earliestNearestSamplePos="+ a_earliestNearestSamplePosition);
            }

            return Math.min( remBytes,  getIdealNumberOfBytesToCacheAheadBasedOnNetSpeedClampedForCachesSizes( dataSource.bufParams.getIdealNumberOfBytesToCacheAheadBasedOnNetSpeed(remBytes) ) );
        }
        finally {
            lock.unlock();
        }
    }

    public long getCurrentlyEstimatedLastByteToCache(long a_earliestNearestSamplePosition)
    {
        try {
            lock.lock();

            return getCurrentlyEstimatedLastByteToCacheInternal(a_earliestNearestSamplePosition);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Only the marker read is locked; the arithmetic uses the copy.
     */
    public long getBytesCachedAhead(long a_earliestNearestSamplePosition, boolean a_available_elseUnfulfilled)
    {
        long lastContiguouslyCachedByteOrSpecialTag;
        try
        {
            lock.lock();

            if(a_available_elseUnfulfilled)
            {
                lastContiguouslyCachedByteOrSpecialTag = dataSource.bufParams.lastContiguouslyCachedByteAvailable;
            }
            else
            {
                lastContiguouslyCachedByteOrSpecialTag = dataSource.bufParams.lastContiguouslyCachedByte;
            }
        }
        finally
        {
            lock.unlock();
        }

        // An unset marker counts as nothing cached.
        if(lastContiguouslyCachedByteOrSpecialTag == C8.LAST_CONTIGUOUSLY_CACHED_BYTE_UNSET)
        {
            return 0L;
        }
        else
        {
            // The count is inclusive: last byte 1,049,599 from position 1,048,576 gives 1,024
            // bytes. A marker before the position gives zero or a negative count.
            return lastContiguouslyCachedByteOrSpecialTag - a_earliestNearestSamplePosition + 1;
        }
    }


    // ===========================================================================================================



    private long getInMemoryCacheSizeResolvedInternal() {
        // Size = bitrate/8 bytes per second times min(5 s, duration), clamped. For example
        // 8,000,000 at 60 s gives 5,000,000 bytes, which is raised to the 28 MiB floor of
        // 29,360,128.
        long bitrateFromMetadata;
        long durationMSFromMetadata;

        lock.lock();

        try {
            if (dataSource == null) {
                throw new IllegalStateException("dataSource == null");
            }
            if (dataSource.varParams == null) {
                throw new IllegalStateException("dataSource.varParams == null");
            }
            // Synchronizing on varParams keeps the busy check and both reads consistent with other
            // code that synchronizes on the same object.
            synchronized (dataSource.varParams) {
                if (dataSource.varParams.isBusy()) {
                    throw new IllegalStateException("dataSource.varParams.isBusy()");
                }

                bitrateFromMetadata = dataSource.varParams.getBitrateFromMetadata();
                durationMSFromMetadata = dataSource.varParams.getDurationMSFromMetadata();
            }
        }
        finally {
            lock.unlock();
        }

        // Validation runs on the copied values after the lock is released; a non-positive bitrate
        // or duration would yield a zero size, so it throws.
        if(!(bitrateFromMetadata > 0))
        {
            throw new IllegalStateException("bitrateFromMetadata="+bitrateFromMetadata);
        }

        if(!(durationMSFromMetadata > 0))
        {
            throw new IllegalStateException("durationMSFromMetadata="+ durationMSFromMetadata);
        }

        double sOfDesiredCache = Math.min(MIN_MS_TO_CACHE_AHEAD, durationMSFromMetadata) / 1000d;
        long idealRAMCacheSizeBytes = (long) (  (bitrateFromMetadata / 8d ) * sOfDesiredCache );

        // The unclamped value is recorded before the clamp below.
        cachedField_IdealRAMCacheSize = idealRAMCacheSizeBytes;

        // Above maxRAMCacheSize the result is that maximum; otherwise it is at least 28 MiB. The
        // constructor guarantees the maximum exceeds the floor.
        return idealRAMCacheSizeBytes > maxRAMCacheSize ? maxRAMCacheSize : Math.max(MIN_IN_MEMORY_CACHE_SIZE, idealRAMCacheSizeBytes);
    }






    /**
     * Converts a time in µs to a byte offset through the extractor. Until the extractor exists and
     * knows a positive duration, only time 0 is accepted and maps to offset 0; any other time
     * throws. A negative offset from a ready extractor also throws.
     */
    private long getPositionOfEarliestNearestSampleFromInternal(long a_positionUs, boolean a_useLastKeyframeAsCurrentPositionInsteadOfEarliestNearestSample) {
        long earliestNearestSamplePosition;

        if(mp4Extractor == null)
        {
            if( a_positionUs != 0 )
                throw new IllegalStateException("getPositionAsBytesOffsetInternal: mp4Extractor is null AND positionUs!=0 (???)");

            earliestNearestSamplePosition = 0;//just default to it, it's a valid special value
        }
        else if(mp4Extractor.getDurationUs() <= 0)
        {
            if( a_positionUs != 0 )
                throw new IllegalStateException("mp4Extractor.getDurationUs() <= 0 AND positionUs!=0 (="+a_positionUs+") (???)");

            earliestNearestSamplePosition = 0;//just default to it, it's a valid special value
        }
        else {
            earliestNearestSamplePosition = mp4Extractor.getPositionOfEarliestSample_NoStateChange(a_positionUs, a_useLastKeyframeAsCurrentPositionInsteadOfEarliestNearestSample);
            if(earliestNearestSamplePosition < 0) {
                throw new IllegalStateException("getPositionAsBytesOffsetInternal: mp4Extractor.getPositionOfEarliestSample_NoStateChange returned " + earliestNearestSamplePosition + ", but mp4Extractor.getDurationUs()=" + mp4Extractor.getDurationUs() + ", so it's initialized but the seekmap is not (???)");
            }
        }
        return earliestNearestSamplePosition;
    }

    /**
     * The extractor duration is used when positive; otherwise the metadata milliseconds are
     * scaled, for example 120,000 ms gives 120,000,000 µs. This path needs a non-null dataSource,
     * and it throws when neither duration is positive.
     */
    private long getDurationUsInternal()
    {
        long ret;
        if(mp4Extractor == null || mp4Extractor.getDurationUs() <= 0)
        {
            long durationMSFromMetadata = dataSource.varParams.getDurationMSFromMetadata();
            if(durationMSFromMetadata <= 0)
            {
                throw new IllegalStateException("durationMSFromMetadata <= 0 ("+durationMSFromMetadata+") ???");
            }
            ret = durationMSFromMetadata * 1000;
        }
        else
        {
            ret = mp4Extractor.getDurationUs();
        }
        return ret;
    }

    /**
     * The player's ms are scaled to µs and clamped to [0, duration]. While the extractor is not
     * ready the result is 0, which is the only time getPositionOfEarliestNearestSampleFromInternal
     * accepts in that state.
     */
    private long getPositionUsClampedInternal()
    {
        if(exoPlayer == null)
            throw new IllegalStateException("exoPlayer is null");

        return mp4Extractor == null || mp4Extractor.getDurationUs() <= 0
                ? 0//extractor not ready yet
                :
                Math.min(getDurationUsInternal(), Math.max(0, exoPlayer.getCurrentPosition() * 1000));
    }











    /**
     * The ideal is first capped at maxDiskCacheSize − 5 MiB, then raised to at least the RAM cache
     * size. For example, with a 100 MiB disk an ideal of 200 MiB becomes 95 MiB, and an ideal of
     * 10 MiB with a 28 MiB RAM size becomes 28 MiB.
     */
    private long getIdealNumberOfBytesToCacheAheadBasedOnNetSpeedClampedForCachesSizes(long a_idealNumberOfBytesToCacheAheadBasedOnNetSpeed)
    {
        //ensure cached data is never bigger than relative caches sizes
        return Math.max(getInMemoryCacheSizeResolvedInternal(), Math.min(a_idealNumberOfBytesToCacheAheadBasedOnNetSpeed, maxDiskCacheSize - DEFAULT_MAX_CACHE_FILE_SIZE));
    }

    /**
     * Returns the inclusive index of the last byte to cache.
     */
    private long getCurrentlyEstimatedLastByteToCacheInternal(long a_earliestNearestSamplePosition) {

        long contentLength = dataSource.varParams.getContentLength();

        long remBytes = contentLength - a_earliestNearestSamplePosition;
        if(remBytes < 0)
        {
            throw new IllegalArgumentException("currentPositionBytes="+a_earliestNearestSamplePosition+" > contentLength="+contentLength);
        }

        long idealNumberOfBytesToCacheAheadBasedOnNetSpeed = dataSource.bufParams.getIdealNumberOfBytesToCacheAheadBasedOnNetSpeed(remBytes);

        long idealNumOfBytesToCacheAheadClampedByCachesSize = getIdealNumberOfBytesToCacheAheadBasedOnNetSpeedClampedForCachesSizes(idealNumberOfBytesToCacheAheadBasedOnNetSpeed);

        // This value only feeds the warning below; the result uses the cache-clamped value.
        long idealNumOfBytesToCacheAheadClampedByRemBytes = Math.min(remBytes, idealNumberOfBytesToCacheAheadBasedOnNetSpeed);

        if(idealNumOfBytesToCacheAheadClampedByCachesSize < idealNumOfBytesToCacheAheadClampedByRemBytes)//if this, then "idealNumOfBytesToCacheAheadBasedOnNetSpeed" has no effect (from "[file and caches sizes] < [movie bytes remaining size]")
        {
            android.util.Log.e(TAG, "idealNumOfMBToCacheAheadClampedByCachesSize(=" + String.format("%.5f", idealNumOfBytesToCacheAheadClampedByCachesSize/((double)0x100_000)) + ")"+" < idealNumOfMBToCacheAheadClampedByRemMB=(" + String.format("%.5f", idealNumOfBytesToCacheAheadClampedByRemBytes/((double)0x100_000)) + ")"+"; Expect interruptions. Needed "+String.format("%.5f", (idealNumOfBytesToCacheAheadClampedByRemBytes-idealNumOfBytesToCacheAheadClampedByCachesSize)/((double)0x100_000))+" more MB of free disk");
        }

        // For example, position 10,000,000 with 50,000,000 remaining and a 30,000,000 clamp gives
        // last byte 39,999,999. With nothing remaining the result is position − 1, which equals
        // contentLength − 1.
        long idealNumOfBytesToCacheAheadResolved = Math.min(remBytes, idealNumOfBytesToCacheAheadClampedByCachesSize);

        //-1 because the returned index of the last byte is inclusive
        long ret = a_earliestNearestSamplePosition + idealNumOfBytesToCacheAheadResolved - 1;

        if( ret  > (contentLength - 1) )
        {
            throw new IllegalStateException("currentlyEstimatedLastByteToCache(=" + ret +") is > contentLength-1"+" (ahead with "+( ret - (contentLength - 1) )+"b)"+" even after being clamped (???)");
        }

        return ret;
    }

    //if true, this delegate is in a state where it can not perform seeks and signaling of seeks shouldn't occur.
    volatile boolean executingPendingSeek;

    /**
     * Returns true only once a seek has been handed to the bufferer; false on lock contention,
     * when busy, or on any exception before the handoff.
     */
    public boolean requestSeek01(double a_positionRelative01, Runnable a_onDoneOnUIThread, Action1<Throwable> a_onErrorOnUIThread)
    {
        boolean ret = false;
        String logHeader = "requestSeek01 "+String.format("%.5f", a_positionRelative01)+":";

        if( lock.tryLock() ) {

            try {
                if (!isBusy()) {
                    // The flag is set before the deferred seek so a data source that opens
                    // during the seek clears it afterwards, not before.
                    executingPendingSeek = true;

                    // The fraction scales the duration in ms, for example 0.5 of 120,000,000 µs
                    // gives 60,000 ms.
                    long seekRequestPositionMS = (long) ((getDurationUs() / 1_000d) * a_positionRelative01);

                    // Playback holds while the bufferer stops; SeekRunnable then seeks and
                    // resumes, or SeekErrorAction reports, on the calling thread.
                    boolean wasPlaying = exoPlayer.getPlayWhenReady();
                    exoPlayer.setPlayWhenReady(false);
                    dataSource.adaptiveCacheBufferer.assureBufferStoppedASync(
                            new SeekRunnable(this, seekRequestPositionMS, wasPlaying, a_onDoneOnUIThread),
                            new SeekErrorAction(this, a_onErrorOnUIThread));

                    ret = true;
                } else {
                    Log.e(TAG, logHeader + "isBusy; executingPendingSeek=" + executingPendingSeek + "; command ignored");
                }
            } catch (Exception e) {
                // A failure before the handoff leaves no pending seek recorded.
                executingPendingSeek = false;
                Log.e(TAG, logHeader + " declined (stacktrace below): " + e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                lock.unlock();
            }
        }
        return ret;
    }

    public boolean isExecutingPendingSeek() {
        return executingPendingSeek;
    }

    public boolean didRenderedFirstFrameForCurrentDataSource() {
        return renderedFirstFrameForCurrentDataSource;
    }
    public void setDidRenderedFirstFrameForCurrentDataSource(boolean val) {
        this.renderedFirstFrameForCurrentDataSource = val;
    }
    private volatile boolean renderedFirstFrameForCurrentDataSource;

    /**
     * Another path that clears the pending-seek flag, besides the two seek callbacks.
     */
    public void onDataSourceOpened()
    {
        if (executingPendingSeek)
        {
            executingPendingSeek = false;
        }
    }

    /**
     * Blocking, so callers that already hold the lock through tryLock re-enter it.
     */
    public boolean isBusy() {
        try
        {
            lock.lock();
            return mp4Extractor == null
               || dataSource == null
               || dataSource.varParams == null
               || dataSource.varParams.isBusy();
        }
        finally
        {
            lock.unlock();
        }

    }
}
