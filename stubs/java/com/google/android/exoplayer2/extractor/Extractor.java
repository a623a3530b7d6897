/*
 * Stand-in for ExoPlayer's Extractor, written for this project: parses a container format.
 */
package com.google.android.exoplayer2.extractor;

public interface Extractor {

    /** Frees what the extractor holds for parsing. */
    void release();
}
