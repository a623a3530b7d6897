package com.zallebex.exoplayerforunity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.util.Log;
import android.view.ViewGroup;

import com.zallebex.extensionsframe8.ControlListener;
import com.zallebex.extensionsframe8.MediaPlayer8Fragment;
import com.zallebex.extensionsframe8.MediaPlayer8Params;
import com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheMediaPlayer8Fragment;
import com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheMediaPlayer8Params;

/**
 * Adds the player fragment to Unity's activity. It is built on UnityMain, so the listener wrapper
 * posts every event back to that thread, and it runs on the UI thread.
 */
class UnityInitRunnable implements Runnable {

    static final String FRAGMENT_TAG = "MediaPlayer8Fragment";

    private final MediaPlayer8Params mediaPlayerParams;
    /**
     * A one-slot array shared with the caller. The constructor puts the wrapper in it, so the
     * caller then holds the wrapper.
     */
    private final ControlListener[] listenerOrWrapper;
    private final Activity activity;
    private final boolean evenIfInited;
    private final ControlListener target;

    UnityInitRunnable(MediaPlayer8Params mediaPlayerParams, ControlListener[] listenerOrWrapper, Activity activity, boolean evenIfInited) {
        this.mediaPlayerParams = mediaPlayerParams;
        this.listenerOrWrapper = listenerOrWrapper;
        this.activity = activity;
        this.evenIfInited = evenIfInited;

        // With no listener, a no-op target is used, so the wrapper always has a target.
        target = listenerOrWrapper[0] != null ? listenerOrWrapper[0] : new NoOpControlListener(this);
        // The params carry the wrapper, so every fragment event is posted to Unity's handler.
        listenerOrWrapper[0] = new ControlListener.CallWrapper(UnityBridge.getUnityHandler(), target);
        mediaPlayerParams.controlListener = listenerOrWrapper[0];
    }

    @Override
    public void run() {
        try {
            FragmentManager fragmentManager = activity.getFragmentManager();
            Fragment existing = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
            if (existing != null) {
                if (!evenIfInited) {
                    Log.d("UnityInitRunnable", "already initialized; keeping the fragment");
                    // The kept fragment's events go to the new listener from now on.
                    ((ControlListener.CallWrapper) ((MediaPlayer8Fragment) existing).getControlListener()).setTarget(target);
                    // A kept fragment still reports onInitialized, so the caller gets the fragment
                    // the same way.
                    listenerOrWrapper[0].onInitialized((MediaPlayer8Fragment) existing);
                    return;
                }
                // release stops the old player and removes its fragment.
                ((MediaPlayer8Fragment) existing).release();
            }

            // The fragment's view goes into a container of its own on top of Unity's view.
            if (activity.findViewById(R.id.justAUniqueID) == null) {
                // The container is added only once. A later init finds it by id and reuses it.
                activity.addContentView(activity.getLayoutInflater().inflate(R.layout.just_for_the_id, null),
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            MediaPlayer8Fragment fragment = AdaptiveCacheMediaPlayer8Fragment.newInstance((AdaptiveCacheMediaPlayer8Params) mediaPlayerParams);
            // commitAllowingStateLoss does not throw when the activity has already saved its
            // state.
            fragmentManager.beginTransaction().add(R.id.justAUniqueID, fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
            // Errors pass through the wrapper, so they reach the listener on UnityMain.
            listenerOrWrapper[0].onInitializationError(e);
        }
    }
}
