/*
 * Stand-in for ExoPlayer's Util, written for this project: only the helpers its code and the
 * other stand-ins use.
 */
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class Util {

    private Util() {}

    /** "<applicationName>/<versionName or ?> (Linux;Android <release>) ExoPlayerLib-stand-in". */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = null;
        }
        if (versionName == null) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
                + ") ExoPlayerLib-stand-in";
    }

    /** Bytes of buffer to allot to a renderer of the track type. */
    public static int getDefaultBufferSize(int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_VIDEO:
                return 200 * 65536;
            case C.TRACK_TYPE_AUDIO:
                return 54 * 65536;
            // Any other type gets 2 * 65536 here; ExoPlayer throws for unknown types.
            default:
                return 2 * 65536;
        }
    }

    /** Closes the source, ignoring an IOException. */
    public static void closeQuietly(DataSource dataSource) {
        try {
            if (dataSource != null) {
                dataSource.close();
            }
        } catch (IOException e) {
            // Nothing to do.
        }
    }
}
