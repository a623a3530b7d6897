/*
 * Acts as the eviction policy for an ExoPlayer cache. It keeps its own array of spans ordered so
 * that the spans farthest from the playback byte offset (origin) come first. It removes spans from
 * the front until the held size fits AdaptiveCacheDelegate.maxDiskCacheSize. Each add or file
 * start refreshes origin and the right-side bias from the delegate under its lock, checks that no
 * spans overlap, and re-sorts. Eviction calls cache.removeSpan, and the cache reports back through
 * onSpanRemoved, which shrinks the array and currentSize.
 */
package com.zallebex.extensionsframe8;

import android.util.Log;

import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheEvictor;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheDelegate;

import java.util.Arrays;
import java.util.Comparator;

public class FarthestCacheEvictor implements CacheEvictor, Comparator<CacheSpan> {

    private static String TAG = FarthestCacheEvictor.class.getSimpleName();
    /**
     * Starting capacity of farthestSpans; the array doubles whenever it fills up.
     */
    private static final int INITIAL_ARRAY_SIZE = 128;

    /**
     * Bias in bytes that keeps spans to the right of {@link #origin} (ahead of playback) longer than
     * spans to its left.
     */
    private long preferenceForRightSidedSpansInBytes;
    /**
     * see {@link #compare(CacheSpan, CacheSpan)} for how this affects cache eviction
     */
    private static final long INITIAL_PREFERENCE_FOR_RIGHT_SIDED_SPANS_IN_BYTES = 30 * 1024 * 1024;
    /**
     * see {@link #compare(CacheSpan, CacheSpan)} for how this affects cache eviction
     */
    private static final double PREFERENCE_FOR_RIGHT_SIDED_SPANS_IN_BYTES_AS_FACTOR_OF_CONTENT_LENGTH = 1 / 10d;


    /**
     * Sum of the lengths of the spans held, raised in onSpanAdded and lowered in onSpanRemoved.
     */
    private long currentSize;
    /**
     * Byte offset that compare measures distances from; only updateSorting writes it.
     */
    private volatile long origin;

    /**
     * Slots [0, nextFreeIndex) hold spans and the rest are null. After a sort, slot 0 is the next
     * span to evict.
     */
    private CacheSpan[] farthestSpans;
    /**
     * Always equal to farthestSpans.length.
     */
    private int arraySize;

    /**
     * Number of spans held in {@link #farthestSpans}, which is also the index where the next added span
     * is stored.
     */
    private int nextFreeIndex;

    private final AdaptiveCacheDelegate adaptiveCacheDelegate;

    /**
     * total counts updateSorting calls, and succ counts those that got the lock and refreshed the
     * origin.
     */
    int total;
    int succ;


    public FarthestCacheEvictor(AdaptiveCacheDelegate adaptiveCacheDelegate) {
        this.preferenceForRightSidedSpansInBytes = INITIAL_PREFERENCE_FOR_RIGHT_SIDED_SPANS_IN_BYTES;
        this.adaptiveCacheDelegate = adaptiveCacheDelegate;
        this.arraySize = INITIAL_ARRAY_SIZE;
        this.farthestSpans = new CacheSpan[INITIAL_ARRAY_SIZE];
    }

    @Override
    public void onCacheInitialized() {

    }

    @Override
    public void onStartFile(Cache cache, String key, long position, long maxLength) {
        updateSorting();
        evictCache(cache, maxLength);
    }

    @Override
    public void onSpanAdded(Cache cache, CacheSpan span) {

        // grow the span array by doubling it when full
        if (nextFreeIndex == arraySize) {
            // The long cast keeps the check from overflowing an int. For example, 2^30 doubled is
            // 2^31, which is above Integer.MAX_VALUE, so it throws.
            if (((long)arraySize * 2) > Integer.MAX_VALUE) {
                throw new RuntimeException("cannot use more spans than Integer.MAX_VALUE");
            }
            int arraySizeNew = arraySize * 2;
            Log.e(TAG, "Doubling CacheSpan array size to " + arraySizeNew + "; spans in cache=" +
                    cache.getCachedSpans(span.key).size());
            CacheSpan[] farthestSpansOld = farthestSpans;
            farthestSpans = new CacheSpan[arraySizeNew];
            System.arraycopy(farthestSpansOld, 0, farthestSpans, 0, arraySize);
            arraySize = arraySizeNew;
        }
        farthestSpans[nextFreeIndex++] = span;

        updateSorting();

        // Builds a text of runs of non-null and null slots. For example, five spans in 128 slots
        // give "[0, 4] !null, [5, 127] null, ".
        boolean previousWasNull = farthestSpans[0] == null;
        int previousNullAreaStart = 0;
        String printable = "";
        for (int i=1; i < arraySize; i++) {
            boolean isCurrentNull = farthestSpans[i] == null;

            if (isCurrentNull != previousWasNull) {
                printable += "[" + previousNullAreaStart + ", " + (i - 1) + "]" + (previousWasNull ? " null" : " !null") + ", ";
                previousNullAreaStart = i;
                if (i == arraySize - 1) {
                    printable += "[" + previousNullAreaStart + ", " + (i - 1) + "]" + (isCurrentNull ? " null" : " !null") + ", ";
                }
            } else if (i == arraySize - 1) {
                printable += "[" + previousNullAreaStart + ", " + i + "]" + (previousWasNull ? " null" : " !null") + ", ";
                previousNullAreaStart = i;
            }

            // this serves to compare to previous <isCurrentNull> in the next cycle
            previousWasNull = isCurrentNull;
        }

        // The size is counted only after the sort, and eviction then trims to the limit. The new
        // span itself can be evicted if it sorts first.
        currentSize += span.length;
        evictCache(cache, 0L);
    }

    @Override
    public void onSpanRemoved(Cache cache, CacheSpan span) {

        CacheSpan cSpan = null;

        int i;
        // Searches by identity, not by equals.
        for (i = 0; i < nextFreeIndex; i++) {

            cSpan = farthestSpans[i];
            if (cSpan == span) {
                break;
            }
        }

        if (cSpan == null) {
            throw new IllegalStateException("onSpanRemoved callback, but the span is not to the left of <nextFreeIndex> (was already removed or not yet added maybe (???))");
        }

        // Shifting left keeps the remaining spans in sorted order and contiguous, so slot 0 stays
        // the next candidate.
        for (i++; i < nextFreeIndex; i++) {
            farthestSpans[i - 1] = farthestSpans[i];
        }

        --nextFreeIndex;
        farthestSpans[nextFreeIndex] = null;

        currentSize -= span.length;
    }

    @Override
    public void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan) {
        // A touched span is replaced by a new span object, so it is handled as a removal followed
        // by an add. That re-sorts and may trigger eviction.
        onSpanRemoved(cache, oldSpan);
        onSpanAdded(cache, newSpan);
    }

    /**
     * Orders spans relative to {@link #origin} so that the ones to evict first come first.
     */
    @Override
    public int compare(CacheSpan lhs, CacheSpan rhs) {

        // Arrays.sort only passes slots below nextFreeIndex, so null here means the array's
        // invariant is broken.
        if (lhs == null || rhs == null) {
            throw new IllegalArgumentException("didn't expect null spans in compare()");
        }

        long xStartClamped = lhs.position;
        // End is inclusive. For example, position 100 with length 50 covers bytes 100 to 149.
        long xEndClamped = (lhs.position + lhs.length) - 1;
        long yStartClamped = rhs.position;
        long yEndClamped = (rhs.position + rhs.length) - 1;


        // x lies wholly to the left of origin.
        if (xEndClamped < origin) {

            if (yEndClamped < origin) {

                // When both spans are on the left, the one starting farther back sorts first, and
                // equal starts never return 0.
                return xStartClamped < yStartClamped ? -1 : 1;
            }
            else {

                // The bias is subtracted from y's distance. With origin 1,000,000 and a 31,457,280
                // bias, an x ending at 899,999 has distance 100,001, while a y starting at
                // 2,000,000 gets -30,457,280. x sorts first, so a right-side span is evicted first
                // only when it is more than the bias farther away.
                long xDistFromOriginToLeft = origin - xEndClamped;
                long yDistFromOriginToLeft = yStartClamped - origin - preferenceForRightSidedSpansInBytes;
                return xDistFromOriginToLeft < yDistFromOriginToLeft ? 1 : xDistFromOriginToLeft > yDistFromOriginToLeft ? -1 : 0;
            }
        }
        else if (xStartClamped > origin) {

            // x lies wholly to the right of origin.
            if (yStartClamped > origin) {

                // When both spans are on the right, the one starting farther ahead sorts first.
                return xStartClamped < yStartClamped ? 1 : -1;
            }
            else if (yEndClamped < origin) {

                // Mirror of the left-versus-right case, with the bias applied to x.
                long yDistFromOriginToLeft = origin - yEndClamped;
                long xDistFromOriginToLeft = xStartClamped - origin - preferenceForRightSidedSpansInBytes;
                return xDistFromOriginToLeft < yDistFromOriginToLeft ? 1 : xDistFromOriginToLeft > yDistFromOriginToLeft ? -1 : 0;
            }
            else {

                // y contains origin, so x goes first. A span that contains origin always sorts
                // after every other span.
                return -1;
            }
        }
        else {

            // x contains the origin
            return 1;
        }
    }

    private void evictCache(Cache cache, long requiredSpace) {

        long taskSize;
        if ((taskSize = currentSize - adaptiveCacheDelegate.maxDiskCacheSize) > 0) {
            String output = "; additional needed= " + (taskSize);
        }

        // A snapshot of the count, so that re-sorting happens only if something was actually
        // evicted.
        int nextFreeIdxBeforeLoop = nextFreeIndex;

        // Each removeSpan call triggers onSpanRemoved, which lowers currentSize and nextFreeIndex.
        // That callback is what moves this loop forward.
        while (currentSize + requiredSpace > adaptiveCacheDelegate.maxDiskCacheSize && (nextFreeIndex != 0)) {

            CacheSpan cacheSpan = farthestSpans[0];
            if (cacheSpan == null) {
                throw new IllegalStateException("Did not expect span==null");
            }

            cache.removeSpan(cacheSpan);
        }

        if (nextFreeIdxBeforeLoop != nextFreeIndex) {

            updateSorting();
        }
    }

    private void updateSorting() {

        // tryLock does not block. If the lock is held, origin and bias keep their previous values,
        // but the overlap check and the sort still run.
        if (adaptiveCacheDelegate.lock.tryLock()) {
            try {

                if (adaptiveCacheDelegate.isBusy()) {

                    // While the delegate is busy, origin is left as it is and the bias drops back
                    // to 30 MiB.
                    preferenceForRightSidedSpansInBytes = INITIAL_PREFERENCE_FOR_RIGHT_SIDED_SPANS_IN_BYTES;
                }
                else {
                    long positionUsClamped = adaptiveCacheDelegate.getPositionUsClamped();

                    origin = adaptiveCacheDelegate.getPositionOfEarliestNearestSampleFrom(
                            positionUsClamped,
                            true);

                    // The bias is the larger of 30 MiB and a tenth of the content length. For
                    // example, 500,000,000 bytes gives 50,000,000. An unset length of -1 gives 0
                    // after the cast, so 30 MiB wins.
                    preferenceForRightSidedSpansInBytes = Math.max(INITIAL_PREFERENCE_FOR_RIGHT_SIDED_SPANS_IN_BYTES, (long)(PREFERENCE_FOR_RIGHT_SIDED_SPANS_IN_BYTES_AS_FACTOR_OF_CONTENT_LENGTH * adaptiveCacheDelegate.dataSource.varParams.getContentLength()));
                    long segmentSizeIdealAndAchievable = adaptiveCacheDelegate.getIdealAndAchievableNumberOfBytesToCacheAhead(origin);
                    // The delegate's ideal bytes to cache ahead of origin are added on top of
                    // that.
                    preferenceForRightSidedSpansInBytes += segmentSizeIdealAndAchievable;
                }

            } finally {
                // The unlock sits in finally so that an exception from the delegate cannot leave
                // the lock held.
                adaptiveCacheDelegate.lock.unlock();
            }
            ++succ;
        }

        ++total;

        if (nextFreeIndex > 0) {


            for (int i = 0; i < this.nextFreeIndex; i++) {
                for (int j = i + 1; j < this.nextFreeIndex; j++) {
                    // Two spans overlap when each starts before the other ends. For example, (0,
                    // 100) and (50, 100) overlap because 0 < 150 and 50 < 100.
                    if (!(farthestSpans[i].position < farthestSpans[j].position + farthestSpans[j].length && farthestSpans[j].position < farthestSpans[i].position + farthestSpans[i].length)) {
                    } else {
                        throw new IllegalStateException("Overlapping spans:\n"
                                + farthestSpans[i].position + "," + farthestSpans[i].length + "\n"
                                + farthestSpans[j].position + "," + farthestSpans[j].length);
                    }
                }
            }


            // Sorts only the occupied range, since compare rejects nulls. Arrays.sort on objects
            // is stable.
            Arrays.sort(farthestSpans, 0, nextFreeIndex, this);
        }
    }
}
