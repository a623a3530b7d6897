/*
 * Stand-in for ExoPlayer's Cache, written for this project: spans of bytes per key, kept in files.
 */
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.util.NavigableSet;

/**
 * Has none of ExoPlayer's listener, key-listing or cache-space methods.
 */
public interface Cache {

    /** A fresh sorted set of the key's cached spans (empty when none). */
    NavigableSet<CacheSpan> getCachedSpans(String key);

    /**
     * Returns the cached span holding position at once; otherwise waits while another hole of the
     * key is locked, then locks the key and returns the hole up to the next cached span.
     */
    CacheSpan startReadWrite(String key, long position) throws InterruptedException;

    /** A new file to write up to maxLength bytes of key from position into; commitFile adds it. */
    File startFile(String key, long position, long maxLength);

    void commitFile(File file);

    void releaseHoleSpan(CacheSpan holeSpan);

    void removeSpan(CacheSpan span);

    /** Whether every byte of [position, position + length) is cached. */
    boolean isCached(String key, long position, long length);

    /** Returns false when cached bytes already lie past length. */
    boolean setContentLength(String key, long length);

    /** The key's content length, or C.LENGTH_UNSET. */
    long getContentLength(String key);
}
