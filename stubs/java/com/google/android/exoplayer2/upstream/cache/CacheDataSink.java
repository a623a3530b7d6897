/*
 * Stand-in for ExoPlayer's CacheDataSink, written for this project: writes the bytes of a DataSpec
 * into cache files of at most maxCacheFileSize bytes each, committing each file as a span.
 */
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSink;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CacheDataSink implements DataSink {

    /** Thrown when writing a cache file fails. */
    public static final class CacheDataSinkException extends IOException {

        public CacheDataSinkException(IOException cause) {
            super(cause);
        }
    }

    private final Cache cache;
    private final long maxCacheFileSize;

    private String key;
    /** Position in the resource of the next byte written. */
    private long position;
    /** Bytes of the spec still to come, or C.LENGTH_UNSET. */
    private long bytesRemaining;
    private File file;
    private OutputStream outputStream;
    private long fileBytesWritten;

    public CacheDataSink(Cache cache, long maxCacheFileSize) {
        this.cache = cache;
        this.maxCacheFileSize = maxCacheFileSize;
    }

    /** Files are started on the first write; the key is dataSpec.key, or the uri when it is null. */
    @Override
    public void open(DataSpec dataSpec) throws IOException {
        close();
        key = dataSpec.key != null ? dataSpec.key : dataSpec.uri.toString();
        position = dataSpec.position;
        bytesRemaining = dataSpec.length;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        if (key == null) {
            throw new IllegalStateException("CacheDataSink is not open");
        }
        try {
            while (length > 0) {
                if (outputStream == null) {
                    openNextFile();
                }
                int count = (int) Math.min(length, maxCacheFileSize - fileBytesWritten);
                outputStream.write(buffer, offset, count);
                offset += count;
                length -= count;
                fileBytesWritten += count;
                position += count;
                if (bytesRemaining != C.LENGTH_UNSET) {
                    bytesRemaining -= count;
                }
                if (fileBytesWritten == maxCacheFileSize) {
                    closeCurrentFile();
                }
            }
        } catch (IOException e) {
            throw new CacheDataSinkException(e);
        }
    }

    /** Commits the last file if it holds bytes; an empty one is deleted by the cache. */
    @Override
    public void close() throws IOException {
        try {
            closeCurrentFile();
        } catch (IOException e) {
            throw new CacheDataSinkException(e);
        } finally {
            key = null;
        }
    }

    private void openNextFile() throws IOException {
        long maxLength = bytesRemaining == C.LENGTH_UNSET ? maxCacheFileSize : Math.min(bytesRemaining, maxCacheFileSize);
        file = cache.startFile(key, position, maxLength);
        fileBytesWritten = 0;
        outputStream = new BufferedOutputStream(new FileOutputStream(file));
    }

    private void closeCurrentFile() throws IOException {
        if (outputStream == null) {
            return;
        }
        File written = file;
        OutputStream out = outputStream;
        outputStream = null;
        file = null;
        try {
            out.close();
        } catch (IOException e) {
            written.delete();
            throw e;
        }
        cache.commitFile(written);
    }
}
