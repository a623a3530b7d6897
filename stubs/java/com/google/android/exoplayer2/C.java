/*
 * Stand-in for ExoPlayer's C (constants), written for this project: only the values its code and
 * the other stand-ins use.
 */
package com.google.android.exoplayer2;

public final class C {

    private C() {}

    /** A length that is not known. */
    public static final int LENGTH_UNSET = -1;
    /** What a read returns at the end of the data. */
    public static final int RESULT_END_OF_INPUT = -1;
    /** A time that is not known, in microseconds or milliseconds. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
}
