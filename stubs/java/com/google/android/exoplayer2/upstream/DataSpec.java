/*
 * Stand-in for ExoPlayer's DataSpec, written for this project: the region of data that a
 * DataSource is asked to open.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

public final class DataSpec {

    public final Uri uri;
    /** Offset of the region in the whole stream. */
    public final long absoluteStreamPosition;
    /** Offset of the region in the resource that uri names. */
    public final long position;
    /** Length of the region, or C.LENGTH_UNSET up to the end. */
    public final long length;
    /** Cache key, or null. */
    public final String key;
    public final int flags;

    public DataSpec(Uri uri) {
        this(uri, 0, C.LENGTH_UNSET, null, 0);
    }

    public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key) {
        this(uri, absoluteStreamPosition, absoluteStreamPosition, length, key, 0);
    }

    public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key, int flags) {
        this(uri, absoluteStreamPosition, absoluteStreamPosition, length, key, flags);
    }

    public DataSpec(Uri uri, long absoluteStreamPosition, long position, long length, String key, int flags) {
        // Nothing is checked here; ExoPlayer's throws on negative positions and on a nonpositive
        // length other than C.LENGTH_UNSET.
        this.uri = uri;
        this.absoluteStreamPosition = absoluteStreamPosition;
        this.position = position;
        this.length = length;
        this.key = key;
        this.flags = flags;
    }

    @Override
    public String toString() {
        return "DataSpec[" + uri + ", " + absoluteStreamPosition + ", " + position + ", " + length + ", " + key + ", " + flags + "]";
    }
}
