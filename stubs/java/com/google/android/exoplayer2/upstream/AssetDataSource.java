/*
 * Stand-in for ExoPlayer's AssetDataSource, written for this project: reads a region of an
 * application asset named by asset:///name (or file:///android_asset/name).
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class AssetDataSource extends FileDataSource {

    private final Context context;

    public AssetDataSource(Context context, TransferListener<? super FileDataSource> listener) {
        super(listener);
        this.context = context;
    }

    /** Throws an IOException when the asset is missing. */
    @Override
    protected InputStream openStream(Uri uri) throws IOException {
        String path = uri.getPath();
        if (path.startsWith("/android_asset/")) {
            path = path.substring("/android_asset/".length());
        } else if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return context.getAssets().open(path);
    }
}
