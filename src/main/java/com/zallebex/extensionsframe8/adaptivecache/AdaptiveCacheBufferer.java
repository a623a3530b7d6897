/*
 * Keeps a byte range ahead of the playback position cached by running a polling loop on an RxJava
 * IO thread. The loop finds uncached gaps, downloads them in chunks through the cache write data
 * source, and re-checks every 500 ms. requestStartNewBufferLoop decides whether a network-speed
 * test is needed, subscribes the loop and can block until bufParams.bufferHealthy turns true;
 * requestStopCurrentBufferLoop, assureBufferStoppedSync and assureBufferStoppedASync unsubscribe
 * it and can wait until onCompleted or onError clears bufferingObservableSubscription. That field
 * is the shared state signal: non-null and subscribed means working, non-null and unsubscribed
 * means stopping, null means idle, and a new start throws unless it is null. Download progress
 * feeds NetSpeedPredictor, whose estimate sets the fraction of remaining bytes to cache ahead, and
 * the loop publishes bufferHealthy and the last contiguously cached byte through bufParams.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.zallebex.extensionsframe8.C8;
import com.zallebex.extensionsframe8.NetSpeedPredictor;
import com.zallebex.extensionsframe8.Util8;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AdaptiveCacheBufferer
{
	private static final String TAG = AdaptiveCacheBufferer.class.getSimpleName();
	final boolean log1 = false;
	final boolean log2 = false;

	/**
	 * 100 × 2^18 = 26,214,400 bytes, i.e. 25 MiB; when a speed test runs, the first loop caches at
	 * most this many bytes past the sample position so NetSpeedPredictor gets samples before a
	 * real target exists.
	 */
	private static final int BYTES_TO_CACHE_AHEAD_IN_FIRST_ITERATION_FOR_NET_SPEED_PREDICTION = 100 * (1 << 18); //25mb
	/**
	 * Milliseconds the loop sleeps after each iteration before re-reading the playback position
	 * and re-checking the cache, so an idle loop polls about twice a second.
	 */
	private static final int ITERATION_INTERVAL = 500;
	/**
	 * Multiplies the estimated download time in updatePredictionValues so the cache-ahead target
	 * assumes a slower network than measured; e.g. a 20 s estimate is treated as 31.6 s.
	 */
	private static final float NET_SPEED_SKEPTICISM_FACTOR = 1.58f;

	/**
	 * The four parameter objects are the same instances held by the delegate's data source, so
	 * what this class writes into them (bufferHealthy, the last cached byte fields, the ideal
	 * factor) is what other users of that data source read.
	 */
	private final AdaptiveCacheDataSourceConstantParams constParams;
	private final AdaptiveCacheDataSourceVariableParams varParams;
	private final AdaptiveCacheDataSourceVolatileParams volParams;
	private final AdaptiveCacheDataSourceBufferParams bufParams;

	/**
	 * Supplies playback positions, the ideal byte target, the bytes cached ahead and the lock the
	 * loop holds while it updates state between iterations.
	 */
	private final AdaptiveCacheDelegate delegate;

	//network+buffering
	private Subscription bufferingObservableSubscription;
	/**
	 * Set by the loop just before it reports an IOException through onError; the blocking wait in
	 * requestStartNewBufferLoop reads it to stop waiting, and each start resets it.
	 */
	private volatile boolean bufferingLoopError;
	/**
	 * Iterations that ran a download pass; reset to zero when a loop starts and incremented only
	 * by the loop thread, so other threads read it through volatile.
	 */
	private volatile int numberOfIterationsWithBufferingActivity;
	/**
	 * All iterations, with or without a download; only reported in log lines.
	 */
	private volatile long numberOfIterationsWithORWithoutBufferingActivity;
	/**
	 * Taken once per loop: by the loop when it starts, or by a stop that comes before it starts.
	 */
	private volatile AtomicBoolean loopClaim = new AtomicBoolean();

	/**
	 * Keeps references rather than copies, so the delegate's dataSource must already hold its four
	 * parameter objects when this is constructed.
	 */
	public AdaptiveCacheBufferer(AdaptiveCacheDelegate adaptiveCacheDelegate)
	{
		constParams = adaptiveCacheDelegate.dataSource.constParams;
		varParams = adaptiveCacheDelegate.dataSource.varParams;
		volParams = adaptiveCacheDelegate.dataSource.volParams;
		bufParams = adaptiveCacheDelegate.dataSource.bufParams;

		delegate = adaptiveCacheDelegate;
	}

	//////////////////////// PUBLIC METHODS ////////////////////////

	public boolean isWorking()
	{
		// Working means a loop was subscribed and nobody has unsubscribed it yet.
		return bufferingObservableSubscription != null && !bufferingObservableSubscription.isUnsubscribed();
	}

	public boolean isStopping()
	{
		// Stopping means the loop was unsubscribed but its onCompleted or onError has not yet
		// cleared the field, so the IO thread may still be inside a download.
		return bufferingObservableSubscription != null && bufferingObservableSubscription.isUnsubscribed();
	}

	public boolean isWorkingOrStopping()
	{
		// True from a start until the loop's terminal callback, or a stop that beat an unstarted
		// loop, sets the field to null; a new start requires this to be false.
		return bufferingObservableSubscription != null;
	}

	public int getNumberOfIterationsWithBufferingActivity()
	{
		return numberOfIterationsWithBufferingActivity;
	}

	/**
	 * Unsubscribes the current loop, marks the buffer unhealthy and optionally polls every 300 ms
	 * until the loop has fully ended. assureBufferStoppedSync only calls this when isWorking() is
	 * true, so a subscription exists at that point.
	 */
	public void requestStopCurrentBufferLoop(boolean blockUntilStopped) throws IOException
	{
		Log.e(TAG, "requestStopCurrentBufferLoop Thread:" + Thread.currentThread().getName() + "; ThreadID=" + Thread.currentThread().getId() + "; will " + (blockUntilStopped ? "" : "NOT") + " block until !isWorkingOrStopping");

		// Unsubscribing flips isUnsubscribed(), which the loop checks between reads and between
		// iterations; the loop then leaves on its own and calls onCompleted, whose observer clears
		// the field.
		bufferingObservableSubscription.unsubscribe();
		// Cleared before waiting so a following requestStartNewBufferLoop takes its unhealthy
		// branch instead of throwing, and waiters never see a healthy flag from the stopped loop.
		bufParams.bufferHealthy = false;
		// A loop unsubscribed before it started never sends onCompleted, so there is nothing to
		// wait for.
		if (loopClaim.compareAndSet(false, true))
			bufferingObservableSubscription = null;

		// Polls instead of waiting on a monitor because the only completion signal is the field
		// set to null by onCompleted or onError on the loop thread.
		if(blockUntilStopped)
		{
			long msBeforeBlock = System.currentTimeMillis();
			boolean gracefulInterruption = false;
			while (isWorkingOrStopping())
			{
				try
				{
					Thread.sleep(300);
				}
				catch (InterruptedException interruptedException)
				{
					// An interrupt is swallowed while the loop is still alive, so the call keeps
					// blocking; only when the loop has already ended does the interrupt end the
					// wait.
					if (isWorkingOrStopping())
					{
						Log.e(TAG, "assureBufferStoppedSync: interrupted, but isWorkingOrStopping is still true; continuing waiting with Thread.sleep() again w/o throwing exception... TODO see if need to throw interrupted exception instead");
					}
					else
					{
						gracefulInterruption = true;
						break;
					}
				}
			}

			// gracefulInterruption changes only this log text.
			Log.e(TAG, "requestStopCurrentBufferLoop: " + (gracefulInterruption ? "(gracefully interrupted)" : "") + "blocked for " + (System.currentTimeMillis() - msBeforeBlock) / (float) 1000 + "s; isWorkingOrStopping=" + isWorkingOrStopping() + "; iterationsWithBufferingActivity=" + numberOfIterationsWithBufferingActivity + "; iterationsWithORWithoutBufferingActivity=" + numberOfIterationsWithORWithoutBufferingActivity);
		}

		// Without blocking, a loop that started stays stopping until its onCompleted or onError,
		// so no new loop starts beside it.
	}

	/**
	 * Starts one loop on an IO thread. When the second flag is true (logged as newSource), a fresh
	 * NetSpeedPredictor is created and a speed-test pass runs. Without blocking the result is true
	 * once started; with blocking it is whether the buffer became healthy before the loop ended,
	 * failed or the wait was interrupted.
	 */
	public boolean requestStartNewBufferLoop(
		boolean blockUntilCachedEnoughBytesOrPrematurelyTerminated,
		boolean dataSourceUriComparedUsingUri_IsTheSame_But_notTheSameObjectInMemory
	) throws IOException, InterruptedException
	{
		boolean bufferHealthyAtStart;
		// A buffer that is already healthy is accepted only for the same source with no loop
		// present, and then only if every byte up to the end of content is cached.
		if (bufParams.bufferHealthy)
		{
			if (dataSourceUriComparedUsingUri_IsTheSame_But_notTheSameObjectInMemory || isWorkingOrStopping())
			{
				throw new IllegalStateException("delegate.bufferHealthy== true, but should be false at this stage, because (newSource || isWorkingOrStopping())==true. maybe you didn't call requestStopCurrentBufferLoop()?");
			}
			bufferHealthyAtStart = true;
		}
		else
		{
			// An unhealthy buffer still needs the previous loop fully ended;
			// requestStopCurrentBufferLoop(true) or assureBufferStoppedSync brings it there.
			if(isWorkingOrStopping())
			{
				throw new IllegalStateException("requestStartNewBufferLoop(): isWorkingOrStopping() (i.e. \"bufferingObservableSubscription != null\") should be false at this point; call requestStopCurrentBufferLoop() before");
			}
			bufferHealthyAtStart = false;
		}

		long contentLength = varParams.getContentLength();
		// This sample position is used as a byte offset below, subtracted from contentLength.
		long positionOfEarliestNearestSampleFromUs = delegate.getPositionOfEarliestNearestSampleFrom(delegate.getPositionUsClamped(), true);

		if (bufferHealthyAtStart)
		{
			ArrayList<ArrayList<CacheSpan>> pre_pre_contiguous_cache_area_from_last_bytes_to_cache = new ArrayList<>();
			// Passes -1 as the first bound of the cached-area query; only the last area returned
			// is inspected.
			int numPre_pre_contiguousAreas = Util8.getContiguousCachedAreasRange(constParams.cache, varParams.getKey(), -1, positionOfEarliestNearestSampleFromUs, pre_pre_contiguous_cache_area_from_last_bytes_to_cache);
			if (numPre_pre_contiguousAreas > 0)
			{

				ArrayList<CacheSpan> pre_pre_contiguousCacheArea_fromLastByteToCache = pre_pre_contiguous_cache_area_from_last_bytes_to_cache.get(numPre_pre_contiguousAreas - 1);

				int curArray_lastIndex = pre_pre_contiguousCacheArea_fromLastByteToCache.size() - 1;
				CacheSpan curArray_endSpan = pre_pre_contiguousCacheArea_fromLastByteToCache.get(curArray_lastIndex);

				// position + length is one past the area's last byte, so equality with
				// contentLength means the cache runs through the final byte.
				long curAreaEndByte = curArray_endSpan.position + curArray_endSpan.length;
				if (curAreaEndByte == contentLength)
				{
					//the previous buffering loop finished and buffered up until the end; no need for new buffering
					Log.e(TAG, "requestStartNewBufferLoop Thread:" + Thread.currentThread().getName() + "; ThreadID=" + Thread.currentThread().getId() + "; last buffering loop did complete (bufferHealthy=true) and all bytes from earliestNearestSampleSync until end are cached; no need for additional buffering; immediately returning true");

					// No loop is subscribed on this path, so isWorkingOrStopping() stays false.
					return true;
				}
			}

			//should never enter here
			throw new IllegalStateException("delegate.bufferHealthy == true, but !newSource AND !isWorkingOrStopping() AND not all bytes from earliestNearestSampleSync until end are cached (???)");
		}

		// Reset before subscribing because the blocking wait below reads bufferingLoopError and
		// the counters describe only this loop.
		numberOfIterationsWithBufferingActivity = 0;
		numberOfIterationsWithORWithoutBufferingActivity = 0;
		bufferingLoopError = false;

		Log.e(TAG, "requestStartNewBufferLoop Thread:" + Thread.currentThread().getName() + "; ThreadID=" + Thread.currentThread().getId() + "; newSource=" + dataSourceUriComparedUsingUri_IsTheSame_But_notTheSameObjectInMemory + "; " + (blockUntilCachedEnoughBytesOrPrematurelyTerminated ? "; will block until !isWorking or enough bytes will be cached" : ""));

		// Bytes between the sync sample position and the end; e.g. a 100 MiB file with the sample
		// at 20 MiB gives 80 MiB.
		long remainingPos = contentLength - positionOfEarliestNearestSampleFromUs;

		// A speed test runs for a new source, or when no ideal factor has been computed yet for
		// the current one; otherwise the earlier factor is kept.
		boolean shouldDoSpeedTestBefore = true;
		if(dataSourceUriComparedUsingUri_IsTheSame_But_notTheSameObjectInMemory)
		{
			if(netSpeedPredictor != null)
			{
				// The old predictor is dropped before a new one is made, so samples from the
				// previous source never mix with the new one.
				netSpeedPredictor = null;
				System.gc();
			}
			netSpeedPredictor = new NetSpeedPredictor();
		}
		else
		{
			if(bufParams.idealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes != C8.IDEAL_TO_CACHE_AHEAD_FACTOR_OF_REM_BYTES_UNSET)
				shouldDoSpeedTestBefore = false;
		}

		if(shouldDoSpeedTestBefore)
		{
			// The speed-test target is a fraction of the remaining bytes: with 80 MiB remaining,
			// min(80, 25) / 80 = 0.3125; with 10 MiB remaining the fraction is 1.0, i.e.
			// everything.
			long bytesToDownloadAhead = Math.min(remainingPos, BYTES_TO_CACHE_AHEAD_IN_FIRST_ITERATION_FOR_NET_SPEED_PREDICTION);
			bufParams.idealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes = (double) bytesToDownloadAhead / remainingPos;
		}
		// The loop clears this flag itself after an iteration that downloaded nothing.
		bufParams.isSpeedTestPhase = shouldDoSpeedTestBefore;

		// Reset so readers see UNSET rather than the previous loop's values until the loop's first
		// updateCachingValues writes new ones.
		bufParams.lastContiguouslyCachedByte = C8.LAST_CONTIGUOUSLY_CACHED_BYTE_UNSET;
		bufParams.lastContiguouslyCachedByteAvailable = C8.LAST_CONTIGUOUSLY_CACHED_BYTE_UNSET;
		// A new claim object per loop; it must be assigned before getBufferProgressObservable
		// captures it, so this loop and a later stop compete for the same object.
		loopClaim = new AtomicBoolean();
		// subscribeOn(Schedulers.io()) moves the loop body to an IO thread, so subscribe() returns
		// at once with the subscription that marks this object as working.
		bufferingObservableSubscription = getBufferProgressObservable(shouldDoSpeedTestBefore)
			.subscribeOn(Schedulers.io())
			.subscribe(new Observer<ProgressParams>()
			{
				@Override
				public void onCompleted()
				{
					Log.e(TAG, "onCompleted Thread:" + Thread.currentThread().getName() + "; ThreadID=" + Thread.currentThread().getId() + "\n" +
						"isWorkingOrStopping=" + isWorkingOrStopping() + "\n" +
						"bufferingObservableSubscription=" + (bufferingObservableSubscription == null ? "null" : "not null") + "\n" +
						"bufferingObservableSubscription.isUnsub=" + (bufferingObservableSubscription == null ? "n/a" : bufferingObservableSubscription.isUnsubscribed()));

					// Clearing the field is the single signal that ends the stopping state and
					// lets a new loop start.
					bufferingObservableSubscription = null;
				}

				@Override
				public void onError(Throwable e)
				{
					Log.e(TAG, "onError Thread:" + Thread.currentThread().getName() + "; ThreadID=" + Thread.currentThread().getId() + "\n");
					e.printStackTrace();
					// Clears the field as onCompleted does, so a failed loop also frees the
					// bufferer for a new start.
					bufferingObservableSubscription = null;
				}

				@Override
				public void onNext(ProgressParams actionParams)
				{

				}
			});

		boolean returnValue = true;
		// Polls every 200 ms until the loop makes the buffer healthy, reports an IOException or
		// stops working; the result is bufParams.bufferHealthy at that moment.
		if (blockUntilCachedEnoughBytesOrPrematurelyTerminated)
		{
			InterruptedException interruptedEx = null;
			long beforeWaitingMs = System.currentTimeMillis();
			while (!bufParams.bufferHealthy && !bufferingLoopError && isWorking())
			{
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					// The interrupt is kept and rethrown after logging, while the loop itself
					// keeps running on its IO thread.
					interruptedEx = e;
					break;
				}
			}
			returnValue = bufParams.bufferHealthy;
			Log.e(TAG, "requestStartNewBufferLoop: blocked for " + (System.currentTimeMillis() - beforeWaitingMs) / (float) 1000 + "s; " + "success(=bufferHealthy)=" + returnValue + "; " + "isWorkingOrStopping=" + isWorkingOrStopping() + "; " + "numberOfIterationsWithBufferingActivity=" + numberOfIterationsWithBufferingActivity + "; " + "numberOfIterationsWithORWithoutBufferingActivity=" + numberOfIterationsWithORWithoutBufferingActivity + (bufferingLoopError ? "" : "; interruptedException=" + (interruptedEx == null ? "null" : interruptedEx.getMessage())));

			if (interruptedEx != null)
			{
				throw interruptedEx;
			}
		}

		// Without blocking, true only means the loop was subscribed.
		return returnValue;
	}

	//////////////////////// PRIVATE METHODS ////////////////////////

	private Observable<AdaptiveCacheBufferer.ProgressParams> getBufferProgressObservable(boolean isSpeedTestPhase)
	{
		// Captured now so the loop tests the claim made for its own start even if loopClaim is
		// later replaced.
		final AtomicBoolean claim = loopClaim;
		// Observable.create defers all work to subscription time, which subscribeOn places on an
		// IO thread; the body runs once per subscription.
		Observable<AdaptiveCacheBufferer.ProgressParams> observable = Observable.create(new Observable.OnSubscribe<AdaptiveCacheBufferer.ProgressParams>()
		{
			@Override
			public void call(Subscriber<? super AdaptiveCacheBufferer.ProgressParams> subscriber)
			{
				// If a stop took the claim first, the body returns without any event, matching the
				// stop that already cleared the subscription.
				if (!claim.compareAndSet(false, true))
					return;
				// Checked under the varParams monitor, the same monitor used when uri, key and
				// flags are read for downloads.
				synchronized (varParams)
				{
					if (varParams.isBusy())
					{
						throw new IllegalStateException("varParams.isBusy()");
					}
				}

				long contentLength = varParams.getContentLength();
				// Every byte-range calculation below needs a positive length.
				if (contentLength <= 0)
				{
					throw new IllegalStateException("contentLength=" + contentLength + " (???)");
				}

				// One progress object is reused for every DONE_ITERATION signal.
				AdaptiveCacheBufferer.ProgressParams progressParams_doneIteration = new AdaptiveCacheBufferer.ProgressParams(AdaptiveCacheBufferer.ProgressLevel.DONE_ITERATION);

				//initial timestamp calculations
				long initialPositionUs = delegate.getPositionUsClamped();
				long durationUs = delegate.getDurationUs();
				long initialPositionOfEarliestNearestSampleFromUs = delegate.getPositionOfEarliestNearestSampleFrom(initialPositionUs, true);
				long initialPositionOfEarliestNearestSampleFromUsThatIsNotOnTheKeyframe = delegate.getPositionOfEarliestNearestSampleFrom(initialPositionUs, false);
				// True selects the sync sample position and false the nearest sample position; the
				// latter is raised to at least the former, so downloads start at the sync position
				// while the ideal and cached-ahead amounts are measured from the same or a later
				// byte.
				if (initialPositionOfEarliestNearestSampleFromUsThatIsNotOnTheKeyframe < initialPositionOfEarliestNearestSampleFromUs)
				{
					initialPositionOfEarliestNearestSampleFromUsThatIsNotOnTheKeyframe = initialPositionOfEarliestNearestSampleFromUs;
				}

				ArrayList<ArrayList<CacheSpan>> contiguousCacheAreas = new ArrayList<>();
				// Fills contiguousCacheAreas, sets bufferHealthy and both last-cached-byte fields,
				// and tells whether the first iteration must download.
				boolean needFurtherCaching = updateCachingValues(initialPositionOfEarliestNearestSampleFromUs, initialPositionOfEarliestNearestSampleFromUsThatIsNotOnTheKeyframe, contiguousCacheAreas);
				testing_lastValueOf_ShouldCacheMore = true;

				Log.e(TAG, "First pre-buffer iteration. remainingMBytesAfterEarliestSample=" + (contentLength - initialPositionOfEarliestNearestSampleFromUsThatIsNotOnTheKeyframe) / (double) (1 << 20) + "; remainingMBytesAfterEarliestSampleSync=" + (contentLength - initialPositionOfEarliestNearestSampleFromUs) / (double) (1 << 20));

				// Each iteration downloads if needed, checks invariants, emits DONE_ITERATION
				// after a download, sleeps, then under delegate.lock re-reads the position and
				// recomputes prediction and caching values. Unsubscribing ends the loop at the
				// next check, followed by onCompleted.
				while (!subscriber.isUnsubscribed())
				{
					// Records whether this iteration downloaded, which decides below whether the
					// speed estimate is refreshed and which counter grows.
					boolean emitted = false;
					try
					{
						if(needFurtherCaching)
						{
							// The two false arguments turn off area and per-read logging.
							boolean interruptedPrematurely_cache = startAssuringMinBufferProcess(
								subscriber,
								contiguousCacheAreas,
								initialPositionOfEarliestNearestSampleFromUs,
								initialPositionOfEarliestNearestSampleFromUsThatIsNotOnTheKeyframe,
								//logging
								false,
								false
							);

							// After a download pass both fields must agree, because the pass
							// copies lastContiguouslyCachedByte into the available value after
							// each hole.
							if(bufParams.lastContiguouslyCachedByte != bufParams.lastContiguouslyCachedByteAvailable)
								throw new IllegalStateException("lastContiguouslyCachedByte=" + bufParams.lastContiguouslyCachedByte + " != lastContiguouslyCachedByteAvailable=" + bufParams.lastContiguouslyCachedByteAvailable);

							// An unsubscribed pass skips the checks and ends the loop.
							if(interruptedPrematurely_cache)
								break;

							// if the position did not change meanwhile, the ideal amount must have been cached by now
							if (delegate.getPositionOfEarliestNearestSampleFrom(delegate.getPositionUsClamped(), true) == initialPositionOfEarliestNearestSampleFromUs)
							{
								// Both the ideal amount and the cached amount are measured from
								// the sync position here.
								long idealResolved = delegate.getIdealAndAchievableNumberOfBytesToCacheAhead(initialPositionOfEarliestNearestSampleFromUs);
								long actual = delegate.getBytesCachedAhead(initialPositionOfEarliestNearestSampleFromUs, true);
								if (actual < idealResolved)
								{
									throw new IllegalStateException("Problem: actual=" + actual + " < idealResolved=" + idealResolved + ". Details:" +
										"\n lastCh " + bufParams.lastContiguouslyCachedByte +
										"\n earliestNearestSamplePos " + initialPositionOfEarliestNearestSampleFromUsThatIsNotOnTheKeyframe +
										"\n earliestNearestSyncSamplePos " + initialPositionOfEarliestNearestSampleFromUs +
										"\n contiguousAreasArray 1st start " + (contiguousCacheAreas.size() > 0 ? contiguousCacheAreas.get(0).get(0).position : "(empty)") +
										"\n contiguousAreasArray 1st end " + (contiguousCacheAreas.size() > 0 ? contiguousCacheAreas.get(0).get(0).position + contiguousCacheAreas.get(0).get(0).length - 1 : "(empty)"));
								}
							}

							emitted = true;
							subscriber.onNext(progressParams_doneIteration);
						}


						try
						{
							// An interrupt during the sleep is an error only while still
							// subscribed; after a stop it just ends the loop normally.
							Thread.sleep(ITERATION_INTERVAL);
						}
						catch (InterruptedException e)
						{
							if (!subscriber.isUnsubscribed())
							{
								throw new IOException(e);
							}

							break;
						}

						long curPosition_recheckOnlyToMuteFalsePositives, curBytesRemaining_recheckOnlyToMuteFalsePositives;

						// Read position plus bytes remaining must equal contentLength; both are
						// read under the volParams monitor so they come from one consistent state.
						synchronized (volParams)
						{
							curPosition_recheckOnlyToMuteFalsePositives = volParams.getReadPosition();
							curBytesRemaining_recheckOnlyToMuteFalsePositives = volParams.getBytesRemaining();

							long summary = curPosition_recheckOnlyToMuteFalsePositives + curBytesRemaining_recheckOnlyToMuteFalsePositives;
							if (summary != contentLength)
							{
								throw new IllegalStateException("rPos " + curPosition_recheckOnlyToMuteFalsePositives + //read position
									"+ bRem" + curBytesRemaining_recheckOnlyToMuteFalsePositives + //bytes remaining
									"=" + summary + "( != contentLength. contentLength is bigger by " + (contentLength - summary));
							}
						}
					}
					catch (IOException ioException)
					{
						// Marks the failure for the blocking start; returning here means
						// onCompleted is not called after onError.
						bufferingLoopError = true;
						subscriber.onError(ioException);
						return;
					}

					try
					{
						// The lock is taken inside the outer try so an IOException from
						// updatePredictionValues still unlocks in finally before reaching the
						// catch.
						delegate.lock.lock();
						try
						{
							// Positions are re-read from the current playback state, so the next
							// pass targets where playback is now rather than where it started.
							long curPositionUS_recheckOnlyToMuteFalsePositives = delegate.getPositionUsClamped();
							initialPositionOfEarliestNearestSampleFromUs = delegate.getPositionOfEarliestNearestSampleFrom(curPositionUS_recheckOnlyToMuteFalsePositives, true);
							initialPositionOfEarliestNearestSampleFromUsThatIsNotOnTheKeyframe = delegate.getPositionOfEarliestNearestSampleFrom(curPositionUS_recheckOnlyToMuteFalsePositives, false);

							if (initialPositionOfEarliestNearestSampleFromUsThatIsNotOnTheKeyframe < initialPositionOfEarliestNearestSampleFromUs)
							{
								initialPositionOfEarliestNearestSampleFromUsThatIsNotOnTheKeyframe = initialPositionOfEarliestNearestSampleFromUs;
							}

							if (!subscriber.isUnsubscribed())
							{
								// Only an iteration that downloaded has new speed samples; one
								// without a download just ends the speed-test phase.
								if(emitted)
									updatePredictionValues(durationUs, curPositionUS_recheckOnlyToMuteFalsePositives, initialPositionOfEarliestNearestSampleFromUsThatIsNotOnTheKeyframe, contentLength);
								else
								{
									bufParams.isSpeedTestPhase = false;
								}
							}

							// Recomputed for the new position; a false result makes the next
							// iteration skip downloading and only sleep.
							if (!subscriber.isUnsubscribed())
								needFurtherCaching = updateCachingValues(initialPositionOfEarliestNearestSampleFromUs, initialPositionOfEarliestNearestSampleFromUsThatIsNotOnTheKeyframe, contiguousCacheAreas);

							++numberOfIterationsWithORWithoutBufferingActivity;
							if (emitted)
							{
								++numberOfIterationsWithBufferingActivity;
							}
						}
						finally
						{
							delegate.lock.unlock();
						}
					}
					catch (IOException ioException)
					{
						// Same handling as above for an IOException raised while updating
						// predictions.
						bufferingLoopError = true;
						subscriber.onError(ioException);
						return;
					}
				}

				// Reached after an unsubscribe or an interrupt that came after it; the observer's
				// onCompleted then clears the subscription.
				subscriber.onCompleted();
			}
		});

		return observable;
	}


	/**
	 * Recomputes the fraction of remaining bytes to cache ahead so that, with the measured speed
	 * padded by NET_SPEED_SKEPTICISM_FACTOR, the rest can download while the remaining duration
	 * plays. A predictor result of 0 or -1 throws IllegalStateException instead.
	 */
	private void updatePredictionValues(long durationUs, long positionUs, long positionUsThatIsNotOnTheKeyframe, long contentLength) throws IOException
	{
		// Bytes from the nearest sample position to the end of content; nothing changes when this
		// is zero or negative.
		long remainingBytesAfterCurPos = contentLength - positionUsThatIsNotOnTheKeyframe;
		if(remainingBytesAfterCurPos > 0)
		{
			int downloadBufferMB = 5;
			// 5 × 0x100000 = 5,242,880 bytes; the predictor's time for this reference size is
			// scaled linearly to the remaining bytes.
			long downloadBufferBytes = downloadBufferMB * 0x100000;
			int timeMSToFillDownloadBuffer = netSpeedPredictor.getEstimatedDownloadTimeMS(downloadBufferBytes);
			if(timeMSToFillDownloadBuffer == 0)
				throw new IllegalStateException("getEstimatedDownloadTimeMS returned 0 for remainingBytesAfterCurPos=" + remainingBytesAfterCurPos);
			else if(timeMSToFillDownloadBuffer == -1)
				throw new IllegalStateException("delegate.bufferHealthy shouldn't be set to true before acquiring network speed data");
			// E.g. 50 MiB remaining is 10 reference buffers; at 2000 ms each that is 20000 ms, or
			// 31600 ms after the 1.58 factor.
			double timesDownloadBufferWouldBeFilled = (double) remainingBytesAfterCurPos / downloadBufferBytes;
			long remainingBytesAfterCurPosDLTimeMs = (long)(timeMSToFillDownloadBuffer * timesDownloadBufferWouldBeFilled);
			//add skepticism percentage
			double remainingBytesAfterCurPosDLTimeMsSkepticismIncluded = remainingBytesAfterCurPosDLTimeMs * NET_SPEED_SKEPTICISM_FACTOR;


			long remainingUsAfterCurPos = durationUs - positionUs;
			if(remainingUsAfterCurPos !=0)
			{
				// factor = 1 − playTimeMs / downloadTimeMs, the share of remaining bytes that
				// cannot arrive while the rest plays. With 20 s left and a 31600 ms download, 1 −
				// 20000/31600 ≈ 0.367, about 18.4 MiB of the 50 MiB. When the download outpaces
				// playback the factor is zero or negative and is stored as computed.
				double curIdealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes = 1 - remainingUsAfterCurPos / (double)1000 / remainingBytesAfterCurPosDLTimeMsSkepticismIncluded;
				long bytesToDownloadAhead = (long)(remainingBytesAfterCurPos * curIdealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes);

				// The factor and the log line are written only when the value changes; ideal is
				// computed just for the log.
				if(curIdealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes != bufParams.idealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes)
				{
					bufParams.idealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes = curIdealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes;

					long ideal = delegate.getIdealAndAchievableNumberOfBytesToCacheAhead(positionUsThatIsNotOnTheKeyframe);
					String potential_rest = (bytesToDownloadAhead == ideal) ? "" : "; resolved to " + (ideal / (double) (1 << 20));
					Log.e(TAG, "updated " + "mbytesToDownloadAhead=" + String.format("%.5f", bytesToDownloadAhead / (double) (1 << 20)) + potential_rest + "\n" + " lastCMByte=" + Util8.toMB(bufParams.lastContiguouslyCachedByte, 3) + "\n" + " lastCMByteAvail=" + Util8.toMB(bufParams.lastContiguouslyCachedByteAvailable, 3) + "\n" + " earliestNearestSamplePosMB=" + Util8.toMB(positionUsThatIsNotOnTheKeyframe, 3) + "\n" + " remainingMBAfterCurPos=" + String.format("%.5f", remainingBytesAfterCurPos / (double) (1 << 20)) + "\n" + " remainingSAfterCurPos=" + String.format("%.5f", remainingUsAfterCurPos / (double) 1000000) + "\n" + " dl buffer size=" + String.format("%.5fmb", (double) downloadBufferMB) + "\n" + " timesDownloadBufferWouldBeFilled=" + String.format("%.5f", timesDownloadBufferWouldBeFilled) + "\n" + " timeToFillDownloadBuffer=" + String.format("%.5fs", (double) timeMSToFillDownloadBuffer / 1000) + "\n" + " remainingBytesAfterCurPosDLTimeS=" + String.format("%f.5", (double) remainingBytesAfterCurPosDLTimeMs / 1000) + "\n" + " remainingBytesAfterCurPosDLTimeSSkepticismIncluded=" + String.format("%f.5", remainingBytesAfterCurPosDLTimeMsSkepticismIncluded / 1000) + "\n" + " toDownloadAhead01=" + String.format("%.5f", curIdealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes));
				}
			}
			else
			{
				Log.e(TAG, "remainingUsAfterCurPos=" + remainingUsAfterCurPos + ". No need for pre-buffer.");
				// With no play time left, nothing needs to be cached ahead.
				bufParams.idealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes = 0.0;
			}
		}
		else
			Log.e(TAG, "no remainingBytesAfterCurPos(got remainingBytesAfterCurPos=" + remainingBytesAfterCurPos + ")");
	}

	/**
	 * Holds the last result of updateCachingValues; the loop also sets it to true after its first
	 * call.
	 */
	private boolean testing_lastValueOf_ShouldCacheMore;
	/**
	 * Finds the last contiguously cached byte at or after the sync position and stores it in both
	 * last-byte fields, then compares the delegate's ideal target with the bytes cached ahead.
	 * Returns true when more must be cached and sets bufferHealthy to the opposite.
	 */
	private boolean updateCachingValues(long positionOfEarliestNearestSampleFromUs, long positionOfEarliestNearestSampleFromUsThatIsNotOnTheKeyframe, ArrayList<ArrayList<CacheSpan>> activeThreadContiguousCacheAreas)
	{
		// The list is shared with the loop and startAssuringMinBufferProcess, so it is cleared
		// before each query.
		activeThreadContiguousCacheAreas.clear();
		int numContiguousAreas = Util8.getContiguousCachedAreasRange(constParams.cache, varParams.getKey(), -1, positionOfEarliestNearestSampleFromUs, activeThreadContiguousCacheAreas);

		long curLastContiguousCachedByteOnIterationStart = C8.LAST_CONTIGUOUSLY_CACHED_BYTE_UNSET;
		if (numContiguousAreas > 0)
		{
			ArrayList<CacheSpan> lastContiguousCacheArea = activeThreadContiguousCacheAreas.get(numContiguousAreas - 1);
			CacheSpan endSpanOfLastCArea = lastContiguousCacheArea.get(lastContiguousCacheArea.size() - 1);
			// Inclusive end byte, hence the − 1; an area ending before the sync position leaves
			// the value UNSET.
			long curLastCachedByteOfLastCArea = endSpanOfLastCArea.position + endSpanOfLastCArea.length - 1;
			if (curLastCachedByteOfLastCArea >= positionOfEarliestNearestSampleFromUs)
			{
				curLastContiguousCachedByteOnIterationStart = curLastCachedByteOfLastCArea;
			}
		}
		bufParams.lastContiguouslyCachedByteAvailable = curLastContiguousCachedByteOnIterationStart;
		bufParams.lastContiguouslyCachedByte = curLastContiguousCachedByteOnIterationStart;

		long ideal = delegate.getIdealAndAchievableNumberOfBytesToCacheAhead(positionOfEarliestNearestSampleFromUsThatIsNotOnTheKeyframe);
		long actualCachedBytes = delegate.getBytesCachedAhead(positionOfEarliestNearestSampleFromUsThatIsNotOnTheKeyframe, true);
		boolean cacheMore;

		// E.g. an ideal of 10 MiB with 4 MiB cached leaves 6 MiB > 0, so more caching and
		// bufferHealthy=false; cached ≥ ideal marks the buffer healthy.
		cacheMore = ideal - actualCachedBytes > 0;

		bufParams.bufferHealthy = !cacheMore;

		testing_lastValueOf_ShouldCacheMore = cacheMore;
		return cacheMore;
	}

	/**
	 * @return true if interrupted because the subscriber unsubscribed.
	 */
	private boolean startAssuringMinBufferProcess(Subscriber<? super ProgressParams> subscriber, ArrayList<ArrayList<CacheSpan>> activeThreadContiguousCacheAreas, long positionOfEarliestNearestSampleFromUs, long positionOfEarliestNearestSampleFromUsThatIsNotOnTheKeyframe, boolean logAllCacheAreas, boolean logSingleReads) throws IOException
	{
		// Builds the uncached byte ranges between the last contiguously cached byte and the
		// estimated last byte, then downloads each range in holes of at most DOWNLOAD_BUFFER
		// bytes, locking each hole's cache span while writing. Progress goes to bufParams after
		// every read, with FILLED_HOLE_IN_AREA and FILLED_AREA_IN_ITERATION emitted as holes and
		// ranges finish.
		Uri uri;
		String key;
		int flags;

		// uri, key and flags are read together under the varParams monitor so one DataSpec never
		// mixes values from two sources.
		synchronized (varParams)
		{
			uri = varParams.getUri();
			key = varParams.getKey();
			flags = varParams.getFlags();
		}

		if (uri == null)
		{
			// A null uri surfaces as an IOException, which the loop turns into onError.
			throw new IOException("harmless exception");
		}

		if(logAllCacheAreas)
			Log.e(TAG, "startAssuringMinBufferProcess:" + varParams.getUri());

		// Inclusive last byte this pass aims to cache, measured from the nearest sample position.
		long lastByteOfContentLength = delegate.getCurrentlyEstimatedLastByteToCache(positionOfEarliestNearestSampleFromUsThatIsNotOnTheKeyframe);

		ArrayList<Pair<Long, Long>> areasToCache = new ArrayList<Pair<Long, Long>>();

		long areaToCacheStartByte;
		// Downloads resume right after the last contiguously cached byte, or at the sync position
		// if none is known.
		if (bufParams.lastContiguouslyCachedByte == C8.LAST_CONTIGUOUSLY_CACHED_BYTE_UNSET)
		{
			areaToCacheStartByte = positionOfEarliestNearestSampleFromUs;
		}
		else
		{
			areaToCacheStartByte = bufParams.lastContiguouslyCachedByte + 1;
		}

		activeThreadContiguousCacheAreas.clear();
		// Cached areas between the start and the last byte; every area returned is expected to
		// begin after the start byte, which the check below enforces.
		int numContiguousAreas = Util8.getContiguousCachedAreasRange(constParams.cache, key, areaToCacheStartByte - 1, lastByteOfContentLength, activeThreadContiguousCacheAreas);

		if(logAllCacheAreas)
		{
			Log.e(TAG, "-earliestNearestSamplePos=" + positionOfEarliestNearestSampleFromUsThatIsNotOnTheKeyframe + //
				"; earliestNearestSyncSamplePos"
								+ positionOfEarliestNearestSampleFromUs + //
								"; numContiguousAreas" + numContiguousAreas);
		}

		// Gaps between cached areas become (start, length) pairs. E.g. start 1000, last byte 9999,
		// cached 3000–3999 and 6000–6999: pairs (1000, 2000) and (4000, 2000), then the tail
		// (7000, 3000).
		long numberOfBytesToCreate = lastByteOfContentLength - areaToCacheStartByte + 1;
		if (activeThreadContiguousCacheAreas.size() > 0)
		{
			ArrayList<CacheSpan> firstContiguousCacheAreaFromAreaToCacheStartByte = activeThreadContiguousCacheAreas.get(0);
			if(firstContiguousCacheAreaFromAreaToCacheStartByte.get(0).position <= areaToCacheStartByte)
				throw new IllegalStateException("the start of first ch area (" + firstContiguousCacheAreaFromAreaToCacheStartByte.get(0).position + ") should be AFTER cur_firstByteToCache=" + areaToCacheStartByte);

			for (int i = 0; i < numContiguousAreas; i++)
			{
				ArrayList<CacheSpan> contiguousCacheAreaBetweenEventTimeAndLastContiguouslyCachedByte = activeThreadContiguousCacheAreas.get(i);
				int curArray_lastIndex = contiguousCacheAreaBetweenEventTimeAndLastContiguouslyCachedByte.size() - 1;
				CacheSpan curArray_startSpan = contiguousCacheAreaBetweenEventTimeAndLastContiguouslyCachedByte.get(0);
				CacheSpan curArray_endSpan = contiguousCacheAreaBetweenEventTimeAndLastContiguouslyCachedByte.get(curArray_lastIndex);

				long left_areaCacheStartByte = curArray_startSpan.position;
				long left_areaCacheEndByte = curArray_endSpan.position + curArray_endSpan.length - 1;

				long numberOfBytesToCacheLeft = left_areaCacheStartByte - areaToCacheStartByte;
				if (numberOfBytesToCacheLeft <= 0)
					throw new IllegalStateException("gapSize=" + numberOfBytesToCacheLeft + " (???) Should be > 0");

				areasToCache.add(new Pair<Long, Long>(areaToCacheStartByte, numberOfBytesToCacheLeft));
				// If this cached area reaches the last byte, no tail remains after it.
				if (left_areaCacheEndByte < lastByteOfContentLength)
				{
					areaToCacheStartByte = left_areaCacheEndByte + 1;
					numberOfBytesToCreate = lastByteOfContentLength - areaToCacheStartByte + 1;
				}
				else
				{
					numberOfBytesToCreate = 0;
				}

				if(logAllCacheAreas)
					Log.e(TAG, "lastByteToCache=" + lastByteOfContentLength);
				if(logAllCacheAreas)
				{
					Log.e(TAG, "--C.area " + (i + 1) + "/" + numContiguousAreas + "\n" + //
						"---startB=" + left_areaCacheStartByte + "(" + (left_areaCacheStartByte / (float) (1 << 20)) + "MB)" + "\n" + //
						"---endB=" + left_areaCacheEndByte + "(" + (left_areaCacheEndByte / (float) (1 << 20)) + "MB)" + "\n" + //
						"---siz=" + (left_areaCacheEndByte - left_areaCacheStartByte) + "(" + ((left_areaCacheEndByte - left_areaCacheStartByte) / (float) (1 << 20)) + "MB)");
				}
			}
		}

		// Tail after the final cached area, or the whole range when nothing inside it was cached.
		if (numberOfBytesToCreate > 0)
		{
			areasToCache.add(new Pair<Long, Long>(areaToCacheStartByte, numberOfBytesToCreate));
		}

		int numAreasToCache = areasToCache.size();

		if(logAllCacheAreas)
			Log.e(TAG, "-numAreasToCache=" + numAreasToCache + ":");



		long download_p1_areaStartByte, download_p2_numberOfBytesKnownToBeUnavailable;

		// Three reasons to stop early; any one ends both the hole loop and the range loop.
		boolean prematurelyInterrupted_IOEx = false;
		boolean prematurelyInterrupted_Unsubscribed = false;
		boolean prematurelyInterrupted_EndOfInput = false;
		IOException cacheWriteDataSource_Open_Ex = null;
		{
			// The loop calls this only when more caching is needed, so an empty range list is
			// treated as an inconsistency.
			if (numAreasToCache == 0)
			{
				throw new IllegalStateException("numAreasToCache=0 (???)");
			}
			else
			{
				// Last byte written in the current range; starts one before the range so each read
				// advances it to the last byte received.
				long cur_lastLocallyCachedByte_holeLevel = -1;

				// Reusable progress objects with no bytes attached.
				ProgressParams progressParams_FilledHoleInArea = new ProgressParams(ProgressLevel.FILLED_HOLE_IN_AREA, null, 0, 0);
				ProgressParams progressParams_FilledArea = new ProgressParams(ProgressLevel.FILLED_AREA_IN_ITERATION, null, 0, 0);

				int curAreaNumber = 0;
				for (Pair<Long, Long> pair : areasToCache)
				{

					// Covers the whole range and is used only in an error message.
					DataSpec curAreaToCacheDataSpec = new DataSpec(uri, pair.first, pair.second, key, flags);

					download_p1_areaStartByte = pair.first;
					download_p2_numberOfBytesKnownToBeUnavailable = pair.second;

					long curAreaDownloadEndByte = download_p1_areaStartByte + download_p2_numberOfBytesKnownToBeUnavailable - 1;
					cur_lastLocallyCachedByte_holeLevel = download_p1_areaStartByte - 1;

					// each area is downloaded in holes of at most 5mb
					int cacheWriteDataSource_Open_maxNumOfBytesToReadAtOneTime = AdaptiveCacheDelegate.DOWNLOAD_BUFFER;

					// Ceiling division: a 12 MiB range with a 5 MiB buffer gives 2 full holes plus
					// a 2 MiB one, 3 in total.
					int numberOfHolesToCreate_curArea = (int) (download_p2_numberOfBytesKnownToBeUnavailable / cacheWriteDataSource_Open_maxNumOfBytesToReadAtOneTime);
					if (download_p2_numberOfBytesKnownToBeUnavailable % cacheWriteDataSource_Open_maxNumOfBytesToReadAtOneTime != 0)
					{
						++numberOfHolesToCreate_curArea;
					}

					curAreaNumber++;

					if(logAllCacheAreas)
						Log.e(TAG, "--Now.Downloading.area " + curAreaNumber + "/" + numAreasToCache + ":\n" + //
							"---startB=" + pair.first + "(" + pair.first / (float) (1 << 20) + "MB)" + "\n" + //
							"---endB=" + (pair.first + pair.second - 1) + "(" + (pair.first + pair.second - 1) / (float) (1 << 20) + "MB)" + "\n" + //
							"---siz=" + pair.second + "(" + pair.second / (float) (1 << 20) + "MB)" + "\n" + //
							"---numHolesToCreate=" + numberOfHolesToCreate_curArea);

					// Sampling spans one range; the samples registered below are cumulative bytes
					// read in that range.
					if(netSpeedPredictor != null)
						netSpeedPredictor.startSampling();
					int fullyDownloadedCurrentArea_howManyBytesCachedAfterThisMethodEnds = 0;

					ArrayList<CacheSpanPackage> curWrittenHoles = new ArrayList<>();

					ArrayList<byte[]> holesByteArrays = new ArrayList<>();

					for (int i = 0; i < numberOfHolesToCreate_curArea; i++)
					{
						long curHolePositionStart = download_p1_areaStartByte + ((long) i * cacheWriteDataSource_Open_maxNumOfBytesToReadAtOneTime);
						// The last hole is shortened to end at the range's last byte.
						int curHoleByteLength = (int) Math.min(cacheWriteDataSource_Open_maxNumOfBytesToReadAtOneTime, curAreaDownloadEndByte - curHolePositionStart + 1);

						DataSpec curHoleToCacheDataSpec = new DataSpec(uri, curHolePositionStart, curHoleByteLength, key, flags);

						if (subscriber.isUnsubscribed())
						{
							if(logAllCacheAreas)
								Log.e(TAG, "--subscriber unsubscribed before starting to download current area (before acquiring lock on span with cache.startReadWrite); prematurely stopping current caching process.");
							prematurelyInterrupted_Unsubscribed = true;
							break;
						}

						// startReadWrite blocks until the span at this position can be locked for
						// writing; the span is kept in bufParams.lockedSpan and released after the
						// data source is closed below.
						try
						{
							//releasing for this hole happens after the cacheWriteDataSource is closed
							bufParams.lockedSpan = constParams.cache.startReadWrite(key, curHolePositionStart);
						}
						catch (InterruptedException interruptedException)
						{
							if(logAllCacheAreas)
								Log.e(TAG, "--cannot obtain write lock for hole " + i + "/" + numberOfHolesToCreate_curArea + "; prematurely stopping current caching process.");

							// The failure is only printed; the flag makes the method throw one
							// IOException at the end unless a stop came first.
							new IOException("Cannot start cache for read/write for hole " + i + "/" + numberOfHolesToCreate_curArea + " for area" + curAreaToCacheDataSpec).printStackTrace();

							prematurelyInterrupted_IOEx = true;
							break;
						}

						try
						{
							// Opening fetches the hole's byte range; a failure is recorded, the
							// read loop is skipped, and close and release still run.
							constParams.cacheWriteDataSource.open(curHoleToCacheDataSpec);
						}
						catch (IOException e)
						{
							if(logAllCacheAreas)
								Log.e(TAG, "--cannot cacheWriteDataSource.open() for hole " + i + "/" + numberOfHolesToCreate_curArea + "; prematurely stopping current caching process.");
							cacheWriteDataSource_Open_Ex = e;
							cacheWriteDataSource_Open_Ex.printStackTrace();
							prematurelyInterrupted_IOEx = true;
						}

						if (cacheWriteDataSource_Open_Ex == null)
						{
							// Reads fill constParams.cacheAheadBuffer from offset 0 up to the hole
							// length, so that buffer must hold at least DOWNLOAD_BUFFER bytes.
							int remaining_toReadForCurrentHole = curHoleByteLength;
							int total_bytesReadForCurrentHole = 0;

							try
							{
								while (remaining_toReadForCurrentHole > 0)
								{
									// Unsubscription is checked before and after each read so a
									// stop takes effect within one read.
									if (subscriber.isUnsubscribed())
									{
										prematurelyInterrupted_Unsubscribed = true;
										break;
									}

									int bytesRead = constParams.cacheWriteDataSource.read(constParams.cacheAheadBuffer, total_bytesReadForCurrentHole, remaining_toReadForCurrentHole);

									if (subscriber.isUnsubscribed())
									{
										prematurelyInterrupted_Unsubscribed = true;
										break;
									}


									if (bytesRead != C.RESULT_END_OF_INPUT)
									{
										// Each read advances the last contiguously cached byte at
										// once, so readers see progress inside a hole; e.g. a
										// range starting at 1000 reports 5095 after a 4096-byte
										// read.
										remaining_toReadForCurrentHole -= bytesRead;
										cur_lastLocallyCachedByte_holeLevel += bytesRead;
										bufParams.lastContiguouslyCachedByte = cur_lastLocallyCachedByte_holeLevel;

										total_bytesReadForCurrentHole += bytesRead;
										fullyDownloadedCurrentArea_howManyBytesCachedAfterThisMethodEnds += bytesRead;

										if(netSpeedPredictor != null)
										{
											netSpeedPredictor.registerSample(fullyDownloadedCurrentArea_howManyBytesCachedAfterThisMethodEnds);
										}
									}
									else
									{
										if(logAllCacheAreas)
											Log.e(TAG, "----read == C.RESULT_END_OF_INPUT");
										// End of input while bytes are still expected ends the
										// hole; the check below turns the shortfall into an
										// IOException.
										prematurelyInterrupted_EndOfInput = true;
										break;
									}

								}//while

								// The available value catches up only after the hole's read loop,
								// so it lags lastContiguouslyCachedByte while reading.
								bufParams.lastContiguouslyCachedByteAvailable = bufParams.lastContiguouslyCachedByte;


								long curLastLocallyCachedByte_areaLevel = cur_lastLocallyCachedByte_holeLevel;
								String details = "\n-----lastCMByte=" + Util8.toMB(curLastLocallyCachedByte_areaLevel, 3) + "; " + //
									"area dl progress " + Util8.toMB(fullyDownloadedCurrentArea_howManyBytesCachedAfterThisMethodEnds, 1) + "/" + Util8.toMB(download_p2_numberOfBytesKnownToBeUnavailable, 1) + "mb (" + Util8.toPercent(fullyDownloadedCurrentArea_howManyBytesCachedAfterThisMethodEnds, download_p2_numberOfBytesKnownToBeUnavailable) + ")";


								if (prematurelyInterrupted_Unsubscribed)
								{
									if(logAllCacheAreas)
										Log.e(TAG, "----subscriber unsubscribed before attempting to download at " + (Util8.toMB(curHoleByteLength - remaining_toReadForCurrentHole, 3) + "/" + Util8.toMB(curHoleByteLength, 3) + "MB)") + details + "\n" + "for current area; closing write data source & prematurely stopping current caching process.");
								}
								else
								{
									if (prematurelyInterrupted_EndOfInput)
									{
										if(logAllCacheAreas)
											Log.e(TAG, "----" + (remaining_toReadForCurrentHole == 0 ? "" : "UNEXPECTED") + " end of input at  " + //
												Util8.toMB(curHoleByteLength - remaining_toReadForCurrentHole, 3) + "/" + Util8.toMB(curHoleByteLength, 3) + "MB)" + details + "\n" + "for current area; closing write data source & releasing holespan.");
									}
									else if (logAllCacheAreas && logSingleReads)
									{
										Log.e(TAG, "----read " + (Util8.toMB(curHoleByteLength - remaining_toReadForCurrentHole, 3) + "/" + Util8.toMB(curHoleByteLength, 3) + "MB)") + details);
									}

									// Without a stop, a hole must end with exactly zero bytes
									// left; a shortfall or overrun becomes an IOException caught
									// below and recorded in the IO flag.
									if (remaining_toReadForCurrentHole < 0)
									{
										if(logAllCacheAreas)
											Log.e(TAG, "wtf remToReadCurHole < 0; read more than needed. remToReadCurHole=" + remaining_toReadForCurrentHole);
										throw new IOException("wtf remToReadCurHole < 0; read more than needed. remToReadCurHole=" + remaining_toReadForCurrentHole);
									}
									else if (remaining_toReadForCurrentHole > 0)
									{
										if(logAllCacheAreas)
											Log.e(TAG, "Did not finish to read entire stream: " + remaining_toReadForCurrentHole + " more bytes were needed");
										throw new IOException("Did not finish to read entire stream: " + remaining_toReadForCurrentHole + " more bytes were needed");
									}

									// A stop noticed right after a complete hole suppresses
									// FILLED_HOLE_IN_AREA.
									if (subscriber.isUnsubscribed())
									{
										prematurelyInterrupted_Unsubscribed = true;
										if(logAllCacheAreas)
											Log.e(TAG, "----subscriber unsubscribed just after downloaded and filled the current hole " + i + "/" + numberOfHolesToCreate_curArea + "." + " Not calling onNext");
									}
								}
							}
							catch (IOException cacheWriteDataSource_Use_Ex)
							{
								cacheWriteDataSource_Use_Ex.printStackTrace();
								prematurelyInterrupted_IOEx = true;
							}
						}

						// A failed open is closed too, which releases what it opened before failing.
						try
						{
							constParams.cacheWriteDataSource.close();
						}
						catch (IOException cacheWriteDataSource_Close_Ex)
						{
							cacheWriteDataSource_Close_Ex.printStackTrace();
							prematurelyInterrupted_IOEx = true;
						}

						try
						{
							// The span lock is released for every hole that got past
							// startReadWrite, even after a failed open or read, so the span does
							// not stay locked.
							constParams.cache.releaseHoleSpan(bufParams.lockedSpan);
						}
						catch(Exception e)
						{
							new IOException(e).printStackTrace();
							prematurelyInterrupted_IOEx = true;
						}
						bufParams.lockedSpan = null;

						// Re-checked after cleanup so a stop during close or release still
						// prevents the progress signal.
						prematurelyInterrupted_Unsubscribed = prematurelyInterrupted_Unsubscribed || subscriber.isUnsubscribed();

						if(prematurelyInterrupted_Unsubscribed || prematurelyInterrupted_IOEx || prematurelyInterrupted_EndOfInput)
							break;
						else
						{
							subscriber.onNext(progressParams_FilledHoleInArea);
						}

					}//for (int i = 0; i < numberOfHolesToCreate_currentArea; i++)

					// Sampling stops for each range, even when its holes ended early.
					if(netSpeedPredictor != null)
						netSpeedPredictor.stopSampling();

					prematurelyInterrupted_Unsubscribed = prematurelyInterrupted_Unsubscribed || subscriber.isUnsubscribed();

					if(prematurelyInterrupted_Unsubscribed || prematurelyInterrupted_IOEx || prematurelyInterrupted_EndOfInput)
					{
						break;
					}

					subscriber.onNext(progressParams_FilledArea);
				}//for each holespan pair

				prematurelyInterrupted_Unsubscribed = prematurelyInterrupted_Unsubscribed || subscriber.isUnsubscribed();
				// Without a stop, an IO error in any hole becomes one IOException for the loop;
				// otherwise the result is checked and possibly extended.
				if (!prematurelyInterrupted_Unsubscribed)
				{
					if (prematurelyInterrupted_IOEx)
					{
						throw new IOException("One or more io exceptions was thrown; check logs");
					}
					else
					{
						// After a complete pass the local and shared last bytes must match and be
						// positive.
						if (cur_lastLocallyCachedByte_holeLevel <= 0)
							throw new IllegalStateException("local_var_lastContiguouslyCachedByte=" + cur_lastLocallyCachedByte_holeLevel + " (???)");
						else if (bufParams.lastContiguouslyCachedByte != cur_lastLocallyCachedByte_holeLevel)
							throw new IllegalStateException("at the end of (successful) startAssuringMinBufferProcess: bufParams.lastContiguouslyCachedByte=" + bufParams.lastContiguouslyCachedByte + " != local_var_lastContiguouslyCachedByte=" + cur_lastLocallyCachedByte_holeLevel + " (???)");
						else
						{
							//if an already cached area directly follows the newly cached bytes, extend the last contiguously cached byte to its end
							activeThreadContiguousCacheAreas.clear();
							// Looks for cached data starting at the new last byte, with -1 as the
							// other bound. E.g. downloaded through 9999 with 10000–14999 already
							// cached: the last byte moves to 14999.
							int numberOfContiguousAreasStartingFromCurLastContiguouslyCachedByte = Util8.getContiguousCachedAreasRange(//
								constParams.cache, //
								key, //
								cur_lastLocallyCachedByte_holeLevel, //
								-1, //
								activeThreadContiguousCacheAreas);

							if (numberOfContiguousAreasStartingFromCurLastContiguouslyCachedByte > 0)
							{
								ArrayList<CacheSpan> spansInAreaStartingFromCurLastContiguouslyCachedByte = activeThreadContiguousCacheAreas.get(0);
								long startByteOfNewlyCached = spansInAreaStartingFromCurLastContiguouslyCachedByte.get(0).position;
								// Only an area that touches or overlaps the next byte extends the
								// contiguous run.
								if (startByteOfNewlyCached <= cur_lastLocallyCachedByte_holeLevel + 1)
								{
									CacheSpan lastSpanFromFirstContiguousAreaStartingFromCurLastContiguouslyCachedByte = spansInAreaStartingFromCurLastContiguouslyCachedByte.get(spansInAreaStartingFromCurLastContiguouslyCachedByte.size() - 1);
									long endByteOfNewlyCreatedCChArea = lastSpanFromFirstContiguousAreaStartingFromCurLastContiguouslyCachedByte.position + lastSpanFromFirstContiguousAreaStartingFromCurLastContiguouslyCachedByte.length - 1;
									Log.e(TAG, "endByteOfNewlyCreatedCChArea=" + endByteOfNewlyCreatedCChArea + " != local_var_lastContiguouslyCachedByte=" + cur_lastLocallyCachedByte_holeLevel + "; setting bufParams.lastContiguouslyCachedByte to the first value instead");
									cur_lastLocallyCachedByte_holeLevel = endByteOfNewlyCreatedCChArea;
									bufParams.lastContiguouslyCachedByte = cur_lastLocallyCachedByte_holeLevel;
									bufParams.lastContiguouslyCachedByteAvailable = cur_lastLocallyCachedByte_holeLevel;
								}
							}
						}
					}
				}
			}
		}

		prematurelyInterrupted_Unsubscribed = prematurelyInterrupted_Unsubscribed || subscriber.isUnsubscribed();
		// True only for a stop; the other early exits throw before reaching here.
		return prematurelyInterrupted_Unsubscribed;
	}

	/**
	 * Replaced on each new-source start; the download code checks it for null, while
	 * updatePredictionValues uses it directly.
	 */
	public NetSpeedPredictor netSpeedPredictor;


	//Assure completed states
	public void assureBufferStoppedASync(final Runnable assuredCompletionRunnable, final Action1<Throwable> assuredCompletionErrorAction) throws Exception
	{
		// Runs assureBufferStoppedSync on an IO thread and reports completion or error on the
		// calling thread when it has a Looper, else on the thread that delivers the result.
		// One-element arrays hold the handler and subscription so the anonymous classes can reach
		// them.
		final Handler[] callingThreadHandler = new Handler[1];
		if (Looper.myLooper() != null)
		{
			callingThreadHandler[0] = new Handler(Looper.myLooper());
		}

		final Subscription[] sub = new Subscription[1];
		sub[0] = Observable.fromCallable(new Callable<Object>()
		{
			@Override
			public Object call() throws Exception
			{
				Log.e(TAG, "assureBufferStoppedASync call " + Util8.getThreadString());
				assureBufferStoppedSync();
				return null;
			}
		})
			.subscribeOn(Schedulers.io())
			.observeOn(Schedulers.from(new Executor()
			{
				@Override
				public void execute(Runnable command)
				{
					// With a Handler, callbacks are posted to the caller's Looper; without one
					// they run inline on the delivering thread.
					if (callingThreadHandler[0] != null)
					{
						callingThreadHandler[0].post(command);
					}
					else
					{
						command.run();
					}
				}
			}))
			.subscribe(new Observer<Object>()
			{
				@Override
				public void onCompleted()
				{
					Log.e(TAG, "assureBufferStoppedASync onCompleted " + Util8.getThreadString());
					if (assuredCompletionRunnable != null)
					{
						assuredCompletionRunnable.run();
					}
					// sub[0] can still be null if the result arrives before subscribe() has
					// returned and stored it.
					if (sub[0] != null)
					{
						sub[0].unsubscribe();
						sub[0] = null;
					}
				}

				@Override
				public void onError(Throwable e)
				{
					Log.e(TAG, "assureBufferStoppedASync onError " + Util8.getThreadString() + ": " + e);
					if (assuredCompletionErrorAction != null)
					{
						assuredCompletionErrorAction.call(e);
					}
					if (sub[0] != null)
					{
						sub[0].unsubscribe();
						sub[0] = null;
					}
				}

				@Override
				public void onNext(Object o)
				{
					Log.e(TAG, "assureBufferStoppedASync onNext " + Util8.getThreadString());

				}
			});
	}

	/**
	 * Blocks until no loop is running. A working loop is stopped with
	 * requestStopCurrentBufferLoop(true); a stopping one is polled every 300 ms until its terminal
	 * callback clears the subscription; an idle bufferer returns at once.
	 */
	public void assureBufferStoppedSync() throws IOException
	{
		long msBeforeBlock = System.currentTimeMillis();
		boolean working = isWorking();
		boolean stopping = isStopping();
		if (working)
		{
			Log.e(TAG, "assureBufferStoppedSync: isWorking=true (details below)");

			requestStopCurrentBufferLoop(true);
		}
		else
		{
			if (stopping)
			{
				Log.e(TAG, "assureBufferStoppedSync: isWorking=false && isStopping=true; Thread:" + Util8.getThreadString() + "; will block until stopped; " + "isWorking=" + working + "; " + "isStopping=" + stopping);
				boolean gracefulInterruption = false;
				while (isStopping())
				{
					try
					{
						Thread.sleep(300);
					}
					catch (InterruptedException interruptedException)
					{
						// Here an interrupt becomes an IOException instead of being swallowed as
						// in requestStopCurrentBufferLoop.
						throw new IOException(interruptedException);
					}
				}
				Log.e(TAG, "assureBufferStoppedSync: " + (gracefulInterruption ? "(gracefully interrupted)" : "") + "blocked for " + (System.currentTimeMillis() - msBeforeBlock) / (float) 1000 + "s");
			}
		}
	}


	//////////////////////// NESTED CLASSES ////////////////////////

	public enum ProgressLevel
	{
		/**
		 * Levels emitted by the loop: a hole done, a whole range done, and an iteration done after
		 * a download.
		 */
		DONE_ITERATION, FILLED_AREA_IN_ITERATION, FILLED_HOLE_IN_AREA
	}

	/**
	 * Payload for onNext; the loop only sends instances with null bytes.
	 */
	public static class ProgressParams
	{
		ProgressLevel progressLevel = ProgressLevel.DONE_ITERATION;

		/**
		 * -1 marks no byte range, as set by the one-argument constructor.
		 */
		public int offset = -1;
		public int length = -1;
		public byte[] bytes;

		public ProgressParams(ProgressLevel progressLevel, byte[] bytes, int offset, int length)
		{
			this.progressLevel = progressLevel;
			this.bytes = bytes;
			this.offset = offset;
			this.length = length;
		}

		/**
		 * With createByteArray the first length bytes are copied into a new array, which needs a
		 * source array and a non-negative length; otherwise the source array is shared.
		 */
		public ProgressParams(ProgressParams progressParams_bytesReadFromServer, boolean createByteArray)
		{
			progressLevel = progressParams_bytesReadFromServer.progressLevel;
			offset = progressParams_bytesReadFromServer.offset;
			length = progressParams_bytesReadFromServer.length;
			if (createByteArray)
			{
				bytes = new byte[length];
				System.arraycopy(progressParams_bytesReadFromServer.bytes, 0, bytes, 0, length);
			}
			else
			{
				bytes = progressParams_bytesReadFromServer.bytes;
			}
		}

		public ProgressParams(ProgressLevel progressLevel)
		{
			this(progressLevel, null, -1, -1);
		}

	}
}
