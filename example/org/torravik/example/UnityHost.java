package org.torravik.example;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Unity's part and no more, under Robolectric: the activity the engine runs in, its
 * "UnityMain" thread, and the passing of time.
 */
public final class UnityHost {

    /**
     * setup() creates, starts and resumes the activity. The controller later pauses and resumes
     * it.
     */
    public final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    public final Activity activity = controller.get();
    private final Handler unityMain;

    public UnityHost() {
        // Set before any plug-in call, because Utils.getUnityContext returns it.
        UnityPlayer.currentActivity = activity;
        // UnityMain has its own looper, apart from the main looper that pass drives.
        HandlerThread thread = new HandlerThread("UnityMain");
        thread.start();
        unityMain = new Handler(thread.getLooper());
    }

    /** What the device answers for the app's memory class, in MB. */
    public void setMemoryClass(int megabytes) {
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(megabytes);
    }

    /** Runs the call on UnityMain, as Unity's C# does, and lets time pass until it returns. */
    public <T> T onUnity(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        unityMain.post(task);
        // Polls instead of blocking on get. The call may wait on the UI thread, which runs only
        // while pass idles the main looper.
        while (!task.isDone()) {
            pass(5);
        }
        return task.get();
    }

    public void onUnity(Runnable call) throws Exception {
        onUnity(() -> { call.run(); return null; });
    }

    /**
     * Lets ms of real time pass; the UI thread's looper and Android's clock follow it.
     */
    public void pass(long ms) throws InterruptedException {
        // Goes in steps of 10 ms, e.g. 25 ms as 10, 10, 5. The main looper's clock moves by each
        // step that was slept.
        for (long left = ms; left > 0; left -= 10) {
            long step = Math.min(10, left);
            Thread.sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
    }

    /** Lets time pass until the condition holds or timeoutMs runs out; returns the condition. */
    public boolean passUntil(long timeoutMs, Callable<Boolean> condition) throws Exception {
        // Checks every 20 ms. A last check after the timeout reports the final state.
        for (long waited = 0; waited < timeoutMs; waited += 20) {
            if (condition.call()) {
                return true;
            }
            pass(20);
        }
        return condition.call();
    }
}
