/*
 * Stand-in for ExoPlayer's DefaultDataSourceFactory, written for this project: makes
 * DefaultDataSources.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final String userAgent;
    private final TransferListener<? super DataSource> listener;

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener<? super DataSource> listener) {
        this.context = context;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public DefaultDataSource createDataSource() {
        return new DefaultDataSource(context, listener, userAgent, false);
    }
}
