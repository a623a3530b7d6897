/*
 * Stand-in for ExoPlayer's Format, written for this project: the video format the player reports.
 */
package com.google.android.exoplayer2;

public final class Format {

    /** MIME type of the samples, e.g. "video/avc", or null when not known. */
    public final String sampleMimeType;
    public final int width;
    public final int height;

    public Format(String sampleMimeType, int width, int height) {
        this.sampleMimeType = sampleMimeType;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "Format[" + sampleMimeType + ", " + width + "x" + height + "]";
    }
}
