/*
 * Stand-in for ExoPlayer's ExoPlaybackException, written for this project: a playback failure.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    private ExoPlaybackException(IOException cause) {
        super(cause);
    }

    /** A failure to load or parse the media; getCause() is the IOException. */
    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }
}
