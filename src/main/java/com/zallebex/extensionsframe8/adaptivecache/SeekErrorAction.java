/*
 * Error callback for a deferred seek: forwards the throwable to the caller's handler, if any, then
 * clears the delegate's pending-seek flag even when that handler throws.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import rx.functions.Action1;

class SeekErrorAction implements Action1<Throwable>
{
    final AdaptiveCacheDelegate delegate;
    final Action1 onError;

    SeekErrorAction(AdaptiveCacheDelegate delegate, Action1 onError)
    {
        this.delegate = delegate;
        this.onError = onError;
    }

    @Override
    public void call(Throwable o)
    {
        try
        {
            if(onError != null)
            {
                onError.call(o);
            }
        }
        finally
        {
            delegate.executingPendingSeek = false;
        }
    }
}
