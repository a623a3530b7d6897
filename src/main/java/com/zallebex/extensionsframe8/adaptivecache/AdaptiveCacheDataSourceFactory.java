/*
 * Factory that hands every caller the same AdaptiveCacheDataSource, created on the first request
 * and bound to one delegate and context.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.upstream.DataSource;

public final class AdaptiveCacheDataSourceFactory implements DataSource.Factory
{
	/**
	 * Counts requests for the log message only.
	 */
	int instanceRequests=0;
    private final Context context;
    private AdaptiveCacheDataSource singleInstance;
    private final AdaptiveCacheDelegate adaptiveCacheDelegate;

    public AdaptiveCacheDataSourceFactory(Context context, 
    									  AdaptiveCacheDelegate adaptiveCacheDelegate) {
        this.context = context;
        this.adaptiveCacheDelegate = adaptiveCacheDelegate;
    }

    @Override
    public DataSource createDataSource() {
    	Log.e("AChDSFactory", "New source instance requested: #"+(++instanceRequests));
    	// Later calls return the first instance, so all users share its open, read and buffer
    	// state.
    	if (singleInstance==null) singleInstance = new AdaptiveCacheDataSource(context, adaptiveCacheDelegate);
    	return singleInstance;
    }

}
