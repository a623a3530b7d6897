/*
 * Runs the adaptive-cache MediaPlayer8Fragment end to end against a local MediaServer serving the
 * asset clip. Before each test the fragment is created through UnityBridge with a ControlListener
 * proxy that records each callback by method name in events. The onInitialized entry yields the
 * fragment, and saw waits for a named event. After each test the fragment is released if it still
 * has a player, and the server is stopped.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zallebex.exoplayerforunity.UnityBridge;
import com.zallebex.extensionsframe8.ControlListener;
import com.zallebex.extensionsframe8.MediaPlayer8Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.torravik.example.MediaServer;
import org.torravik.example.UnityHost;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.*;

import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AdaptiveCacheMediaPlayer8FragmentTest {

    private final UnityHost host = new UnityHost();
    /** Each ControlListener event that arrived, with its first argument (or the thread's name). */
    private final Map<String, Object> events = new ConcurrentHashMap<>();
    private MediaServer server;
    private String url;
    private MediaPlayer8Fragment player;

    @Before
    public void initThroughUnityBridge() throws Exception {
        server = new MediaServer(MediaServer.clip());
        url = server.url("clip.mp4");
        // This 2000 ms is what getDurationSeconds later reports as 2.0.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_BITRATE, "47000");
        host.setMemoryClass(256);
        ControlListener listener = (ControlListener) Proxy.newProxyInstance(ControlListener.class.getClassLoader(),
                new Class<?>[]{ControlListener.class}, (proxy, method, args) -> {
                    // Object methods go to the test object, so the proxy answers equals, hashCode
                    // and toString like an ordinary object.
                    if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                    // ConcurrentHashMap refuses null values, so a callback without a usable first
                    // argument records the calling thread's name instead; a repeated event
                    // overwrites its earlier value.
                    events.put(method.getName(), args != null && args[0] != null ? args[0] : Thread.currentThread().getName());
                    return null;
                });
        host.onUnity(() -> UnityBridge.initOrReinit(new AdaptiveCacheMediaPlayer8Params(listener, null)));
        assertTrue(saw("onInitialized"));
        // Removing the entry returns the fragment and keeps a later saw("onInitialized") from
        // matching this one.
        player = (MediaPlayer8Fragment) events.remove("onInitialized");
    }

    @After
    public void releaseAndStopServing() {
        // Tests that released or removed the fragment themselves leave no player, and release is
        // not called a second time for them.
        if (player.getSimpleExoPlayer() != null) player.release();
        server.close();
    }

    private boolean saw(String event) throws Exception {
        return host.passUntil(10000, () -> events.containsKey(event));
    }

    private void play(String media) throws Exception {
        // The && chain stops at the first call that returns false.
        host.onUnity(() -> player.load(media) && player.startLoading() && player.setPlayWhenReady(true));
    }

    @Test
    public void playsTheServedClipThroughTheAdaptiveCache() throws Exception {
        play(url);
        assertTrue(saw("onStartedLoading"));
        // onStartedLoading carries the URL that was loaded.
        assertEquals(url, events.get("onStartedLoading"));
        assertTrue(host.passUntil(10000, () -> player.getProgressSeconds() > 0.3));
        assertEquals(2.0, player.getDurationSeconds(), 0.001);
        // Buffer health is only checked for being known, a value at or above zero.
        assertTrue(host.passUntil(5000, () -> player.getNormalizedBufferHealth() >= 0));

        assertTrue(host.onUnity(() -> player.requestSeek01(0.5)));
        assertTrue(saw("onSeekRequestAccepted"));
        // Seeking to 0.5 of the 2.0 s clip is reported as 1.0 s.
        assertEquals(1.0, (Double) events.get("onSeekRequestAccepted"), 0.001);

        // Each step waits for its own callback: stopping gives onStopLoadingSuccess, and release
        // gives onRelease and then onDestroyView, after which the fragment is no longer added.
        assertTrue(host.onUnity(() -> player.stopPlaybackAndLoading()));
        assertTrue(saw("onStopLoadingSuccess"));
        player.release();
        assertTrue(saw("onRelease"));
        assertTrue(saw("onDestroyView"));
        assertFalse(player.isAdded());
    }

    @Test
    public void playbackGoesOnAfterASeekThoughTheBufferersThreadStartsLate() throws Exception {
        play(url);
        assertTrue(host.passUntil(10000, () -> player.getProgressSeconds() > 0.3));
        // the io threads that run the bufferer's loop start a second late, as on a busy device
        ScheduledExecutorService late = Executors.newSingleThreadScheduledExecutor();
        // Every io task is handed to one scheduled thread that starts it a second later, which
        // delays the bufferer's loop started by the seek.
        RxJavaHooks.setOnIOScheduler(io -> Schedulers.from(command -> late.schedule(command, 1, TimeUnit.SECONDS)));
        try {
            assertTrue(host.onUnity(() -> player.requestSeek01(0.5)));
            assertTrue(saw("onSeekRequestAccepted"));
            // Progress beyond 1.1 s shows that playback moved on past the 1.0 s seek target.
            assertTrue("playback goes on after the seek", host.passUntil(5000, () -> player.getProgressSeconds() > 1.1));
        } finally {
            // Resetting the hooks and stopping the executor in finally keeps the delay from
            // reaching later tests.
            RxJavaHooks.reset();
            late.shutdownNow();
        }
    }

    @Test
    public void showsTheCachedAreaMapAsDebugInfoInTheOsd() throws Exception {
        player.setDisplayDebugInfoInOSD(true);
        host.onUnity(() -> player.setCollectDebugInfo(true));
        play(url);
        // the whole clip gets cached as one area: '[' at its first byte, ']' at its last
        String map = "[" + ".".repeat(58) + "]";
        // The debug info is split into lines, and one line must equal the map exactly, 60
        // characters in all.
        assertTrue(host.passUntil(8000, () -> player.getDebugInfo() != null && Arrays.asList(player.getDebugInfo().split("\n")).contains(map)));
        // The OSD TextView is the first child of the first child of the fragment's view.
        TextView osd = (TextView) ((ViewGroup) ((ViewGroup) player.getView()).getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, player.getView().getVisibility());
        // The OSD shows the same text that getDebugInfo returns.
        assertEquals(player.getDebugInfo(), osd.getText().toString());
    }

    @Test
    public void removingTheFragmentWhileTheActivityRunsReleasesItsPlayer() throws Exception {
        // Removing the fragment through the activity's fragment manager, rather than through
        // release, must still reach onDestroyView and clear the player.
        host.activity.getFragmentManager().beginTransaction().remove(player).commit();
        assertTrue(saw("onDestroyView"));
        assertNull(player.getSimpleExoPlayer());
    }

    @Test
    public void stoppingAfterReleaseBeforeTheViewIsGoneReportsAnError() throws Exception {
        player.release(); // the fragment, and its view, go on the UI thread's next turn
        // Stopping in that gap is refused: the call returns false and the error arrives as a
        // callback.
        assertFalse(player.stopPlaybackAndLoading());
        assertTrue(saw("onStopLoadingError"));
    }

    @Test
    public void loadRejectsNoUrlAndReportsOneThatIsNotFound() throws Exception {
        assertFalse(player.load(null));
        assertFalse(player.load(""));
        // startLoading with no URL loaded fails and reports onLoadError.
        assertFalse(host.onUnity(() -> player.startLoading()));
        assertTrue(saw("onLoadError"));

        // The JDK HttpServer answers 404 for a path with no context, and this server has none.
        HttpServer nothing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nothing.start();
        try {
            // Clearing events keeps the earlier onLoadError from satisfying the wait below.
            events.clear();
            play("http://127.0.0.1:" + nothing.getAddress().getPort() + "/clip.mp4");
            assertTrue(saw("onLoadError"));
            assertTrue(events.get("onLoadError").toString(), events.get("onLoadError").toString().contains("404"));
        } finally {
            nothing.stop(0);
        }
    }
}
