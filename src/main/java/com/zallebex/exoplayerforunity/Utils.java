package com.zallebex.exoplayerforunity;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

public final class Utils {

    private Utils() {}

    /**
     * Unity's current activity, which the engine sets before it calls into the plug-in.
     */
    public static Context getUnityContext() {
        // Null until it has been set.
        return UnityPlayer.currentActivity;
    }
}
