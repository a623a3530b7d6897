/*
 * Stand-in for ExoPlayer's CacheEvictor, written for this project: told of the cache's changes so
 * that it can remove spans.
 */
package com.google.android.exoplayer2.upstream.cache;

public interface CacheEvictor {

    void onCacheInitialized();

    /** A file of at most maxLength bytes is about to be written at position. */
    void onStartFile(Cache cache, String key, long position, long maxLength);

    void onSpanAdded(Cache cache, CacheSpan span);

    void onSpanRemoved(Cache cache, CacheSpan span);

    void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan);
}
