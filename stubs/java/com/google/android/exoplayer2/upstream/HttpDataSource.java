/*
 * Stand-in for ExoPlayer's HttpDataSource, written for this project: a DataSource over HTTP whose
 * failures are HttpDataSourceExceptions.
 */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface HttpDataSource extends DataSource {

    /**
     * Lacks the type field of ExoPlayer's exception, which names the failed step: open, read or
     * close.
     */
    public static class HttpDataSourceException extends IOException {

        /** The spec being opened or read, or null. */
        public final DataSpec dataSpec;

        public HttpDataSourceException(String message, DataSpec dataSpec) {
            super(message);
            this.dataSpec = dataSpec;
        }

        public HttpDataSourceException(IOException cause, DataSpec dataSpec) {
            super(cause);
            this.dataSpec = dataSpec;
        }

        public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec) {
            super(message, cause);
            this.dataSpec = dataSpec;
        }
    }

    @Override
    long open(DataSpec dataSpec) throws HttpDataSourceException;

    @Override
    int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException;

    @Override
    void close() throws HttpDataSourceException;
}
