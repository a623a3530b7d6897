/*
 * Stand-in for ExoPlayer's DefaultDataSource, written for this project: hands each open to a file,
 * asset or HTTP source chosen by the uri's scheme.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public final class DefaultDataSource implements DataSource {

    private final DataSource fileDataSource;
    private final DataSource assetDataSource;
    private final DataSource httpDataSource;

    private DataSource dataSource;

    public DefaultDataSource(Context context, TransferListener<? super DataSource> listener, String userAgent,
            boolean allowCrossProtocolRedirects) {
        this.fileDataSource = new FileDataSource(listener);
        this.assetDataSource = new AssetDataSource(context, listener);
        this.httpDataSource = new DefaultHttpDataSource(userAgent, listener,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                allowCrossProtocolRedirects);
    }

    /**
     * No scheme or "file" opens a file ("file:///android_asset/..." an asset), "asset" an asset,
     * "http" and "https" the network; any other scheme throws an IOException.
     */
    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // A source still open is closed here, unlike ExoPlayer, which fails with an
        // IllegalStateException.
        if (dataSource != null) {
            close();
        }
        String scheme = dataSpec.uri.getScheme();
        scheme = scheme == null ? null : scheme.toLowerCase();
        String path = dataSpec.uri.getPath();
        if (scheme == null || scheme.equals("file")) {
            if (path != null && path.startsWith("/android_asset/")) {
                dataSource = assetDataSource;
            } else {
                dataSource = fileDataSource;
            }
        } else if (scheme.equals("asset")) {
            dataSource = assetDataSource;
        } else if (scheme.equals("http") || scheme.equals("https")) {
            dataSource = httpDataSource;
        } else {
            // Content uris land here too, unlike ExoPlayer, which opens them with a content source
            // and hands every other scheme to the HTTP source.
            throw new IOException("Unsupported uri scheme: " + dataSpec.uri);
        }
        try {
            return dataSource.open(dataSpec);
        } catch (IOException e) {
            dataSource = null;
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return dataSource.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return dataSource == null ? null : dataSource.getUri();
    }

    @Override
    public void close() throws IOException {
        DataSource source = dataSource;
        dataSource = null;
        if (source != null) {
            source.close();
        }
    }
}
