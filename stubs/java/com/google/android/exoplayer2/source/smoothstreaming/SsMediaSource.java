/*
 * Stand-in for ExoPlayer's SsMediaSource, written for this project: a SmoothStreaming stream, of
 * which the player fetches only the manifest.
 */
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ManifestMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class SsMediaSource extends ManifestMediaSource {

    /** The chunk source factory, the handler and the listener are not used. */
    public SsMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
            DefaultSsChunkSource.Factory chunkSourceFactory, Handler eventHandler,
            AdaptiveMediaSourceEventListener eventListener) {
        super(manifestUri, manifestDataSourceFactory);
    }
}
