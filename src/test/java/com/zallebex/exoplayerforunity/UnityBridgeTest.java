/*
 * Tests UnityBridge.initOrReinit called on the Unity thread. The call adds a MediaPlayer8Fragment
 * to the host activity under UnityInitRunnable.FRAGMENT_TAG and reports through the params'
 * ControlListener on the thread named UnityMain. With evenIfInited true, an existing fragment is
 * replaced and its player released; with false, it is kept and its later events go to the new
 * listener. A null listener is tolerated, and a 16 MB memory class gives onInitializationError
 * with no fragment left.
 */
package com.zallebex.exoplayerforunity;

import android.app.Fragment;

import com.zallebex.extensionsframe8.ControlListener;
import com.zallebex.extensionsframe8.MediaPlayer8Fragment;
import com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheMediaPlayer8Params;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.torravik.example.UnityHost;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    private final UnityHost host = new UnityHost();

    /** A listener that records each event as "name@thread" and keeps the fragment it is given. */
    private static final class Events {
        /**
         * Events arrive on UnityMain while the test thread polls, so a concurrent list is used.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        /**
         * Volatile for the same reason: written on the event thread, read by the test.
         */
        volatile MediaPlayer8Fragment fragment;
        final ControlListener listener = (ControlListener) Proxy.newProxyInstance(ControlListener.class.getClassLoader(),
                new Class<?>[]{ControlListener.class}, (proxy, method, args) -> {
                    // equals, hashCode and toString go to the Events instance, so the proxy still
                    // behaves as an object and these calls are not recorded as events.
                    if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                    seen.add(method.getName() + "@" + Thread.currentThread().getName());
                    // Only the first argument is checked; an event without a fragment there leaves
                    // the kept fragment unchanged.
                    if (args != null && args[0] instanceof MediaPlayer8Fragment) fragment = (MediaPlayer8Fragment) args[0];
                    return null;
                });
    }

    /** initOrReinit on UnityMain, as Unity's C# does, with the app's memory class. */
    private void start(int memoryClassMb, AdaptiveCacheMediaPlayer8Params params, boolean evenIfInited) throws Exception {
        // Set before the call so that initOrReinit sees this memory class.
        host.setMemoryClass(memoryClassMb);
        host.onUnity(() -> UnityBridge.initOrReinit(params, evenIfInited));
    }

    private Events init(int memoryClassMb, boolean evenIfInited) throws Exception {
        Events events = new Events();
        start(memoryClassMb, new AdaptiveCacheMediaPlayer8Params(events.listener, null), evenIfInited);
        // Waits up to 5000 ms for the first event; the result is not checked here, since callers
        // assert on seen.
        host.passUntil(5000, () -> !events.seen.isEmpty());
        return events;
    }

    private Fragment added() {
        // Null when no fragment is attached under the tag.
        return host.activity.getFragmentManager().findFragmentByTag(UnityInitRunnable.FRAGMENT_TAG);
    }

    @Test
    public void initFromUnityMainReportsTheAddedFragmentOnUnityMain() throws Exception {
        Events events = init(256, true);
        assertEquals(List.of("onInitialized@UnityMain"), events.seen);
        assertSame(added(), events.fragment);
        assertTrue(events.fragment.isAdded());
    }

    @Test
    public void evenIfInitedDecidesBetweenKeepingAndReplacingTheFragment() throws Exception {
        Events firstEvents = init(256, true);
        MediaPlayer8Fragment first = firstEvents.fragment;
        // With false, the existing fragment is reported again to the new listener instead of being
        // replaced.
        Events kept = init(256, false);
        assertSame(first, kept.fragment);
        assertTrue(first.isAdded());
        // the kept fragment's later events reach the new listener only
        host.onUnity(first::stopPlaybackAndLoading);
        // Only the kept listener receives the stop event, while the first listener's list stays at
        // one entry.
        assertTrue(host.passUntil(2000, () -> kept.seen.size() == 2));
        assertEquals(List.of("onInitialized@UnityMain", "onStopLoadingSuccess@UnityMain"), kept.seen);
        assertEquals(List.of("onInitialized@UnityMain"), firstEvents.seen);

        // With true, a fresh fragment replaces the first one.
        MediaPlayer8Fragment second = init(256, true).fragment;
        assertNotSame(first, second);
        assertSame(second, added());
        assertFalse(first.isAdded());
        assertNull("the replaced fragment's player is released", first.getSimpleExoPlayer());
    }

    @Test
    public void paramsWithoutListenerGetOneThatIgnoresEvents() throws Exception {
        start(256, new AdaptiveCacheMediaPlayer8Params(null, null), true);
        assertTrue(host.passUntil(5000, () -> added() != null));
        // onInitialized went to UnityMain; it must still run afterwards
        boolean[] ran = new boolean[1];
        // Lets the onInitialized delivery run first; a later post still running shows UnityMain's
        // handler kept working.
        host.pass(100);
        UnityBridge.getUnityHandler().post(() -> ran[0] = true);
        assertTrue(host.passUntil(2000, () -> ran[0]));
    }

    @Test
    public void tooSmallMemoryClassReportsInitializationErrorAndRemovesTheFragment() throws Exception {
        // 16 MB is too small, so the error is reported on UnityMain instead of onInitialized.
        Events events = init(16, true);
        // Waits a further 300 ms so that any later event, or a fragment left behind, would show.
        host.pass(300);
        assertEquals(List.of("onInitializationError@UnityMain"), events.seen);
        assertNull(added());
    }
}
