/*
 * Stand-in for ExoPlayer's TransferListener, written for this project: hears a source's transfers.
 */
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {

    void onTransferStart(S source, DataSpec dataSpec);

    void onBytesTransferred(S source, int bytesTransferred);

    void onTransferEnd(S source);
}
