/*
 * Stand-in for ExoPlayer's HlsMediaSource, written for this project: an HLS stream, of which the
 * player fetches only the playlist.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ManifestMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource extends ManifestMediaSource {

    /** The handler and the listener are not used. */
    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler,
            AdaptiveMediaSourceEventListener eventListener) {
        super(uri, dataSourceFactory);
    }
}
