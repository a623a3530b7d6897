/*
 * Stand-in for ExoPlayer's DefaultExtractorsFactory, written for this project: MP4 is the one
 * format the stand-in player parses.
 */
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {

    @Override
    public Extractor[] createExtractors() {
        // ExoPlayer's DefaultExtractorsFactory returns extractors for many formats, not only MP4.
        return new Extractor[] {new Mp4Extractor()};
    }
}
