/*
 * Stand-in for ExoPlayer's MediaSource, written for this project: what the player needs to load a
 * media: where it is, how to read it, and how to parse it.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public interface MediaSource {

    Uri getUri();

    DataSource.Factory getDataSourceFactory();

    /**
     * The factory of the extractor of a progressive media, or null for an adaptive stream (HLS,
     * DASH, SmoothStreaming), of which the player only fetches the manifest.
     */
    ExtractorsFactory getExtractorsFactory();

    /** Called by the player, on its loading thread, when a load of this source fails. */
    void onLoadError(IOException error);
}
