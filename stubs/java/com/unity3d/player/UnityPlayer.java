/*
 * Stand-in for Unity's UnityPlayer (the host engine, which cannot be had here): only the
 * current activity, which the host sets before it calls the plug-in.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;
}
