/*
 * Stand-in for ExoPlayer's DefaultAllocator, written for this project: a thread-safe pool of
 * blocks of one size.
 */
package com.google.android.exoplayer2.upstream;

import java.util.ArrayList;

public final class DefaultAllocator implements Allocator {

    private final boolean trimOnReset;
    private final int individualAllocationSize;
    private final ArrayList<Allocation> available = new ArrayList<>();
    private int allocatedCount;
    private int targetBufferSize;

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        this(trimOnReset, individualAllocationSize, 0);
    }

    /** Starts with initialAllocationCount free blocks in the pool. */
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize, int initialAllocationCount) {
        // Blocks made for initialAllocationCount are later freed by trim like any other, unlike
        // ExoPlayer, whose trim always keeps the blocks carved from its initial allocation.
        if (individualAllocationSize <= 0 || initialAllocationCount < 0) {
            throw new IllegalArgumentException();
        }
        this.trimOnReset = trimOnReset;
        this.individualAllocationSize = individualAllocationSize;
        for (int i = 0; i < initialAllocationCount; i++) {
            available.add(new Allocation(new byte[individualAllocationSize], 0));
        }
    }

    /** With trimOnReset, sets the target buffer size to 0, which frees the unused blocks. */
    public synchronized void reset() {
        if (trimOnReset) {
            setTargetBufferSize(0);
        }
    }

    public synchronized void setTargetBufferSize(int targetBufferSize) {
        boolean shrinking = targetBufferSize < this.targetBufferSize;
        this.targetBufferSize = targetBufferSize;
        if (shrinking) {
            trim();
        }
    }

    @Override
    public synchronized Allocation allocate() {
        allocatedCount++;
        if (!available.isEmpty()) {
            return available.remove(available.size() - 1);
        }
        return new Allocation(new byte[individualAllocationSize], 0);
    }

    @Override
    public synchronized void release(Allocation allocation) {
        allocatedCount--;
        available.add(allocation);
    }

    @Override
    public synchronized void trim() {
        int targetCount = (targetBufferSize + individualAllocationSize - 1) / individualAllocationSize;
        int keep = Math.max(0, targetCount - allocatedCount);
        while (available.size() > keep) {
            available.remove(available.size() - 1);
        }
    }

    @Override
    public synchronized int getTotalBytesAllocated() {
        return allocatedCount * individualAllocationSize;
    }

    @Override
    public int getIndividualAllocationLength() {
        return individualAllocationSize;
    }
}
