/*
 * Stand-in for ExoPlayer's TeeDataSource, written for this project: reads from an upstream source
 * and writes every byte read to a sink.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;

public final class TeeDataSource implements DataSource {

    private final DataSource upstream;
    private final DataSink dataSink;

    public TeeDataSource(DataSource upstream, DataSink dataSink) {
        this.upstream = upstream;
        this.dataSink = dataSink;
    }

    /** Opens upstream, then the sink with the same spec (given the region length if it had none). */
    @Override
    public long open(DataSpec dataSpec) throws IOException {
        long length = upstream.open(dataSpec);
        DataSpec sinkSpec = dataSpec;
        if (dataSpec.length == C.LENGTH_UNSET && length != C.LENGTH_UNSET) {
            sinkSpec = new DataSpec(dataSpec.uri, dataSpec.absoluteStreamPosition, dataSpec.position, length,
                    dataSpec.key, dataSpec.flags);
        }
        dataSink.open(sinkSpec);
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int read = upstream.read(buffer, offset, readLength);
        if (read > 0) {
            dataSink.write(buffer, offset, read);
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    /** Closes upstream, then the sink even if closing upstream failed. */
    @Override
    public void close() throws IOException {
        try {
            upstream.close();
        } finally {
            dataSink.close();
        }
    }
}
