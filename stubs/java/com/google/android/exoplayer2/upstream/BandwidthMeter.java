/*
 * Stand-in for ExoPlayer's BandwidthMeter, written for this project: estimates the bandwidth.
 */
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {

    /** Returned by getBitrateEstimate before any estimate exists. */
    long NO_ESTIMATE = -1;

    /** Bits per second, or NO_ESTIMATE. */
    long getBitrateEstimate();
}
