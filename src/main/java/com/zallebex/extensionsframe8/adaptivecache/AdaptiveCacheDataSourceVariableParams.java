/*
 * Per-request state changed at open and close: URI, key, flags, content length, metadata duration
 * and bitrate, and busy flags. Accessors synchronize on the instance, which
 * AdaptiveCacheDataSource also locks to read several fields together. open() calls onOpenDataSpec
 * before fetching and then onGotContentLength or onGotMetadata, while close() calls
 * onCloseDataSpec, which saves lastUri so the next open can detect a new source.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;

public class AdaptiveCacheDataSourceVariableParams
{
	/**
	 * LENGTH_UNSET until fetched; open refetches any value still unset.
	 */
	private long durationMSFromMetadata=C.LENGTH_UNSET;
	private long bitrateFromMetadata=C.LENGTH_UNSET;
	private long contentLength=C.LENGTH_UNSET;

	private Uri uri;
	private Uri lastUri;
	private int flags;
	private String key;
	
	/**
	 * True from the start, so isBusy reports busy before the first open.
	 */
	private volatile boolean isBusyFetchingMetadata=true;
	private volatile boolean isBusyFetchingContentLength=true;
	

	public synchronized long getDurationMSFromMetadata() {
		return durationMSFromMetadata;
	}
	public synchronized long getBitrateFromMetadata() {
		return bitrateFromMetadata;
	}
	
	public synchronized long getContentLength() {
		return contentLength;
	}
	
	public synchronized Uri getUri() {
		return uri;
	}
	public synchronized Uri getLastUri() {
		return lastUri;
	}
	
	public synchronized int getFlags() {
		return flags;
	}
	public synchronized String getKey() {
		return key;
	}

	// caller: AdaptiveCacheDataSource.open()
	public synchronized void onOpenDataSpec(boolean willFetchContentLength, boolean willFetchMetadata, DataSpec dataSpec) 
	{
		// Values are reset only when a fetch will follow, so they survive a reopen of the same
		// URI.
		isBusyFetchingContentLength=willFetchContentLength;
		if (willFetchContentLength) contentLength=C.LENGTH_UNSET;
		
		isBusyFetchingMetadata=willFetchMetadata;
		if (willFetchMetadata) {
			bitrateFromMetadata=C.LENGTH_UNSET;
			durationMSFromMetadata=C.LENGTH_UNSET;
		}
		uri=dataSpec.uri;
		flags=dataSpec.flags;
		key=dataSpec.key;
	}
	
	public synchronized void onGotContentLength(long contentLength) {
		this.contentLength=contentLength;
		this.isBusyFetchingContentLength=false;
	}
	
	public synchronized void onGotMetadata(long durationMSFromMetadata, long bitrateFromMetadata) {
		this.durationMSFromMetadata=durationMSFromMetadata;
		this.bitrateFromMetadata=bitrateFromMetadata;
		this.isBusyFetchingMetadata=false;
	}
	
	//caller: AdaptiveCacheDataSource.close()
	public synchronized void onCloseDataSpec() {
		// Clears both busy flags even when a fetch threw during open.
		isBusyFetchingMetadata=false;
		isBusyFetchingContentLength=false;
		lastUri=uri;
	}
	
	/**
	 * Not synchronized; it reads only the two volatile flags.
	 */
	public boolean isBusy() {
		return isBusyFetchingContentLength || isBusyFetchingMetadata;
	}
}
