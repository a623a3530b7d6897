/*
 * Stand-in for ExoPlayer's DashMediaSource, written for this project: a DASH stream, of which the
 * player fetches only the manifest.
 */
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class DashMediaSource implements MediaSource {

    private final Uri uri;
    private final DataSource.Factory manifestDataSourceFactory;

    /** The chunk source factory, the handler and the listener are not used. */
    public DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
            DefaultDashChunkSource.Factory chunkSourceFactory, Handler eventHandler,
            AdaptiveMediaSourceEventListener eventListener) {
        this.uri = manifestUri;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public DataSource.Factory getDataSourceFactory() {
        return manifestDataSourceFactory;
    }

    @Override
    public ExtractorsFactory getExtractorsFactory() {
        return null;
    }

    @Override
    public void onLoadError(IOException error) {
    }
}
