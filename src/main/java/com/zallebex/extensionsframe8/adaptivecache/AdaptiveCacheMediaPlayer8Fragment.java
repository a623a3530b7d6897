/*
 * Plays media through a disk- and RAM-backed cache managed by AdaptiveCacheDelegate, which also
 * serves as the player's holder. initPlayerResources creates the delegate, and initPlayerHolder
 * then builds the player around it, so that order is required. createMediaSource builds a source
 * whose data and extraction both go through the delegate. load only records the URL, and
 * startLoading hands a new source for it to the delegate. Results and errors are reported to the
 * params' controlListener.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.zallebex.extensionsframe8.DeviceUtil8;
import com.zallebex.extensionsframe8.DiskUtil8;
import com.zallebex.extensionsframe8.MediaPlayer8Fragment;
import com.zallebex.extensionsframe8.SimpleExoPlayerHolder;
import com.zallebex.extensionsframe8.Util8;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import rx.functions.Action1;

/**
 * Plays an http(s) MP4 through the adaptive cache: reads come from the disk cache while the
 * bufferer downloads ahead of the playback position.
 */
public class AdaptiveCacheMediaPlayer8Fragment extends MediaPlayer8Fragment
{
	private static final String TAG = AdaptiveCacheMediaPlayer8Fragment.class.getName();

	/**
	 * Each buffer segment the player's allocator hands out is 64 KiB.
	 */
	private static final int ALLOCATION_SIZE = 64 * 1024;
	/**
	 * Width in characters of each of the two debug bar lines.
	 */
	private static final int DEBUG_INFO_CHARS = 60;

	private AdaptiveCacheMediaPlayer8Params mAdaptiveParams;
	private AdaptiveCacheDelegate mDelegate;
	private String mUrl;

	public static AdaptiveCacheMediaPlayer8Fragment newInstance(AdaptiveCacheMediaPlayer8Params params)
	{
		AdaptiveCacheMediaPlayer8Fragment fragment = new AdaptiveCacheMediaPlayer8Fragment();
		fragment.mAdaptiveParams = params;
		// The params go both to this subclass's typed field and to the base class.
		fragment.setParams(params);
		return fragment;
	}

	/**
	 * The disk maximum is the params' factor of the free space where the cache lives, and the RAM
	 * maximum its factor of the memory class the app is allowed.
	 */
	@Override
	protected void initPlayerResources() throws Exception
	{
		super.initPlayerResources();

		File cacheDir = new File(getActivity().getCacheDir(), AdaptiveCacheDataSource.CACHE_SUB_DIR);
		// Emptied on every init, so no cached data carries over from an earlier player.
		DiskUtil8.cleanOrCreateDirectory(cacheDir);

		// Measured after the cleanup, so space freed there counts. E.g. a factor of 0.5 with
		// 2000000000 bytes usable gives a 1000000000-byte maximum.
		double maxDiskCacheSize = mAdaptiveParams.maxDiskCacheSizeFactorOfFree * cacheDir.getUsableSpace();
		// E.g. a factor of 0.25 with a memory class of 268435456 bytes gives 67108864 bytes.
		double maxRAMCacheSize = mAdaptiveParams.maxRAMCacheSizeFactorOfAllowed * DeviceUtil8.getMemoryClassBytes(getActivity());
		mDelegate = new AdaptiveCacheDelegate(maxDiskCacheSize, maxRAMCacheSize, cacheDir);
	}

	@Override
	protected SimpleExoPlayerHolder initPlayerHolder()
	{
		SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(getActivity(),
				new DefaultTrackSelector(mMainHandler, null),
				new AdaptiveCacheLoadControl(new DefaultAllocator(true, ALLOCATION_SIZE), mDelegate),
				null, false);
		// The delegate gets the player before it is returned as the holder the base class plays
		// through.
		mDelegate.setExoPlayer(player);
		return mDelegate;
	}

	@Override
	protected MediaSource createMediaSource(Uri $uri, boolean $trackWillBeAddedToMediaSourceInFuture) throws Exception
	{
		return new ExtractorMediaSource($uri,
				new AdaptiveCacheDataSourceFactory(getActivity(), mDelegate),
				new AdaptiveCacheMp4ExtractorsFactory(mDelegate),
				mMainHandler,
				new ExtractorMediaSource.EventListener()
				{
					@Override
					public void onLoadError(IOException error)
					{
						// Load errors from the source go straight to the params' listener.
						mAdaptiveParams.controlListener.onLoadError(error);
					}
				});
	}

	@Override
	public boolean load(String uriString)
	{
		// The URL is kept only when the base class accepted it, so a failed load leaves the
		// previous URL in place.
		boolean ok = super.load(uriString);
		if (ok)
			mUrl = uriString;
		return ok;
	}

	@Override
	public boolean startLoading()
	{
		try
		{
			// The exception is caught below, so a missing URL reports onLoadError and returns
			// false.
			if (mUrl == null)
				throw new IllegalStateException("startLoading: no url; call load(url) first");
			// Each call builds a new source and hands it to the delegate.
			mDelegate.initForNewSource(createMediaSource(Uri.parse(mUrl), false));
		}
		catch (Exception $ex)
		{
			$ex.printStackTrace();
			mAdaptiveParams.controlListener.onLoadError($ex);
			return false;
		}
		// Sent only after the source was handed over without an exception.
		mAdaptiveParams.controlListener.onStartedLoading(mUrl);
		return true;
	}

	@Override
	public boolean stopPlaybackAndLoading()
	{
		boolean ok = super.stopPlaybackAndLoading();
		if (ok)
			mAdaptiveParams.controlListener.onStopLoadingSuccess();
		else
			mAdaptiveParams.controlListener.onStopLoadingError(new IllegalStateException("stopPlaybackAndLoading: no initialized player"));
		return ok;
	}

	@Override
	public boolean requestSeek01(final double progress01)
	{
		// When the delegate accepts, it later runs one of the two callbacks. The duration is read
		// when the accept callback runs, e.g. 0.5 of 3 s reports 1.5.
		boolean requested = mDelegate.requestSeek01(progress01,
				new Runnable()
				{
					@Override
					public void run()
					{
						mAdaptiveParams.controlListener.onSeekRequestAccepted(getDurationSeconds() * progress01);
					}
				},
				new Action1<Throwable>()
				{
					@Override
					public void call(Throwable throwable)
					{
						mAdaptiveParams.controlListener.onSeekRequestRejected("seek failed: " + throwable.getMessage(), throwable);
					}
				});
		// A refusal is reported right away with no throwable.
		if (!requested)
			mAdaptiveParams.controlListener.onSeekRequestRejected("seek refused: the adaptive cache is busy", null);
		return requested;
	}

	@Override
	public double getNormalizedBufferHealth()
	{
		return mDelegate.getNormalizedBufferHealth();
	}

	/**
	 * Runs on the main thread every 300 ms; it only reads the cache when the delegate's lock is
	 * free, so it never waits on the bufferer.
	 */
	@Override
	protected void updateDebugInfo()
	{
		// tryLock never waits. If the lock is not taken, the method returns here, before the try
		// whose finally would unlock.
		if (!mCollectDebugInfo || getSimpleExoPlayer() == null || !mDelegate.lock.tryLock())
			return;
		try
		{
			AdaptiveCacheDataSource dataSource = mDelegate.dataSource;
			long contentLength = dataSource == null ? C.LENGTH_UNSET : dataSource.varParams.getContentLength();
			// A return inside the try still passes through finally, so the lock is released.
			if (mDelegate.isBusy() || contentLength <= 0)
				return;
			ArrayList<ArrayList<CacheSpan>> areas = Util8.getContiguousCachedAreas(mDelegate.getSimpleCache(), dataSource.varParams.getKey());
			long[] starts = new long[areas.size()];
			long[] ends = new long[areas.size()];
			for (int i = 0; i < areas.size(); i++)
			{
				CacheSpan last = areas.get(i).get(areas.get(i).size() - 1);
				starts[i] = areas.get(i).get(0).position;
				// Ends are inclusive: a span at 100 of length 50 ends at 149.
				ends[i] = last.position + last.length - 1;
			}
			long playPosByte = mDelegate.getPositionOfEarliestNearestSampleFrom(mDelegate.getPositionUsClamped(), false);
			char[] line1 = new char[DEBUG_INFO_CHARS];
			char[] line2 = new char[DEBUG_INFO_CHARS];
			// Negative progress is clamped to 0 before it is drawn.
			Util8.getBufferingDebugInfoChars(contentLength, starts, ends, dataSource.getReadPosition(), playPosByte,
					Math.max(0, getProgress01()), line1, line2);

			mDebugInfo = String.format("%.1f/%.1fs of %s MB; buffer health %.2f\n%s\n%s",
					getProgressSeconds(), getDurationSeconds(), Util8.toMB(contentLength, 3),
					mDelegate.getNormalizedBufferHealth(), new String(line1), new String(line2));
		}
		catch (Exception $ex)
		{
			// On an error the OSD is left unchanged, and the finally block still releases the
			// lock.
			Log.d(TAG, "updateDebugInfo: " + $ex);
			return;
		}
		finally
		{
			mDelegate.lock.unlock();
		}

		// The view is updated after the lock is released, and only when OSD display is on and the
		// view exists.
		if (mDisplayDebugInfoInOSD && mDebugInfoTextView != null)
		{
			mDebugInfoTextView.setText(mDebugInfo);
		}
	}
}
