/*
 * Stand-in for ExoPlayer's DataSink, written for this project: a place where the bytes of a
 * DataSpec are written.
 */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSink {

    void open(DataSpec dataSpec) throws IOException;

    void write(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;
}
