/*
 * Holds shared constants: the user-agent strings for the two player variants, and sentinels
 * marking bitrate, content length, last cached byte, duration and cache-ahead factor as not yet
 * set.
 */
package com.zallebex.extensionsframe8;

public final class C8 {

    public static final String ADAPTIVE_MEDIAPLAYER8_USERAGENT = "AdaptiveCacheMediaPlayer8";
    public static final String SIMPLE_MEDIAPLAYER8_USERAGENT = "SimpleMediaPlayer8";

    public static final int BITRATE_FROM_METADATA_UNSET = -1;
    public static final int CONTENT_LENGTH_UNSET = -1;
    public static final int LAST_CONTIGUOUSLY_CACHED_BYTE_UNSET = -2;
    public static final int DURATION_MS_FROM_METADATA_UNSET = -1;
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative number.
     */
    public static final double IDEAL_TO_CACHE_AHEAD_FACTOR_OF_REM_BYTES_UNSET = Double.MIN_VALUE;

}
