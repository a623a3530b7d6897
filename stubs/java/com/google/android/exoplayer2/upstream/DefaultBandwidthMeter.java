/*
 * Stand-in for ExoPlayer's DefaultBandwidthMeter, written for this project: the bitrate of the
 * bytes transferred while at least one transfer was open.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {

    private int openTransfers;
    private long startNanos;
    private long bytesSinceStart;
    private long totalBytes;
    private long totalNanos;
    private long bitrateEstimate = NO_ESTIMATE;

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public synchronized void onTransferStart(Object source, DataSpec dataSpec) {
        if (openTransfers++ == 0) {
            startNanos = System.nanoTime();
            bytesSinceStart = 0;
        }
    }

    @Override
    public synchronized void onBytesTransferred(Object source, int bytesTransferred) {
        bytesSinceStart += bytesTransferred;
    }

    @Override
    public synchronized void onTransferEnd(Object source) {
        if (openTransfers <= 0) {
            return;
        }
        if (--openTransfers > 0) {
            return;
        }
        long nanos = System.nanoTime() - startNanos;
        totalBytes += bytesSinceStart;
        totalNanos += nanos;
        if (totalNanos > 0 && totalBytes > 0) {
            // A running average over all open time, unlike ExoPlayer, which takes a weighted
            // median of per-transfer samples.
            bitrateEstimate = (long) (totalBytes * 8 * 1e9 / totalNanos);
        }
    }
}
