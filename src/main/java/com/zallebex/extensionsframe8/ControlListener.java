/*
 * Defines the callback contract that reports the player's initialization, loading, stop-loading,
 * seek and teardown outcomes. CallWrapper implements the same contract by forwarding each call to
 * a target listener through HandlerCallWrapper.call. With a handler, every callback is posted and
 * runs later on that handler's thread; with a null handler, it runs at once on the caller's
 * thread. Each method copies its arguments into final parameters so that the posted Runnable sees
 * the values from the time of the call.
 */
package com.zallebex.extensionsframe8;

import android.os.Handler;

public interface ControlListener {

    void onInitialized(MediaPlayer8Fragment fragment);
    void onInitializationError(Throwable e);
    void onStartedLoading(String mediaUrl);
    void onLoadError(Throwable e);
    void onStopLoadingError(Throwable e);
    void onStopLoadingSuccess();
    void onSeekRequestAccepted(double dTime);
    void onSeekRequestRejected(String seekResult, Throwable e);
    void onDestroyView();
    void onRelease();


    /**
     * Each Runnable reads mTarget when it runs, not when it is posted. A setTarget call between
     * the post and the run therefore redirects calls still queued to the new target.
     */
    class CallWrapper extends HandlerCallWrapper<ControlListener> implements ControlListener {
        public CallWrapper(Handler handler, ControlListener target) {
            super(handler, target);
        }

        @Override
        public void onInitialized(final MediaPlayer8Fragment fragment) {
            // When posted, this returns before the target runs. Calls posted from one thread reach
            // the target in the order they were posted, because the Handler's queue is first in,
            // first out.
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onInitialized(fragment);
                }
            });
        }

        @Override
        public void onInitializationError(final Throwable e) {
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onInitializationError(e);
                }
            });
        }

        @Override
        public void onStartedLoading(final String mediaUrl) {
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onStartedLoading(mediaUrl);
                }
            });
        }

        @Override
        public void onLoadError(final Throwable e) {
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onLoadError(e);
                }
            });
        }

        @Override
        public void onSeekRequestAccepted(final double dTime) {
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onSeekRequestAccepted(dTime);
                }
            });
        }

        @Override
        public void onSeekRequestRejected(final String seekResult, final Throwable e) {
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onSeekRequestRejected(seekResult, e);
                }
            });
        }

        /**
         * Follows the same pattern as the methods above. Only the order of the methods differs
         * from the interface; the behaviour does not.
         */
        @Override
        public void onStopLoadingError(final Throwable e) {
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onStopLoadingError(e);
                }
            });
        }

        @Override
        public void onStopLoadingSuccess() {
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onStopLoadingSuccess();
                }
            });
        }

        @Override
        public void onDestroyView() {
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onDestroyView();
                }
            });
        }

        @Override
        public void onRelease() {
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onRelease();
                }
            });
        }
    }
}
