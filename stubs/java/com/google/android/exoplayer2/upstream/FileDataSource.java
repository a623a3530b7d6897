/*
 * Stand-in for ExoPlayer's FileDataSource, written for this project: reads a region of a local
 * file.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileDataSource implements DataSource {

    private final TransferListener<? super FileDataSource> listener;

    private InputStream inputStream;
    private Uri uri;
    private long bytesRemaining;
    private boolean opened;

    public FileDataSource() {
        this(null);
    }

    public FileDataSource(TransferListener<? super FileDataSource> listener) {
        this.listener = listener;
    }

    /** The bytes that uri names, from their start. */
    protected InputStream openStream(Uri uri) throws IOException {
        return new FileInputStream(uri.getPath());
    }

    /** Throws FileNotFoundException for a missing file, EOFException when position is past its end. */
    @Override
    public long open(DataSpec dataSpec) throws IOException {
        close();
        // Failures reach the caller as plain IOExceptions, unlike ExoPlayer, which wraps them in a
        // FileDataSourceException.
        InputStream in = openStream(dataSpec.uri);
        try {
            long toSkip = dataSpec.position;
            while (toSkip > 0) {
                long skipped = in.skip(toSkip);
                if (skipped <= 0) {
                    if (in.read() < 0) {
                        throw new EOFException("Position " + dataSpec.position + " is past the end of " + dataSpec.uri);
                    }
                    skipped = 1;
                }
                toSkip -= skipped;
            }
            // Without a length, available() is taken, which InputStream only promises as an
            // estimate; ExoPlayer takes the file's length less the position.
            bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : in.available();
        } catch (IOException e) {
            in.close();
            throw e;
        }
        inputStream = in;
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
        int read = inputStream.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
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
        InputStream in = inputStream;
        inputStream = null;
        try {
            if (in != null) {
                in.close();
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
