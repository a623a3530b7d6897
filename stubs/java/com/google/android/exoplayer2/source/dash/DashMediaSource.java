/*
 * Stand-in for ExoPlayer's DashMediaSource, written for this project: a DASH stream, of which the
 * player fetches only the manifest.
 */
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ManifestMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class DashMediaSource extends ManifestMediaSource {

    /** The chunk source factory, the handler and the listener are not used. */
    public DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
            DefaultDashChunkSource.Factory chunkSourceFactory, Handler eventHandler,
            AdaptiveMediaSourceEventListener eventListener) {
        super(manifestUri, manifestDataSourceFactory);
    }
}
