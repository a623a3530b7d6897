/*
 * Stand-in for ExoPlayer's ExtractorsFactory, written for this project: makes new extractors; the
 * player uses the first one.
 */
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {

    Extractor[] createExtractors();
}
