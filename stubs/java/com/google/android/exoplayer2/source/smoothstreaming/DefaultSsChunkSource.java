/*
 * Stand-in for ExoPlayer's DefaultSsChunkSource, written for this project: only its factory,
 * which SsMediaSource takes and does not use.
 */
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultSsChunkSource {

    private DefaultSsChunkSource() {}

    public static final class Factory {

        /**
         * Ignores the factory, unlike ExoPlayer's, which loads chunks with it.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
