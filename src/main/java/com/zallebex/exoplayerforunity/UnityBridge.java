/*
 * Starts or restarts the media player from Unity. getUnityHandler lazily creates a Handler bound
 * to the Unity main thread and shares it from then on. The initOrReinit overloads fill in the
 * Unity activity and a reinit flag that defaults to true. They then post a UnityInitRunnable to
 * the activity's UI thread, carrying the parameters, a one-slot listener holder and the flag. If
 * posting throws, the error is printed and passed to whichever listener is in that slot.
 */
package com.zallebex.exoplayerforunity;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.zallebex.extensionsframe8.ControlListener;
import com.zallebex.extensionsframe8.MediaPlayer8Params;

public final class UnityBridge {

    /**
     * Set on the first call made from UnityMain and reused after that. The no-argument Handler
     * constructor binds to the calling thread's Looper, which is why that first call must come
     * from UnityMain.
     */
    private static Handler sHandler;

    public static Handler getUnityHandler() {
        if (sHandler == null) {
            String threadName = Thread.currentThread().getName();
            // A first call from any other thread returns null and caches nothing, so a later call
            // from UnityMain can still create the handler.
            if (!"UnityMain".equals(Thread.currentThread().getName())) {
                Log.e("UnityBridge", "getUnityHandler is first called, but not from UnityMain. Current thread is " + threadName + "; must call it from UnityMain at least the first time (in order to be created, as it's a singleton)");
                return null;
            }
            sHandler = new Handler();
        }
        return sHandler;
    }

    public static final void initOrReinit(MediaPlayer8Params mediaPlayerParams) {
        initOrReinit(mediaPlayerParams, true);
    }

    public static final void initOrReinit(MediaPlayer8Params mediaPlayerParams, boolean evenIfInited) {
        initOrReinit((Activity) Utils.getUnityContext(), mediaPlayerParams, evenIfInited);
    }

    public static final void initOrReinit(
            Activity activity,
            MediaPlayer8Params mediaPlayerParams,
            boolean evenIfInited) {
        // A one-element array shared with the runnable, so the catch block reports to whatever
        // listener is in slot 0 at that moment.
        final ControlListener[] listenerOrWrapper = new ControlListener[]{mediaPlayerParams.controlListener};

        try {
            activity.runOnUiThread(new UnityInitRunnable(mediaPlayerParams, listenerOrWrapper, activity, evenIfInited));
        } catch (Exception e) {
            e.printStackTrace();
            if (listenerOrWrapper[0] != null) {
                // Exceptions thrown by the listener are swallowed so that reporting the failure
                // cannot throw out of initOrReinit.
                try { listenerOrWrapper[0].onInitializationError(e); }
                catch (Exception suppressed) {}
            }
        }
    }
}
