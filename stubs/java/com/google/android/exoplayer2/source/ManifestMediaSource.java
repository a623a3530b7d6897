/*
 * Part of the ExoPlayer stand-in, written for this project: what the HLS, DASH and
 * SmoothStreaming sources share. The player fetches only their manifest.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public abstract class ManifestMediaSource implements MediaSource {

    private final Uri uri;
    private final DataSource.Factory manifestDataSourceFactory;

    protected ManifestMediaSource(Uri uri, DataSource.Factory manifestDataSourceFactory) {
        this.uri = uri;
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
