/*
 * Holds the objects fixed for one data source's lifetime: the cache, the reader for cached span
 * files, the tee that copies upstream bytes into the cache, the HTTP upstream, and a scratch
 * buffer.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.TeeDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;

public class AdaptiveCacheDataSourceConstantParams
{
	public final Cache cache;
	public final byte[] cacheAheadBuffer;

	public final Context context;
	public final DataSource cacheReadDataSource;
	public final TeeDataSource cacheWriteDataSource;
	public final DefaultHttpDataSource upstreamDataSource; 

	public AdaptiveCacheDataSourceConstantParams(Context context, Cache cache, DataSource cacheReadDataSource, TeeDataSource cacheWriteDataSource, DefaultHttpDataSource upstreamDataSource) {
		// The scratch buffer is allocated once per instance with DOWNLOAD_BUFFER bytes, so its
		// size never changes.
		cacheAheadBuffer = new byte[AdaptiveCacheDelegate.DOWNLOAD_BUFFER];
		this.context = context;
		this.cache = cache;
		this.cacheReadDataSource = cacheReadDataSource;
		this.cacheWriteDataSource = cacheWriteDataSource;
		this.upstreamDataSource = upstreamDataSource;
	}
}
