/*
 * Supplies a ControlListener whose ten callbacks all have empty bodies, so every initialization,
 * load, stop-loading, seek and teardown event sent to it is dropped. It is built with a
 * UnityInitRunnable, which it keeps in a package-visible final field.
 */
package com.zallebex.exoplayerforunity;

import com.zallebex.extensionsframe8.ControlListener;
import com.zallebex.extensionsframe8.MediaPlayer8Fragment;

class NoOpControlListener implements ControlListener {

    final UnityInitRunnable outer;

    NoOpControlListener(UnityInitRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void onInitialized(MediaPlayer8Fragment fragment) {

    }

    @Override
    public void onInitializationError(Throwable e) {

    }

    @Override
    public void onStartedLoading(String mediaUrl) {

    }

    @Override
    public void onLoadError(Throwable e) {

    }

    @Override
    public void onStopLoadingError(Throwable e) {

    }

    @Override
    public void onStopLoadingSuccess() {

    }

    @Override
    public void onSeekRequestAccepted(double timeInSeconds) {

    }

    @Override
    public void onSeekRequestRejected(String message, Throwable throwable) {

    }

    @Override
    public void onDestroyView() {

    }

    @Override
    public void onRelease() {

    }
}
