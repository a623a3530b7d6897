package com.zallebex.extensionsframe8.adaptivecache;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;

public class AdaptiveCacheDataSourceVolatileParams
{
	// these are set at the incoming request
	private long readPosition;
	public synchronized long getReadPosition() {
		return readPosition;
	}
	private long readLength;
	public synchronized long getReadLength() {
		return readLength;
	}
	private long bytesRemaining;
	public synchronized long getBytesRemaining() {
		return bytesRemaining;
	}
	
	public synchronized void onOpenDataSpec(DataSpec dataSpec) {
		readPosition=dataSpec.position;
		// The length counts from the position: length 1,000 at position 200 gives 1,000. A length
		// of 0 or unset gives C.LENGTH_UNSET; open() then overwrites the value via setBytesRemaining.
		bytesRemaining=dataSpec.length>0 ? dataSpec.length : C.LENGTH_UNSET;
		readLength=1; // initially 1 byte; updated with each incoming read request
	}
	
	//caller: AdaptiveCacheDataSource.read()
	public synchronized void onBytesRead(int rRead) {
		// Requires bytesRemaining to be known before any bytes are counted.
		if (bytesRemaining==C.LENGTH_UNSET) throw new IllegalStateException();
		readPosition+=rRead;
		bytesRemaining-=rRead;
		readLength -= rRead;
		// readLength never drops below -1.
		if (readLength < -1) {
			readLength = -1; 
		}
	}
	
	//caller: AdaptiveCacheDataSource.read()
	public synchronized void onNewReadLength(int readLength) {
		 this.readLength=readLength;
	}
	
	//caller: AdaptiveCacheDataSource.open()
	public synchronized void setBytesRemaining(long bytesRemaining) {
		this.bytesRemaining=bytesRemaining;
	}
}
