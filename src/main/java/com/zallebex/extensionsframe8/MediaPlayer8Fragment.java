package com.zallebex.extensionsframe8;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Point;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Base fragment hosting an ExoPlayer instance.<br>
 * <br>
 * This fragment supports video HLS, SmoothStreaming and Dash.
 */
public abstract class MediaPlayer8Fragment extends Fragment
{
	private static final String TAG = MediaPlayer8Fragment.class.getName();

	// region enum MediaSourceType

	protected enum MediaSourceType
	{
		UNSET,
		DEFAULT_MEDIA_EXTRACTOR,
		SMOOTH_STREAMING,
		DASH,
		HLS
	}

	// endregion

	protected String mDebugInfo;
	protected MediaSourceType mMediaSourceType = MediaSourceType.UNSET;
	protected Handler mMainHandler;
	protected SimpleExoPlayerHolder mExoPlayerHolder;
	protected RelativeLayout mRoot;

	/**
	 * Keys are URI extensions without the dot and are matched case-sensitively; any extension not
	 * listed here falls back to DEFAULT_MEDIA_EXTRACTOR in load.
	 */
	protected HashMap<String, MediaSourceType> mMapURIExtensionToNonDefaultMediaSourceType = new HashMap<>();
	protected TextView mDebugInfoTextView;
	protected boolean mCollectDebugInfo, mDisplayDebugInfoInOSD;
	protected PlaybackListener mPlaybackListener;
	protected boolean mInitialized;
	protected boolean mActivityPaused;
	/**
	 * Null means no play state was captured in the last onPause, so onResume must not restart
	 * playback.
	 */
	private Boolean mValueOfPlayWhenReadyInOnPause;

	private Subscription mUIUpdateSubscription;
	private MediaPlayer8Params mParams;


	public MediaPlayer8Fragment()
	{
		mMapURIExtensionToNonDefaultMediaSourceType.put("mpd", MediaSourceType.DASH);
		mMapURIExtensionToNonDefaultMediaSourceType.put("isml", MediaSourceType.SMOOTH_STREAMING);
		mMapURIExtensionToNonDefaultMediaSourceType.put("ism", MediaSourceType.SMOOTH_STREAMING);
		mMapURIExtensionToNonDefaultMediaSourceType.put("m3u8", MediaSourceType.HLS);
	}

	protected void setParams(MediaPlayer8Params params)
	{
		mParams = params;
	}

	public ControlListener getControlListener()
	{
		return mParams.controlListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate");

		// A failure here reports through the control listener and then removes the fragment
		// instead of letting the activity crash; listener exceptions are swallowed so the removal
		// still runs.
		try
		{
			super.onCreate(savedInstanceState);

			// Created on the thread that runs onCreate, so it is bound to that thread's looper.
			mMainHandler = new Handler();
			initPlayer();

			// Fragment will survive rotations and recreations of the activity
			setRetainInstance(true);
		}
		catch (Exception $ex)
		{
			$ex.printStackTrace();
			try
			{
				mParams.controlListener.onInitializationError($ex);
			}
			catch (Exception $ex2)
			{
			}

			tryRemoveFragmentFromFragmentManager($ex);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		mActivityPaused = false;
		// Playback resumes only when both flags are set and the player was actually playing at
		// pause time; a player paused by the user stays paused.
		if (mParams.pauseOnAppPause)
		{
			if (mParams.resumeOnAppResume)
			{
				if (mValueOfPlayWhenReadyInOnPause != null)
				{
					if (mValueOfPlayWhenReadyInOnPause)
						setPlayWhenReady(true);
				}
			}
		}
	}

	@Override
	public void onPause()
	{
		mActivityPaused = true;
		// Cleared first so a stale value from an earlier pause cannot restart playback if this
		// pause captures nothing.
		mValueOfPlayWhenReadyInOnPause = null;
		// A finishing activity releases the player here, since a retained fragment would otherwise
		// keep it alive.
		if (getActivity().isFinishing())
		{
			release();
		}
		else
		{
			if (mParams.pauseOnAppPause)
			{
				if (mExoPlayerHolder != null)
				{
					SimpleExoPlayer exo = mExoPlayerHolder.getExoPlayer();
					if (exo != null)
					{
						mValueOfPlayWhenReadyInOnPause = exo.getPlayWhenReady();
						if (mValueOfPlayWhenReadyInOnPause)
							setPlayWhenReady(false);
					}
				}
			}
		}
		// super.onPause runs last so the player state is captured while the fragment is still
		// resumed.
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater $inflater, ViewGroup $container, Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreateView");
		// Guards against a second view creation without onDestroyView in between, which would leak
		// the update subscription and the old views.
		if (mInitialized)
			throw new IllegalStateException("onCreateView: mInitialized was already true");
		// onCreate failed, reported it and removes the fragment: it gets no view.
		if (mExoPlayerHolder == null)
			return null;

		try
		{
			mRoot = (RelativeLayout) $inflater.inflate(R.layout.fragment_exoplayer, $container, false);
			initViews();
			initResourcesOnViewCreate();
			mInitialized = true;
		}
		catch (Exception $ex)
		{
			try
			{
				mParams.controlListener.onInitializationError($ex);
			}
			catch (Exception $ex2)
			{
			}
			// The error is rethrown after notification, so the caller still sees the failure;
			// onInitialized is only reached on success.
			throw $ex;
		}

		try
		{
			mParams.controlListener.onInitialized(this);
		}
		catch (Exception $ex2)
		{
		}

		return mRoot;
	}

	@Override
	public void onDestroyView()
	{
		Log.d(TAG, "onDestroyView");

		// Only tears down what onCreateView finished building, so a failed creation does not call
		// onDestroyView on the listener.
		if (mInitialized)
		{
			releaseResourcesOnViewDestroy();
			mDebugInfoTextView = null;
			mRoot = null;
			mInitialized = false;
			try
			{
				mParams.controlListener.onDestroyView();
			}
			catch (Exception $ex2)
			{
			}
		}

		super.onDestroyView();
	}

	protected void initPlayerResources() throws Exception
	{
		Log.d(TAG, "initPlayerResources");
		//do nothing. This method exists so inheriting fragment can initialize what it needs to before the ExoPlayer is initialized.
	}

	protected void initPlayer() throws Exception
	{
		Log.d(TAG, "initPlayer");

		// Subclass resources must exist before initPlayerHolder, which may depend on them.
		initPlayerResources();

		mExoPlayerHolder = initPlayerHolder();

		// Applies a surface supplied before creation; later changes go through setVideoSurface.
		if (mParams.surface != null)
			mExoPlayerHolder.getExoPlayer().setVideoSurface(mParams.surface);
	}

	protected void initViews()
	{
		Log.d(TAG, "initViews");

		RelativeLayout viewsParentRL = new RelativeLayout(getActivity());
		// View.generateViewId exists only from API 17; older devices leave the view without an id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			viewsParentRL.setId(View.generateViewId());
		Point displaySize = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(displaySize);
		// Width and height are 40% and 70% of the display, e.g. 1920x1080 gives 768x756 pixels,
		// anchored to the bottom right corner.
		RelativeLayout.LayoutParams vidParams = new RelativeLayout.LayoutParams((int) (displaySize.x * .4f), (int) (displaySize.y * .7f));
		vidParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		vidParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		mDebugInfoTextView = new TextView(getActivity());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			mDebugInfoTextView.setId(View.generateViewId());
		mDebugInfoTextView.setTextColor(Color.WHITE);
		mDebugInfoTextView.setShadowLayer(10, 5, 5, Color.BLACK);
		mDebugInfoTextView.setTextSize(14);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		viewsParentRL.addView(mDebugInfoTextView, rlParams);

		mRoot.addView(viewsParentRL);

		// Reapplies a visibility set before the view existed, since setDisplayDebugInfoInOSD could
		// not touch mRoot then.
		setDisplayDebugInfoInOSD(mDisplayDebugInfoInOSD);
	}

	protected void initResourcesOnViewCreate()
	{
		Log.d(TAG, "initResourcesOnViewCreate");
		// refresh the debug info on the main thread every 300ms, starting after 2s
		mUIUpdateSubscription = Observable.interval(2000, 300, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Long>()
				{
					@Override
					public void call(Long tick)
					{
						updateDebugInfo();
					}
				});
	}

	protected void updateDebugInfo()
	{
	}

	protected void releaseResourcesOnViewDestroy()
	{
		Log.d(TAG, "releaseResourcesOnViewDestroy");

		// Unsubscribing stops the interval from calling updateDebugInfo after the views are
		// nulled.
		if (mUIUpdateSubscription != null)
		{
			mUIUpdateSubscription.unsubscribe();
			mUIUpdateSubscription = null;
		}

		// getActivity can already be null while the view is being destroyed after detach.
		if (getActivity() != null)
		{
			// A fragment removed while the activity keeps running releases its player too, unless
			// release() already did.
			if (getActivity().isFinishing() || (isRemoving() && mExoPlayerHolder != null))
			{
				try
				{
					release();
				}
				catch (Exception $ex)
				{
					$ex.printStackTrace();
				}
			}
		}
	}

	//region initPlayerHolder and createMediaSource

	/**
	 * Provides an object to this activity to allow it to play an video media.<br>
	 * IMPORTANT: if an exception happens in this method, please make sure to call onInitializationError
	 */
	protected abstract SimpleExoPlayerHolder initPlayerHolder();

	protected void createMediaSource(Uri $uri) throws Exception
	{
		createMediaSource($uri, true);
	}

	/**
	 * Creates the MediaSource for the given URI.<br>
	 * IMPORTANT: if an exception happens in this method, please make sure to call onInitializationError
	 */
	protected abstract MediaSource createMediaSource(Uri $uri, boolean $trackWillBeAddedToMediaSourceInFuture) throws Exception;

	//endregion

	protected void tryRemoveFragmentFromFragmentManager(Exception $exIfAlreadyHappenedExternally)
	{
		try
		{
			// From API 24 the removal is committed to run after the transaction in progress (onCreate
			// calls this while the fragment is being added, where committing now throws); older
			// versions commit and then flush pending transactions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				getActivity().getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			else
			{
				getActivity().getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
				getActivity().getFragmentManager().executePendingTransactions();
			}
		}
		catch (Exception $ex)
		{
		}
	}

	/**
	 * Sets the Surface onto which any video will be rendered.
	 */
	public boolean setVideoSurface(Surface surface)
	{
		boolean ok = false;
		if (mExoPlayerHolder != null)
		{
			SimpleExoPlayer exoPlayer = mExoPlayerHolder.getExoPlayer();
			if (exoPlayer != null)
			{
				try
				{
					// Stored in the params so it matches what initPlayer would apply on a later
					// initialization.
					mParams.surface = surface;
					exoPlayer.setVideoSurface(surface);
					ok = true;
				}
				catch (Exception $ex)
				{
					$ex.printStackTrace();
				}
			}
		}
		return ok;
	}

	public boolean setPlaybackListener(PlaybackListener listener)
	{
		boolean ok = false;
		if (mExoPlayerHolder != null)
		{
			SimpleExoPlayer exoPlayer = mExoPlayerHolder.getExoPlayer();
			if (exoPlayer != null)
			{
				// The old listener is detached from both listener slots before the new one is
				// attached.
				if (mPlaybackListener != null)
				{
					exoPlayer.removeListener(mPlaybackListener);
					exoPlayer.setVideoListener(null);
					mPlaybackListener = null;
				}
				mPlaybackListener = listener;
				// Removing before adding prevents the same listener being registered twice.
				exoPlayer.removeListener(mPlaybackListener);
				exoPlayer.addListener(mPlaybackListener);
				exoPlayer.setVideoListener(mPlaybackListener);
				ok = true;
			}
		}
		// If no player exists, the listener is dropped rather than kept for later.
		if (!ok)
			mPlaybackListener = null;
		return ok;
	}

	/**
	 * This method does not need the player to be initialized, it only sets a field.
	 */
	public void setCollectDebugInfo(boolean collectDebugInfo)
	{
		mCollectDebugInfo = collectDebugInfo;
	}

	/**
	 * Returns the debug info. Validate that getDebugInfo()!=null when using this method.
	 */
	public String getDebugInfo()
	{
		return mDebugInfo;
	}

	/**
	 * Applies the visibility to the root view only if the view has already been created; otherwise the value is stored and applied in initViews.
	 */
	public void setDisplayDebugInfoInOSD(boolean debugInfoVisibleInOSD)
	{
		mDisplayDebugInfoInOSD = debugInfoVisibleInOSD;
		if (mRoot != null)
			mRoot.setVisibility(mDisplayDebugInfoInOSD ? View.VISIBLE : View.GONE);
	}

	public void setPauseOnAppPause(boolean pauseOnAppPause)
	{
		mParams.pauseOnAppPause = pauseOnAppPause;
	}

	public void setResumeOnAppResume(boolean resumeOnAppResume)
	{
		mParams.resumeOnAppResume = resumeOnAppResume;
	}

	/**
	 * Picks the media source type from the URI's extension. Returns false if the URI is null or empty.
	 */
	public boolean load(String uriString)
	{
		if (uriString == null || uriString.length() == 0)
			return false;

		String ext = null;
		// Takes text after the last dot before any query string or fragment, up to a following path
		// segment (as in a smooth-streaming ".ism/Manifest").
		String path = uriString.replaceAll("[?#].*", "");
		int lastIndexOfDot = path.lastIndexOf('.');
		if (lastIndexOfDot >= 0)
			ext = path.substring(lastIndexOfDot).replace(".", "").replaceAll("/.*", "");

		MediaSourceType mediaSourceType = null;
		if (ext != null && ext.length() > 0)
			mediaSourceType = mMapURIExtensionToNonDefaultMediaSourceType.get(ext);
		if (mediaSourceType == null)
			mediaSourceType = MediaSourceType.DEFAULT_MEDIA_EXTRACTOR;

		mMediaSourceType = mediaSourceType;
		return true;
	}

	public boolean startLoading()
	{
		return true;
	}

	/**
	 * Returns true if successfully stopped all playback and loading.
	 */
	public boolean stopPlaybackAndLoading()
	{
		boolean ok = false;
		if (mInitialized)
		{
			// After release the holder is null until the view is destroyed; there is no player then.
			SimpleExoPlayer exoPlayer = getSimpleExoPlayer();
			if (exoPlayer != null)
			{
				exoPlayer.setPlayWhenReady(false);

				try
				{
					exoPlayer.stop();
					ok = true;
				}
				catch (Exception $ex)
				{
					$ex.printStackTrace();
				}
			}
		}
		return ok;
	}

	public boolean setPlayWhenReady(boolean playWhenReady)
	{
		boolean ok = false;
		if (mExoPlayerHolder != null)
		{
			SimpleExoPlayer exoPlayer = mExoPlayerHolder.getExoPlayer();
			if (exoPlayer != null)
			{
				exoPlayer.setPlayWhenReady(playWhenReady);
				ok = true;
			}
		}
		return ok;
	}

	public boolean getPlayWhenReady()
	{
		boolean playWhenReady = false;
		if (mExoPlayerHolder != null)
		{
			SimpleExoPlayer exoPlayer = mExoPlayerHolder.getExoPlayer();
			if (exoPlayer != null)
			{
				playWhenReady = exoPlayer.getPlayWhenReady();
			}
		}
		return playWhenReady;
	}

	/**
	 * Returns the progress in a [0,1] range.<br>
	 * Returns a negative value if internal error.
	 */
	public double getProgress01()
	{
		double progress = -1;
		if (mExoPlayerHolder != null)
		{
			SimpleExoPlayer exoPlayer = mExoPlayerHolder.getExoPlayer();
			if (exoPlayer != null)
			{
				long duration = exoPlayer.getDuration();
				if (duration > 0)
				{
					double progressMilliseconds = exoPlayer.getCurrentPosition();
					// A position of zero or less returns -1, not 0, so the very start of playback
					// reads as unknown.
					if (!(progressMilliseconds <= 0))
						progress = progressMilliseconds / duration;
				}
			}
		}
		return progress;
	}

	/**
	 * Returns true if a seek was requested, false if the duration or the current position is not known yet or an exception occurred.
	 */
	public boolean requestSeek01(double progress01) //a progress in a [0,1] range
	{
		boolean ok = false;
		try
		{
			SimpleExoPlayer exoPlayer = mExoPlayerHolder.getExoPlayer();
			long duration = exoPlayer.getDuration();
			if (duration > 0)
			{
				double currentPosition = exoPlayer.getCurrentPosition();
				// A seek is refused until playback has advanced past position zero.
				if (!(currentPosition <= 0))
				{
					// progress01 is not clamped; e.g. duration 60000 ms and 0.5 seeks to 30000 ms.
					long newPosition = (long) Math.floor(duration * progress01);
					exoPlayer.seekTo(newPosition);
					ok = true;
				}
			}
		}
		catch (Exception $ex)
		{
		}
		return ok;
	}

	/**
	 * Returns true if a volume control is available and false otherwise.
	 */
	public boolean setVolume(float v)
	{
		boolean ok = false;
		try
		{
			getSimpleExoPlayer().setVolume(v);
			ok = true;
		}
		catch (Exception $ex)
		{
		}
		return ok;
	}

	/**
	 * Gets the volume of this player, from 0.0 to 1.0, or -1 if no volume information is
	 * available.
	 */
	public float getVolume()
	{
		float volume = -1f;
		try
		{
			volume = getSimpleExoPlayer().getVolume();
		}
		catch (Exception $ex)
		{
		}
		return volume;
	}

	/**
	 * Returns true if a playback rates control is available and false otherwise.<br>
	 * This requires API 23 (or newer).
	 */
	public boolean setPlaybackRate(float playbackRate)
	{
		boolean ok = false;
		// PlaybackParams is an API 23 class, so the check keeps older devices from loading it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			try
			{
				getSimpleExoPlayer().setPlaybackParams(new PlaybackParams().setSpeed(playbackRate));
				ok = true;
			}
			catch (Exception $ex)
			{
			}
		}
		return ok;
	}

	/**
	 * Returns the buffered position relative to the duration in a [0,1] range, or -1 if unknown.
	 */
	public double getBufferLevel01RelativeToDuration()
	{
		double bufferLevel = -1;
		try
		{
			SimpleExoPlayer exoPlayer = mExoPlayerHolder.getExoPlayer();
			long duration = exoPlayer.getDuration();
			if (duration > 0)
			{
				double bufferEdge = exoPlayer.getBufferedPosition();
				// A buffered position beyond the duration is treated as unknown, returning -1.
				if (bufferEdge >= 0)
					if (bufferEdge <= duration)
						bufferLevel = bufferEdge / duration;
			}
		}
		catch (Exception $ex)
		{
			$ex.printStackTrace();
		}
		return bufferLevel;
	}

	/**
	 * Returns a normalized value [0,1] which means how much the buffer is ahead from the current position in relation to the portion of the movie which not yet buffered.
	 */
	public abstract double getNormalizedBufferHealth();

	/**
	 * Returns how much time has been played so far relative to the start in seconds.
	 */
	public double getProgressSeconds()
	{
		try
		{
			SimpleExoPlayer exoPlayer = mExoPlayerHolder.getExoPlayer();
			long position = exoPlayer.getCurrentPosition();
			if (position >= 0)
				return position / 1000d;
		}
		catch (Exception $ex)
		{
			$ex.printStackTrace();
		}
		return -1;
	}

	/**
	 * Returns the duration of the media file in seconds.
	 */
	public double getDurationSeconds()
	{
		try
		{
			SimpleExoPlayer exoPlayer = mExoPlayerHolder.getExoPlayer();
			long duration = exoPlayer.getDuration();
			if (duration > 0)
				return duration / 1000d;
		}
		catch (Exception $ex)
		{
			$ex.printStackTrace();
		}
		return -1;
	}

	public SimpleExoPlayer getSimpleExoPlayer()
	{
		return mExoPlayerHolder == null ? null : mExoPlayerHolder.getExoPlayer();
	}

	public void release()
	{
		Log.d(TAG, "release");

		try
		{
			// Each teardown step has its own try so a failure in one still lets the player be
			// released.
			mExoPlayerHolder.getExoPlayer().setVideoSurface(null);
		}
		catch (Exception $ex)
		{
		}
		try
		{
			mExoPlayerHolder.getExoPlayer().removeListener(mPlaybackListener);
		}
		catch (Exception $ex)
		{
		}
		try
		{
			mExoPlayerHolder.getExoPlayer().setVideoListener(null);
		}
		catch (Exception $ex)
		{
		}
		try
		{
			mExoPlayerHolder.getExoPlayer().release();
		}
		catch (Exception $ex)
		{
		}
		// Nulling the holder makes every accessor report no player afterwards.
		mExoPlayerHolder = null;
		try
		{
			mParams.controlListener.onRelease();
		}
		catch (Exception $ex2)
		{
		}

		// Passing null means no earlier error caused this removal.
		tryRemoveFragmentFromFragmentManager(null);
	}

}
