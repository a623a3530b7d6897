package com.zallebex.extensionsframe8;

import android.view.Surface;

/**
 * Parameters that will get passed to the MediaPlayerFragment and then used during the MediaPlayerFragment's initialization.
 */
public abstract class MediaPlayer8Params
{
	public ControlListener controlListener;
	public Surface surface;
	public boolean pauseOnAppPause, resumeOnAppResume;

	public MediaPlayer8Params(ControlListener controlListener, Surface surface)
	{
		this.controlListener = controlListener;
		this.surface = surface;
	}

	/**
	 * Copies only the listener and surface; pauseOnAppPause and resumeOnAppResume reset to false.
	 */
	public MediaPlayer8Params(MediaPlayer8Params other)
	{
		this(other.controlListener, other.surface);
	}
}
