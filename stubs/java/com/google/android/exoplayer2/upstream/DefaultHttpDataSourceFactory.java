/*
 * Stand-in for ExoPlayer's DefaultHttpDataSourceFactory, written for this project: makes
 * DefaultHttpDataSources.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {

    private final String userAgent;
    private final TransferListener<? super DataSource> listener;

    public DefaultHttpDataSourceFactory(String userAgent, TransferListener<? super DataSource> listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public DefaultHttpDataSource createDataSource() {
        return new DefaultHttpDataSource(userAgent, listener);
    }
}
