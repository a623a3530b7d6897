/*
 * Runs once the bufferer has stopped: seeks the player to the stored millisecond position, resumes
 * playback if it was playing before requestSeek01 paused it, runs the optional callback, then
 * clears the pending-seek flag even if that callback throws.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import android.util.Log;

class SeekRunnable implements Runnable
{
    final AdaptiveCacheDelegate delegate;

    final long seekRequestPositionMS;
    final boolean wasPlaying;
    final Runnable onDone;

    SeekRunnable(AdaptiveCacheDelegate delegate, long a_seekRequestPositionMS, boolean wasPlaying, Runnable onDone)
    {
        this.delegate = delegate;

        this.seekRequestPositionMS = a_seekRequestPositionMS;
        this.wasPlaying = wasPlaying;
        this.onDone = onDone;
    }

    @Override
    public void run()
    {
        Log.e(AdaptiveCacheDelegate.TAG, "calling exoPlayer.seekTo "+ (seekRequestPositionMS/1000f)+"s");
        delegate.exoPlayer.seekTo(seekRequestPositionMS);
        // Playback resumes only after seekTo, so it restarts at the new position.
        if(wasPlaying)
        {
            delegate.exoPlayer.setPlayWhenReady(true);
        }
        try
        {
            if(onDone != null)
            {
                onDone.run();
            }
        }
        finally
        {
            delegate.executingPendingSeek = false;
        }
    }
}
