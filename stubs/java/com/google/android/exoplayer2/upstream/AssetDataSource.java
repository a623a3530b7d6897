/*
 * Stand-in for ExoPlayer's AssetDataSource, written for this project: reads a region of an
 * application asset named by asset:///name (or file:///android_asset/name).
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class AssetDataSource implements DataSource {

    private final Context context;
    private final TransferListener<? super AssetDataSource> listener;

    private InputStream inputStream;
    private Uri uri;
    private long bytesRemaining;
    private boolean opened;

    public AssetDataSource(Context context) {
        this(context, null);
    }

    public AssetDataSource(Context context, TransferListener<? super AssetDataSource> listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Throws an IOException when the asset is missing or shorter than the position. */
    @Override
    public long open(DataSpec dataSpec) throws IOException {
        close();
        String path = dataSpec.uri.getPath();
        if (path.startsWith("/android_asset/")) {
            path = path.substring("/android_asset/".length());
        } else if (path.startsWith("/")) {
            path = path.substring(1);
        }
        InputStream in = context.getAssets().open(path);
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
            if (dataSpec.length != C.LENGTH_UNSET) {
                bytesRemaining = dataSpec.length;
            } else {
                int available = in.available();
                bytesRemaining = available == Integer.MAX_VALUE ? C.LENGTH_UNSET : available;
            }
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
        if (bytesRemaining != C.LENGTH_UNSET) {
            readLength = (int) Math.min(readLength, bytesRemaining);
        }
        int read = inputStream.read(buffer, offset, readLength);
        if (read < 0) {
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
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
