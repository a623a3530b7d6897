/*
 * Serves playback reads from locally cached span files and relies on AdaptiveCacheBufferer, whose
 * loop open() starts, to make the requested bytes appear in the cache. open() stops any earlier
 * buffer loop and records the request in the shared parameter objects. When the URI is new or a
 * value is still unset, it fetches the content length with an HTTP probe and the duration and
 * bitrate with MediaMetadataRetriever. It then starts a buffer loop and blocks until the first
 * bytes are cached before opening a file-backed read source on that span. read() drains that
 * source and, at each span end, opens the next cached span and recurses. Wherever both varParams
 * and volParams are used together they are locked in that order, and abandon() turns later
 * failures into "harmless" IOExceptions or end of input.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TeeDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.util.Util;
import com.zallebex.extensionsframe8.C8;
import com.zallebex.extensionsframe8.Util8;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class AdaptiveCacheDataSource implements DataSource, TransferListener<DataSource>
{
	public static final String CACHE_SUB_DIR = "exo123adaptch";
	
	private final static String TAG = AdaptiveCacheDataSource.class.getSimpleName();

	private final AdaptiveCacheDelegate adaptiveCacheDelegate;
	/**
	 * Objects fixed at construction: the cache, the span-file reader, the tee writer and the HTTP
	 * upstream.
	 */
	public final AdaptiveCacheDataSourceConstantParams constParams;
	public final AdaptiveCacheDataSourceVariableParams varParams;
	/**
	 * Read position, bytes remaining and current read length, advanced on every read.
	 */
	public final AdaptiveCacheDataSourceVolatileParams volParams;
	/**
	 * Its bufferHealthy flag, together with the bufferer's isWorking(), tells read and the wait
	 * loop whether more bytes can still arrive.
	 */
	public final AdaptiveCacheDataSourceBufferParams bufParams;
	public final AdaptiveCacheBufferer adaptiveCacheBufferer;
	
	/**
	 * Current byte offset of the stream as tracked by volParams.
	 */
	public long getReadPosition() {
		return (volParams==null) ? 0: volParams.getReadPosition();
	}
	
	public AdaptiveCacheDataSource(Context context, 
									AdaptiveCacheDelegate adaptiveCacheDelegate) {
		// Uses a user agent built by ExoPlayer's Util from the context and the C8 constant.
		this(context, Util.getUserAgent(context, C8.ADAPTIVE_MEDIAPLAYER8_USERAGENT), adaptiveCacheDelegate);
	}

	public AdaptiveCacheDataSource(Context context, 
								   String userAgent, 
								   AdaptiveCacheDelegate adaptiveCacheDelegate) {
		
		Log.e(TAG, "AdaptiveCacheDataSource constructor Thread:"+Util8.getThreadString());
		
		this.adaptiveCacheDelegate = adaptiveCacheDelegate;
		// Registers this source with the delegate before the parameter objects exist, so the
		// delegate must not use them inside setDataSource.
		adaptiveCacheDelegate.setDataSource(this);
		
		// One HTTP source serves both as the length probe and as the tee's upstream; this class is
		// its transfer listener, and those callbacks do nothing.
		DefaultHttpDataSource upstreamDataSource = new DefaultHttpDataSourceFactory(userAgent, this).createDataSource();
		Cache cache = adaptiveCacheDelegate.getSimpleCache();
		
		// Reads go through a FileDataSource on span files, and writes go through a tee that copies
		// upstream bytes into a CacheDataSink capped at the delegate's maximum file size.
		this.constParams = new AdaptiveCacheDataSourceConstantParams(
							   context,
							   cache,
							   new FileDataSource(),
							   new TeeDataSource(upstreamDataSource, new CacheDataSink(cache, AdaptiveCacheDelegate.DEFAULT_MAX_CACHE_FILE_SIZE)),
							   upstreamDataSource);
		this.varParams = new AdaptiveCacheDataSourceVariableParams();
		this.volParams = new AdaptiveCacheDataSourceVolatileParams();
		this.bufParams = new AdaptiveCacheDataSourceBufferParams();
		this.adaptiveCacheBufferer = new AdaptiveCacheBufferer(adaptiveCacheDelegate);
	}
	
	/**
	 * Reuses the upstream's length if it is already open on the current URI; otherwise opens it on
	 * dataSpec, reads the length and closes it again. The result is stored in the cache under the
	 * key and then in varParams, and any failure is rethrown as an IOException after closing a
	 * connection this method opened.
	 */
	private void fetchContentLength(DataSpec dataSpec) throws IOException
	{
		boolean upstreamWasOpenedHere = false;
		// First, check if we already have a connection to our upstream.
		try {
			long contentLength;
			if (constParams.upstreamDataSource.getUri()!=null && constParams.upstreamDataSource.getUri().equals(varParams.getUri())) {
				contentLength = constParams.upstreamDataSource.getContentLength();
			} else {
				contentLength = C.LENGTH_UNSET;
			}
			// Zero or negative, including LENGTH_UNSET, forces a fresh probe; after the probe only
			// LENGTH_UNSET is rejected.
			if (contentLength<=0) 
			{
				// The existing connection points elsewhere or gave no length, so it is closed
				// before reopening on dataSpec.
				if (constParams.upstreamDataSource.hasConnection()) {
					// Make a new connection - but remember to close it as well once done
					upstreamWasOpenedHere = true;
					constParams.upstreamDataSource.close();
					constParams.upstreamDataSource.open(dataSpec);
				} else {
					upstreamWasOpenedHere = true;
					constParams.upstreamDataSource.open(dataSpec);
				}
				contentLength = constParams.upstreamDataSource.getContentLength();
				// Closed right after reading the length, so the probe holds no connection.
				constParams.upstreamDataSource.close();
			}

			if (contentLength==C.LENGTH_UNSET) throw new IOException("Can't get Content-Length");
			Log.e(TAG, "setContentLength: " + contentLength);
			// The cache must accept the length; on refusal the cache's current value is logged and
			// the open fails.
			if (!constParams.cache.setContentLength(varParams.getKey(), contentLength)) {
				Log.e(TAG, "cache.setContentLength(" + contentLength + ") failed. cache.getContentLength() = " + constParams.cache.getContentLength(varParams.getKey()));
				throw new IOException("Can't setContentLength on cache. contentLength=" + contentLength);
			}
			varParams.onGotContentLength(contentLength);
		} catch (Exception e) {
			if (upstreamWasOpenedHere) {
				try {
					constParams.upstreamDataSource.close();
				} catch (HttpDataSource.HttpDataSourceException e1) {
					e1.printStackTrace();
				}
			}
			// Every exception, IOExceptions included, is wrapped once more.
			throw new IOException(e);
		}
	}
	
	/**
	 * Makes up to four attempts to point the retriever at the URI: i goes 4→3→2→1→0, and the
	 * fourth failure releases it and throws. A missing or non-positive duration (ms) or bitrate
	 * (bps) also throws, and the retriever is released in finally.
	 */
	private void fetchDurationAndBitrate() throws IOException
	{
		int i=4;
		MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
		while (i>0) {
			try {
				Uri uri = varParams.getUri();
				// API 14 and later use the overload taking an empty header map.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					metadataRetriever.setDataSource(uri.toString(), new HashMap<String, String>());
				} else {
					metadataRetriever.setDataSource(varParams.getUri().toString());
				}
				break;
			} catch (Exception e) {
				i--;
				Log.e(TAG, "Failed to fetch metadata. attemptsRem=" + i);
				if (i==0) {
					metadataRetriever.release();
					throw new IOException("Failed to fetch metadata");
				}
			}
		}
		try {
			String dur_s = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// A null value makes parseLong throw NumberFormatException, which is wrapped below.
			long dur_l = Long.parseLong(dur_s); 	// milliseconds
			if (dur_l<=0) throw new IOException();
			String bit_s = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE); 
			long bit_l = Long.parseLong(bit_s);		// bits per second
			if (bit_l<=0) throw new IOException();
			varParams.onGotMetadata(dur_l, bit_l);
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			metadataRetriever.release();
		}
    }
	
	/**
	 * Called between the blocking steps of open so that a source abandoned meanwhile stops at the
	 * next check.
	 */
	private void throwHarmlessIOExceptionIfAbandoned() throws IOException
	{
		if (abandoned) {
			throw new IOException("Harmless exception (the source was abandoned)");
		}
	}
	
	@Override
	public long open(DataSpec dataSpec) throws IOException
	{
		canLogRead=true;
		Log.e(TAG, "open Thread: "+Util8.getThreadString()+"("
				+(closingThreadRef==null ? "first open"
						: closingThreadRef.get()==null ? "thread form close null(???)"
						: closingThreadRef.get()==Thread.currentThread() ? "same thread as prev close" : "not same thread as in close..")
				+")"+"; DataSpec: "+Util8.getShortSourceString(dataSpec));
		throwHarmlessIOExceptionIfAbandoned();
		// Any earlier buffer loop must stop before the shared parameters are changed.
		adaptiveCacheBufferer.assureBufferStoppedSync();
		throwHarmlessIOExceptionIfAbandoned();
		// Only requests whose position equals their absolute stream position are accepted.
		if (dataSpec.position!=dataSpec.absoluteStreamPosition) {
			String error = "dataSpec.position != dataSpec.absoluteStreamPosition:"+dataSpec.position+"!="+dataSpec.absoluteStreamPosition;
			throw new IllegalStateException(error);
		}
		boolean newSource;
		long bRem;
		// Lock order varParams then volParams, the same as in areNextBytesOrRemainingBytesCached
		// and openNextSource.
		synchronized (varParams) {
		synchronized (volParams) {
			// A URI differing from the one saved at the last close counts as new; the first open
			// (lastUri null) always does.
			newSource = !(varParams.getLastUri()!=null && varParams.getLastUri().equals(dataSpec.uri));
			// A value left unset by an earlier failed fetch is fetched again even for the same
			// URI.
			boolean willFetchContentLength = newSource || varParams.getContentLength()==C.LENGTH_UNSET;
			boolean willFetchBitrate = newSource || varParams.getDurationMSFromMetadata()==C.LENGTH_UNSET;
			varParams.onOpenDataSpec(willFetchContentLength, willFetchBitrate, dataSpec);
			volParams.onOpenDataSpec(dataSpec);
			// Both fetches do network I/O while both locks are held, so other threads using these
			// objects block meanwhile.
			if (willFetchContentLength) fetchContentLength(dataSpec);
			if (willFetchBitrate) fetchDurationAndBitrate();
			// Example: a bounded length of 5,000 gives 5,000; an unbounded request at position 200
			// with a cached content length of 1,000 gives 800.
			if (dataSpec.length!=C.LENGTH_UNSET) {
				bRem = dataSpec.length;
			} else {
				bRem = constParams.cache.getContentLength(varParams.getKey()) - volParams.getReadPosition();
			}
			// Opening at or past the end yields zero or less and is rejected.
			if (bRem<=0) throw new IllegalStateException("bRem="+bRem);
			volParams.setBytesRemaining(bRem);
		}}
		throwHarmlessIOExceptionIfAbandoned();
		// assureBufferStoppedSync should have stopped the loop; a loop still running is an
		// IOException only for an abandoned source.
		if (adaptiveCacheBufferer.isWorking()) {
			if (abandoned) throw new IOException("adaptiveCacheBufferer.isWorking");
			throw new IllegalStateException("adaptiveCacheBufferer.isWorking");
		}
		boolean success;
		try {
			success = adaptiveCacheBufferer.requestStartNewBufferLoop(false, newSource);
		} catch (InterruptedException e1) {
			throw new IOException("Harmless exception (adaptiveCacheBufferer.requestStartNewBufferLoop was interrupted - most probably, by a re-seek action); interrupting...", e1);
		}
		if (!success) {
			throw new IOException("Harmless exception: adaptiveCacheBufferer.requestStartNewBufferLoop() returned false (no success); interrupting...");
		}
		throwHarmlessIOExceptionIfAbandoned();
		// Blocks until the first bytes are cached; a wait cut short opens no file, so open fails.
		if (!openNextSource(true)) {
			throw new IOException("Harmless exception: openNextSource() returned false (interrupted or abandoned before the first bytes were cached); interrupting...");
		}
		throwHarmlessIOExceptionIfAbandoned();
		// The delegate is told only after the first read source is open.
		adaptiveCacheDelegate.onDataSourceOpened();
		// Returns the request's remaining length, not the length of the first span.
		return bRem;
	}
	
	/**
	 * Sentinel meaning preRead reached no final answer; it is negative and differs from
	 * C.RESULT_END_OF_INPUT.
	 */
	private static final int NO_RETURN_VALUE = -1478219318; 
	/** 
	 * <p>Returns an int representing return value ONLY WHEN it is set to a disposable value, i.e one of:
	 * NO_RETURN_VALUE, C.RESULT_END_OF_INPUT, 0
	 */
	public int preRead(byte[] buffer, int offset, int readLength) throws IOException
	{
		// A zero-length read returns 0 without touching any source.
		if (readLength==0) {
			Log.e(TAG, "read: readLength == 0; returning 0 (???)");
			return 0;
		}
		if (volParams.getBytesRemaining()==0) {
			Log.e(TAG, "read "+readLength+": bytesRemaining == 0; returning C.RESULT_END_OF_INPUT");
			return C.RESULT_END_OF_INPUT;
		}
		return NO_RETURN_VALUE;
	}
	
	/**
	 * Starts at -1 so that the first read resets readCh and forces logging.
	 */
	int cur=-1;
	long readCh,readUpCh;
	long lastLog=System.currentTimeMillis();
	/**
	 * Depth of read's recursion across span boundaries.
	 */
	int readStackDepth=0;
	/**
	 * Volatile so that a write from abandon() is seen by threads blocked in open, read or the wait
	 * loop.
	 */
	private volatile boolean abandoned;
	private boolean canLogRead;
	/**
	 * Returns the number of bytes read, or {@link C#RESULT_END_OF_INPUT} if the end of the
	 * data has been reached.
	 *
	 * @param buffer A target array into which data should be written.
	 * @param offset The offset into the target array at which to write.
	 * @param readLength The maximum number of bytes to read from the source.
	 * @return The number of bytes read, or {@link C#RESULT_END_OF_INPUT} if the end of the
	 *     data has been reached.
	 * @throws IOException 
	 */
	@Override
	public int read(byte[] buffer, int offset, int readLength) throws IOException
	{
		int ret = preRead(buffer, offset, readLength);
		if (ret!=NO_RETURN_VALUE) {
			return ret;
		}
		// With no healthy buffer and no working bufferer no more bytes can arrive: an abandoned
		// source ends quietly, otherwise this is an error.
		if (!bufParams.bufferHealthy && !adaptiveCacheBufferer.isWorking()) {
			if (abandoned) {
				return C.RESULT_END_OF_INPUT;
			} else {
				throw new IllegalStateException("!bufParams.bufferHealthy && !adaptiveCacheBufferer.isWorking()");
			}
		}
		// The request size bounds how many bytes the wait loop requires to be cached.
		volParams.onNewReadLength(readLength);
		
		boolean log = canLogRead;
		try {
			int rRead = constParams.cacheReadDataSource.read(buffer, offset, readLength);
			if (rRead>=0) readCh+=rRead;
			// cur changes only once, from -1 to 0.
			if (cur!=0) {
				readCh=0;
				log=true;
				cur=0;
			}
			if (rRead>=0) {
				if (log) {
					lastLog = System.currentTimeMillis();
				}
				// Advances the read position and reduces bytes remaining by the same count.
				volParams.onBytesRead(rRead);
			} else {
				// A negative result means the current span file is exhausted, so it is closed
				// before the next is opened.
				closeReadSource();
				long bRem = volParams.getBytesRemaining();
				if (bRem==C.LENGTH_UNSET) throw new IllegalStateException("varParams.bytesRemaining == C.LENGTH_UNSET (???)");
				if (bRem==0) throw new IllegalStateException("varParams.bytesRemaining == 0 (???)");
				// Example: 800 bytes remaining and a first span holding 300: after those 300, the
				// next span is opened at the new position for up to 500 bytes and read repeats
				// through recursion.
				if (bRem>0) {
					boolean success = openNextSource(false);
					if (success) {
						readStackDepth++;
						rRead = read(buffer, offset, readLength);
						readStackDepth--;
						return rRead;
					}
					Log.e(TAG, "failed open next source");
					// Opening the next span failed through interruption or abandonment, so the
					// stream ends.
					return C.RESULT_END_OF_INPUT;
				}
			}
			canLogRead=false;
			return rRead;
		} catch (IOException e) {
			throw e;
		} 
	}
	
	/**
	 * Snapshots key, position, remaining bytes and read length under both locks, then asks the
	 * cache whether min(remaining, readLength) bytes from the position are cached. Example:
	 * position 1,000, remaining 500 and read length 4,096 check 500 bytes at 1,000. Callers must
	 * ensure that bytes remain.
	 */
	private boolean areNextBytesOrRemainingBytesCached()
	{
		String key; long p,rem,rLen;
		if (volParams.getBytesRemaining()<=0) throw new IllegalStateException();
		
		synchronized (varParams) {
		synchronized (volParams) {
			key = varParams.getKey();
			p = volParams.getReadPosition(); 
			rem = volParams.getBytesRemaining(); 
			rLen = volParams.getReadLength();
		}}
		return constParams.cache.isCached(key, p, Math.min(rem, rLen));
	}
	
	/**
	 * Polls every 100 ms. Returns true once the needed bytes are cached, and false on interruption
	 * or when an abandoned source's buffer has died; a dead buffer on a live source throws.
	 */
	private boolean waitForEnoughBytesToBeCached() throws IOException
	{
    	while (true) {
			if (areNextBytesOrRemainingBytesCached()) return true; // i.e cached and available to be read right now
			if (!bufParams.bufferHealthy && !adaptiveCacheBufferer.isWorking()) {
				if (abandoned) {
					return false;
				} else {
					throw new IllegalStateException("!bufParams.bufferHealthy && !adaptiveCacheBufferer.isWorking()"+hashCode());
				}
			}
			try { Thread.sleep(100); } catch (InterruptedException e) { return false; }
    	}
	}
	
	@Override
	public Uri getUri() {
		return varParams.getUri();
	}
	
	/**
	 * Weak reference to the thread that last called close, used only in open's log message.
	 */
	private WeakReference<Thread> closingThreadRef;
	@Override
	public void close() throws IOException {
		Log.e(TAG, "close Thread:"+Util8.getThreadString());
		canLogRead=true;
		closingThreadRef=new WeakReference<Thread>(Thread.currentThread());
		// Errors while stopping the buffer are ignored so that close still saves lastUri and
		// closes the file source.
		try { adaptiveCacheBufferer.assureBufferStoppedSync(); } catch (Exception e) { }
		// Saving lastUri here lets the next open of the same URI skip refetching values that are
		// already set.
		varParams.onCloseDataSpec();
		closeReadSource();
	}
	
	@Override 
	public void onTransferStart(DataSource source, DataSpec dataSpec) {
	}
	@Override 
	public void onBytesTransferred(DataSource source, int bytesTransferred) {
	}
	
	@Override 
	public void onTransferEnd(DataSource source) {
	}
	
	/**
	 * Waits until the needed bytes are cached, snapshots the request under both locks, then asks
	 * the cache for the span at the read position. An interrupted wait or startReadWrite returns
	 * false.
	 */
	private boolean openNextSource(boolean initial) throws IOException
	{
		canLogRead=true;
		readUpCh = readCh = 0; 

		if (waitForEnoughBytesToBeCached()==false) {
			return false;
		}
		
		// calculated within synch section
		String key; int flags; long rPos; long bRem; long readLen;
		synchronized (varParams) {
		synchronized (volParams) {
			key = varParams.getKey();
			flags = varParams.getFlags();
			rPos = volParams.getReadPosition();
			bRem = volParams.getBytesRemaining();
			readLen = volParams.getReadLength();
		}}
		
		CacheSpan span;
		try {
		    span = constParams.cache.startReadWrite(key, rPos);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}

		// The wait already confirmed these bytes are cached, so an uncached span means the shared
		// state is inconsistent.
		if (!span.isCached) {
			throw new IllegalStateException("openNextSource(false): span.isCached=false (???); varParams.readLength="+readLen+"; initial="+initial);
		} 
		Uri fileUri = Uri.fromFile(span.file);
		// Example: a span at 4,096 of length 8,192 and read position 5,000 give file offset 904
		// and length 7,288, which 2,000 remaining bytes cap at 2,000.
		long l_position = rPos - span.position;
		long l_length = span.length - l_position;
		if (bRem!=C.LENGTH_UNSET) {
			l_length = Math.min(l_length, bRem);
		}
		DataSpec next = new DataSpec(fileUri, rPos, l_position, l_length, key, flags);
		boolean currentRequestUnbounded = next.length==C.LENGTH_UNSET;
		if (currentRequestUnbounded) {
			throw new IOException("currentRequestUnbounded");
		}
		constParams.cacheReadDataSource.open(next);
		return true;
	}

	/**
	 * Close failures are swallowed so that read and close can go on.
	 */
	private void closeReadSource() throws IOException 
	{
		if (constParams.cacheReadDataSource==null) {
			Log.e(TAG, "cacheReadDataSource: (is null)");
		} else 
			try {
				constParams.cacheReadDataSource.close();
			} catch (Exception e) {
			}
	}
	
	public void abandon() {
		abandoned=true;
	}
}
