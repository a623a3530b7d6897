/*
 * Stand-in for ExoPlayer's CacheSpan, written for this project: a run of bytes of one key, either
 * cached in a file or a hole that is not cached yet.
 */
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public class CacheSpan implements Comparable<CacheSpan> {

    public final String key;
    public final long position;
    /** Length in bytes; C.LENGTH_UNSET for a hole that runs to the end. */
    public final long length;
    public final boolean isCached;
    /** The file holding the bytes, or null for a hole. */
    public final File file;
    public final long lastAccessTimestamp;

    public CacheSpan(String key, long position, long length, boolean isCached, File file, long lastAccessTimestamp) {
        this.key = key;
        this.position = position;
        this.length = length;
        this.isCached = isCached;
        this.file = file;
        this.lastAccessTimestamp = lastAccessTimestamp;
    }

    @Override
    public int compareTo(CacheSpan other) {
        if (!key.equals(other.key)) {
            return key.compareTo(other.key);
        }
        return Long.compare(position, other.position);
    }

    @Override
    public String toString() {
        return "CacheSpan[" + key + ", " + position + ", " + length + (isCached ? ", cached]" : ", hole]");
    }
}
