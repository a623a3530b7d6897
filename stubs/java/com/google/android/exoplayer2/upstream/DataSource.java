/*
 * Stand-in for ExoPlayer's DataSource, written for this project: a source of bytes opened on a
 * DataSpec.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /** Opens the region; returns its length in bytes, or C.LENGTH_UNSET when not known. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to readLength bytes; returns the count, or C.RESULT_END_OF_INPUT at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    /** The uri opened, or null when not open. */
    Uri getUri();

    void close() throws IOException;
}
