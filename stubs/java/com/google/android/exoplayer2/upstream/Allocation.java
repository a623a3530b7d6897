/*
 * Stand-in for ExoPlayer's Allocation, written for this project: a block of memory, the bytes of
 * data from offset on, of the allocator's individual allocation length.
 */
package com.google.android.exoplayer2.upstream;

public final class Allocation {

    public final byte[] data;
    public final int offset;

    public Allocation(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }
}
