/*
 * Stand-in for ExoPlayer's Allocator, written for this project: hands out fixed-size blocks of
 * memory for loaded media.
 */
package com.google.android.exoplayer2.upstream;

public interface Allocator {

    Allocation allocate();

    void release(Allocation allocation);

    /** Frees unused blocks beyond what the target buffer size needs. */
    void trim();

    /** Bytes in the blocks handed out and not released yet. */
    int getTotalBytesAllocated();

    /** Length of each block. */
    int getIndividualAllocationLength();
}
