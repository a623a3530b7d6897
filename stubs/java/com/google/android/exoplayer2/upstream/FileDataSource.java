/*
 * Stand-in for ExoPlayer's FileDataSource, written for this project: reads a region of a local
 * file.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileDataSource implements DataSource {

    private final TransferListener<? super FileDataSource> listener;

    private RandomAccessFile file;
    private Uri uri;
    private long bytesRemaining;
    private boolean opened;

    public FileDataSource() {
        this(null);
    }

    public FileDataSource(TransferListener<? super FileDataSource> listener) {
        this.listener = listener;
    }

    /** Throws FileNotFoundException for a missing file, EOFException when position is past its end. */
    @Override
    public long open(DataSpec dataSpec) throws IOException {
        close();
        RandomAccessFile f = new RandomAccessFile(dataSpec.uri.getPath(), "r");
        try {
            long remaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : f.length() - dataSpec.position;
            if (remaining < 0) {
                throw new EOFException("Position " + dataSpec.position + " is past the end of " + dataSpec.uri);
            }
            f.seek(dataSpec.position);
            bytesRemaining = remaining;
        } catch (IOException e) {
            f.close();
            throw e;
        }
        file = f;
        uri = dataSpec.uri;
        opened = true;
        if (listener != null) {
            listener.onTransferStart(this, dataSpec);
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int read = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
        if (read < 0) {
            return C.RESULT_END_OF_INPUT;
        }
        bytesRemaining -= read;
        if (listener != null) {
            listener.onBytesTransferred(this, read);
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        RandomAccessFile f = file;
        file = null;
        try {
            if (f != null) {
                f.close();
            }
        } finally {
            if (opened) {
                opened = false;
                if (listener != null) {
                    listener.onTransferEnd(this);
                }
            }
        }
    }
}
