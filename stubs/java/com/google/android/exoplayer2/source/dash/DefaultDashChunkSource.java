/*
 * Stand-in for ExoPlayer's DefaultDashChunkSource, written for this project: only its factory,
 * which DashMediaSource takes and does not use.
 */
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultDashChunkSource {

    private DefaultDashChunkSource() {}

    public static final class Factory {

        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
