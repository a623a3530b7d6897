/*
 * Runs one scenario of the plug-in under Robolectric, chosen by the first word of the start.args
 * system property, and prints what comes back through say. main hands the class to JUnitCore, so
 * start() runs as a Robolectric test with DeviceMediaPlayer in place of MediaPlayer's shadow.
 * start() sets args and host, which every scenario method reads, so those methods only work when
 * called from it. Each scenario first sets what the emulated device should answer through
 * Robolectric's shadows. It then makes its plug-in calls on UnityMain through host.onUnity, and
 * lets time pass with host.pass or host.passUntil between them.
 */
package org.torravik.example;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Timeline;

import com.lorletix.downloadhelper.DownloadHelper;
import com.zallebex.exoplayerforunity.ExoPlayerForUnity;
import com.zallebex.exoplayerforunity.UnityBridge;
import com.zallebex.extensionsframe8.ControlListener;
import com.zallebex.extensionsframe8.DeviceUtil8;
import com.zallebex.extensionsframe8.MediaPlayer8Fragment;
import com.zallebex.extensionsframe8.PlaybackListener;
import com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheMediaPlayer8Params;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.torravik.media.MPMP;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs one entry point of the plug-in the way Unity does, under Robolectric, and
 * prints every callback, state and value that comes back.
 *
 * mvn -q test-compile exec:exec -Dstart="SUBCOMMAND ARGS..." (see README.md)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMediaPlayer.class)
public class Start {

    /**
     * Goes through JUnitCore so that RobolectricTestRunner, and with it the shadows and the
     * Android environment, wraps start(); calling start() directly would run it without them.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("[start] failed: " + failure.getTrace());
        }
        // The exit code is 0 only when the test passed, so a calling script can tell a failed run
        // from a good one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The subcommand at index 0 and its arguments after it, as split from start.args.
     */
    private String[] args;
    private UnityHost host;

    @Test
    public void start() throws Exception {
        // trim drops outer spaces so the split yields no empty first word, e.g. " mpmp a.mp4 "
        // gives [mpmp, a.mp4]. An empty property yields [""], which reaches the default branch.
        args = System.getProperty("start.args", "").trim().split("\\s+");
        // A new host per run: it sets up a fresh Activity, makes it Unity's current activity and
        // starts the UnityMain thread.
        host = new UnityHost();
        say("subcommand " + Arrays.toString(args));
        switch (args[0]) {
            case "mpmp": mpmp(false); break;
            case "mpmp-exo": mpmp(true); break;
            case "exoplayerforunity": exoPlayerForUnity(); break;
            case "adaptive": adaptive(); break;
            case "download": download(); break;
            case "device": device(); break;
            default: say("unknown subcommand; see README.md");
        }
    }

    static void say(String line) {
        System.out.println("[start] " + line);
    }

    /**
     * Missing arguments fall back to the default, e.g. with args [mpmp, clip.mp4], arg(2, "3000")
     * gives "3000".
     */
    private String arg(int i, String otherwise) {
        return args.length > i ? args[i] : otherwise;
    }

    /**
     * mpmp|mpmp-exo MEDIA [DURATION_MS WIDTHxHEIGHT TRACKS]: MEDIA is file:///..., an asset name or a
     * URL; TRACKS the media's track types for MediaPlayer, e.g. video,audio,audio.
     */
    private void mpmp(boolean exo) throws Exception {
        final String media = arg(1, "");
        // The shadow setup is made only for the MediaPlayer-backed path; with exo set, none of it
        // is configured.
        if (!exo) {
            // What the device's MediaPlayer would answer for the media: its duration and size.
            final int durationMs = Integer.parseInt(arg(2, "3000"));
            final String[] size = arg(3, "160x120").split("x");
            // For any data source, the shadow reports the given duration and a preparation delay
            // of 100 ms, e.g. "clip.mp4 3000 640x360" gives 3000 ms and 640 by 360.
            ShadowMediaPlayer.setMediaInfoProvider(source -> {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 100);
                // The event fires 1 ms into playback and hands the parsed width and height to
                // sizeListener.
                info.scheduleEventAtOffset(1, (mediaPlayer, shadow) -> sizeListener(mediaPlayer, Integer.parseInt(size[0]), Integer.parseInt(size[1])));
                return info;
            });
            // getTrackInfo in DeviceMediaPlayer returns these types in order; the default gives
            // one video and one audio track.
            DeviceMediaPlayer.setTracks(arg(4, "video,audio"));
        }
        // MPMP is built on UnityMain, the thread that makes every later call on it.
        final MPMP player = host.onUnity(() -> new MPMP(host.activity, exo));
        // One post keeps Initialize, SetAudioTrack and Load in this order, with no other UnityMain
        // work between them.
        host.onUnity(() -> { player.Initialize(); player.SetAudioTrack(1); player.Load(media); });
        // The result is not checked: after 5 s the scenario goes on whether or not loading ended.
        host.passUntil(5000, () -> !player.IsLoading());
        Intent asked = shadowOf(host.activity).peekNextStartedActivity();
        // Prints the permission names carried by the next started activity, or "none" when no
        // activity was started.
        say("permission requested: " + (asked == null ? "none" : Arrays.toString(asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))));
        status(player);
        // After a failed load only Destroy is called, and none of the playback steps run.
        if (player.getState() == MPMP.State.ERROR) {
            host.onUnity(player::Destroy);
            return;
        }
        host.pass(500);
        host.onUnity(() -> {
            player.SetVolume(0.5f);
            player.SetBalance(-0.5f);
            player.SetPlaybackRate(1.5f);
            // Indexes 0 to 2 probe past the track count set above, so the out-of-range answer is
            // printed too.
            say("HasAudioTrack(0..2)=" + player.HasAudioTrack(0) + "," + player.HasAudioTrack(1) + "," + player.HasAudioTrack(2)
                    + "; Draw()=" + player.Draw() + "; volume=" + player.GetCurrentVolume());
            player.Pause();
        });
        status(player);
        host.onUnity(() -> { player.SeekTo(0.5f, true); player.Play(); });
        host.pass(300);
        status(player);
        host.onUnity(() -> player.SeekTo(1.0f, false));
        // Waits up to 15 s for the seek to the end to bring the player to PLAYBACKCOMPLETED.
        host.passUntil(15000, () -> player.getState() == MPMP.State.PLAYBACKCOMPLETED);
        status(player);
        // Looping is set before Play, so playback after completion starts over from there.
        host.onUnity(() -> { player.SetLooping(true); player.Play(); });
        host.pass(500);
        status(player);
        // A status line after Stop and after Destroy shows the state each call leaves behind.
        host.onUnity(player::Stop);
        status(player);
        host.onUnity(player::Destroy);
        status(player);
    }

    /** The device reports the video's size to the listener MPMP set on its MediaPlayer. */
    private static void sizeListener(MediaPlayer mediaPlayer, int width, int height) {
        // The listener MPMP registered sits in MediaPlayer's private field and is called directly.
        // If none was registered, the field holds null and the call throws a NullPointerException,
        // which is not wrapped.
        try {
            Field listener = MediaPlayer.class.getDeclaredField("mOnVideoSizeChangedListener");
            listener.setAccessible(true);
            ((MediaPlayer.OnVideoSizeChangedListener) listener.get(mediaPlayer)).onVideoSizeChanged(mediaPlayer, width, height);
        } catch (ReflectiveOperationException e) {
            // Only reflective failures, such as a renamed field, are wrapped in
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Position, duration and buffer level are printed with two decimals, times in seconds.
     */
    private void status(MPMP player) {
        say(String.format("MPMP %d: state=%s playing=%b paused=%b stopped=%b position=%.2fs duration=%.2fs size=%dx%d buffer=%.2f",
                player.GetId(), player.getState(), player.IsPlaying(), player.IsPaused(), player.IsStopped(),
                player.GetCurrentPosition(), player.GetDuration(), player.GetVideoWidth(), player.GetVideoHeight(), player.GetBufferLevel()));
    }

    /** exoplayerforunity URL */
    private void exoPlayerForUnity() throws Exception {
        final String url = arg(1, "");
        // Unity reaches the package-private createTex through JNI, which ignores Java access.
        Method createTex = ExoPlayerForUnity.class.getDeclaredMethod("createTex");
        // createTex is package-private in another package, so the reflective call needs access
        // opened.
        createTex.setAccessible(true);
        // A null target calls the static method. The returned array holds the texture id at 0 and
        // its width and height at 1 and 2.
        int[] tex = host.onUnity(() -> (int[]) createTex.invoke(null));
        say("createTex: texture " + tex[0] + ", " + tex[1] + "x" + tex[2]);
        host.onUnity(() -> ExoPlayerForUnity.init(tex[0], url));
        // Each check, about every 20 ms for up to 5 s, first runs update with the texture on
        // UnityMain and then reads inited.
        boolean inited = host.passUntil(5000, () -> {
            host.onUnity(() -> ExoPlayerForUnity.update(tex[0]));
            return ExoPlayerForUnity.inited;
        });
        // The player is read from this thread, not UnityMain, once init is done.
        say("init: inited=" + inited + " video " + ExoPlayerForUnity.width + "x" + ExoPlayerForUnity.height
                + " duration=" + ExoPlayerForUnity.player.getDuration() + "ms buffered=" + ExoPlayerForUnity.player.getBufferedPercentage() + "%");
        host.pass(500);
        say("position=" + ExoPlayerForUnity.player.getCurrentPosition() + "ms");

        // __init releases init's player first.
        host.onUnity(() -> ExoPlayerForUnity.__init(tex[0], url));
        // Unlike the first wait, this one does not call update between checks.
        inited = host.passUntil(5000, () -> ExoPlayerForUnity.inited);
        say("__init: inited=" + inited + " texture " + ExoPlayerForUnity.textureId + " video "
                + ExoPlayerForUnity.width + "x" + ExoPlayerForUnity.height);
        host.pass(1200);
        say("position=" + ExoPlayerForUnity.player.getCurrentPosition() + "ms");
        // Released here, as nothing else in this scenario frees the last player.
        ExoPlayerForUnity.player.release();
    }

    /** adaptive URL DURATION_MS BITRATE: the adaptive-cache fragment through UnityBridge. */
    private void adaptive() throws Exception {
        final String url = arg(1, "");
        // What the device would answer: the app's memory class and the media's metadata.
        host.setMemoryClass(256);
        // The metadata is keyed by the URL string, so the fragment must open exactly this URL to
        // get the duration and bitrate; the defaults are 3000 ms and 400000.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, arg(2, "3000"));
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_BITRATE, arg(3, "400000"));

        // A one-element array lets the anonymous listener hand the fragment out of its callback.
        final MediaPlayer8Fragment[] fragment = new MediaPlayer8Fragment[1];
        ControlListener listener = new PrintingControlListener() {
            @Override
            public void onInitialized(MediaPlayer8Fragment f) {
                super.onInitialized(f);
                fragment[0] = f;
            }
        };
        // UnityInitRunnable wraps this listener in a CallWrapper on the Unity handler, so
        // onInitialized arrives through that wrapper.
        host.onUnity(() -> UnityBridge.initOrReinit(new AdaptiveCacheMediaPlayer8Params(listener, null)));
        // Without a fragment within 5 s there is nothing to drive, so the scenario ends.
        if (!host.passUntil(5000, () -> fragment[0] != null)) {
            return;
        }
        final MediaPlayer8Fragment player = fragment[0];
        // Unity hands the fragment its listener and a surface on its texture before loading.
        host.onUnity(() -> say("setPlaybackListener=" + player.setPlaybackListener(new PrintingPlaybackListener())
                + " setVideoSurface=" + player.setVideoSurface(new Surface(new SurfaceTexture(0)))));
        // The OSD switch touches the fragment's views, so Unity posts it to the UI thread.
        host.activity.runOnUiThread(() -> player.setDisplayDebugInfoInOSD(true));
        // startLoading needs the URL that load stored; without it the fragment reports onLoadError
        // and returns false.
        host.onUnity(() -> {
            player.setCollectDebugInfo(true);
            say("load=" + player.load(url) + " startLoading=" + player.startLoading() + " play=" + player.setPlayWhenReady(true));
        });
        // Waits up to 10 s for playback to pass half a second.
        host.passUntil(10000, () -> player.getProgressSeconds() > 0.5);
        fragmentStatus(player);
        host.onUnity(() -> say("volume=" + player.setVolume(0.5f) + "/" + player.getVolume() + " rate=" + player.setPlaybackRate(1.25f)));
        // Half of the duration: with a 3 s duration, onSeekRequestAccepted would get 1.5.
        host.onUnity(() -> say("requestSeek01(0.5)=" + player.requestSeek01(0.5)));
        host.pass(700);
        fragmentStatus(player);
        // The fragment refreshes its debug info every 300 ms from 2 s after its view was made.
        host.passUntil(5000, () -> player.getDebugInfo() != null);
        say("debug info:\n" + player.getDebugInfo());
        // One more 300 ms refresh lets updateDebugInfo copy the text into the OSD view.
        host.pass(300);
        say("OSD text:\n" + osdText(player.getView()));

        player.setPauseOnAppPause(true);
        player.setResumeOnAppResume(true);
        // Drives the activity through onPause, so the fragment's pause and resume settings show in
        // playWhenReady.
        host.controller.pause();
        say("app paused: playWhenReady=" + player.getPlayWhenReady());
        host.controller.resume();
        say("app resumed: playWhenReady=" + player.getPlayWhenReady());
        // The adaptive fragment reports onStopLoadingSuccess or onStopLoadingError depending on
        // the result.
        host.onUnity(() -> say("stopPlaybackAndLoading=" + player.stopPlaybackAndLoading()));
        host.pass(200);
        // release removes the fragment, which the UI thread does.
        host.activity.runOnUiThread(player::release);
        // Lets the main looper run what release posted.
        host.pass(200);
    }

    /** The text of the fragment's OSD TextView. */
    private static CharSequence osdText(View view) {
        // Depth-first: the view itself when it is a TextView, else the first TextView found among
        // its children.
        if (view instanceof TextView) return ((TextView) view).getText();
        // The loop runs only for a ViewGroup, so a null view or any other view yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CharSequence text = osdText(((ViewGroup) view).getChildAt(i));
            if (text != null) return text;
        }
        return null;
    }

    private void fragmentStatus(MediaPlayer8Fragment player) {
        // Progress and buffer values are shown with three decimals as fractions from 0 to 1.
        say(String.format("fragment: progress=%.2fs (%.3f) duration=%.2fs buffer=%.3f health=%.3f playWhenReady=%b",
                player.getProgressSeconds(), player.getProgress01(), player.getDurationSeconds(),
                player.getBufferLevel01RelativeToDuration(), player.getNormalizedBufferHealth(), player.getPlayWhenReady()));
    }

    /** download URL DESTINATION TOTAL_BYTES BYTES_SO_FAR */
    private void download() throws Exception {
        final DownloadHelper helper = new DownloadHelper(host.activity);
        // The first call runs without WRITE_EXTERNAL_STORAGE, to show what the helper returns and
        // requests then.
        say("StartDownload without permission: " + helper.StartDownload(arg(1, ""), arg(2, ""), "clip"));
        say("permission asked: " + Arrays.toString(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
        shadowOf((Application) host.activity.getApplicationContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission granted, the same call enqueues a download and returns its id.
        long id = helper.StartDownload(arg(1, ""), arg(2, ""), "clip");
        say("StartDownload with permission: " + id);
        // What the device's download manager would report for it.
        DownloadManager manager = (DownloadManager) host.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request for the id is found through the manager's shadow, and its own shadow takes
        // the reported sizes.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(((ShadowDownloadManager) Shadow.extract(manager)).getRequest(id));
        // The defaults, 1000 total and 250 so far, make the download a quarter done.
        request.setTotalSize(Long.parseLong(arg(3, "1000")));
        request.setBytesSoFar(Long.parseLong(arg(4, "250")));
        // Also asks for -1, an id never enqueued.
        say("GetDownloadProgress: " + helper.GetDownloadProgress(id) + "%; for -1: " + helper.GetDownloadProgress(-1));
        helper.CancelDownload(id);
        // Counting the shadow's requests shows whether CancelDownload removed the one enqueued.
        say("cancelled; downloads left: " + ((ShadowDownloadManager) Shadow.extract(manager)).getRequestCount());
    }

    /** device [MEMORY_CLASS_MB] */
    private void device() {
        Activity activity = host.activity;
        // What the device would answer: the app's memory class.
        host.setMemoryClass(Integer.parseInt(arg(1, "512")));
        // Checked before INTERNET is granted and again after, so both answers are printed.
        say("network available: " + DeviceUtil8.isNetworkAvailable(activity));
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.INTERNET);
        say("with INTERNET granted: " + DeviceUtil8.isNetworkAvailable(activity)
                + "; ACCESS_NETWORK_STATE granted: " + DeviceUtil8.isPermissionGranted(activity, Manifest.permission.ACCESS_NETWORK_STATE));
        // The JVM's current heap is printed beside the memory-class figures for comparison.
        say("memory class: " + DeviceUtil8.getMemoryClassBytes(activity) + " bytes; free by memory class: "
                + DeviceUtil8.getFreeMemoryForThisAppBasedOnMemoryClassBytes(activity) + " bytes (the app's heap: " + Runtime.getRuntime().totalMemory() + " bytes)");
        say("screen orientation: " + DeviceUtil8.getScreenOrientation(activity) + "; device dimensions: " + DeviceUtil8.getDeviceDimensions(activity));
    }

    /** Prints what the fragment's player tells its PlaybackListener. */
    static class PrintingPlaybackListener implements PlaybackListener {
        /**
         * Each callback prints its name and its simple arguments; the timeline, manifest, rotation
         * and pixel ratio are left out.
         */
        @Override public void onLoadingChanged(boolean isLoading) { say("PlaybackListener.onLoadingChanged(" + isLoading + ")"); }
        @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { say("PlaybackListener.onPlayerStateChanged(" + playWhenReady + ", " + playbackState + ")"); }
        @Override public void onTimelineChanged(Timeline timeline, Object manifest) { say("PlaybackListener.onTimelineChanged()"); }
        @Override public void onPlayerError(ExoPlaybackException error) { say("PlaybackListener.onPlayerError(" + error + ")"); }
        @Override public void onPositionDiscontinuity() { say("PlaybackListener.onPositionDiscontinuity()"); }
        @Override public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) { say("PlaybackListener.onVideoSizeChanged(" + width + "x" + height + ")"); }
        @Override public void onRenderedFirstFrame() { say("PlaybackListener.onRenderedFirstFrame()"); }
        @Override public void onVideoTracksDisabled() { say("PlaybackListener.onVideoTracksDisabled()"); }
    }

    /** Prints each ControlListener event with the thread it came on. */
    static class PrintingControlListener implements ControlListener {
        /**
         * The thread name shows which thread each event was delivered on, such as UnityMain
         * through the CallWrapper.
         */
        private static void event(String what) {
            say("ControlListener." + what + " on " + Thread.currentThread().getName());
        }
        @Override public void onInitialized(MediaPlayer8Fragment fragment) { event("onInitialized(" + fragment.getClass().getSimpleName() + ")"); }
        @Override public void onInitializationError(Throwable e) { event("onInitializationError(" + e + ")"); }
        @Override public void onStartedLoading(String mediaUrl) { event("onStartedLoading(" + mediaUrl + ")"); }
        @Override public void onLoadError(Throwable e) { event("onLoadError(" + e + ")"); }
        @Override public void onStopLoadingError(Throwable e) { event("onStopLoadingError(" + e + ")"); }
        @Override public void onStopLoadingSuccess() { event("onStopLoadingSuccess()"); }
        @Override public void onSeekRequestAccepted(double dTime) { event("onSeekRequestAccepted(" + dTime + ")"); }
        @Override public void onSeekRequestRejected(String seekResult, Throwable e) { event("onSeekRequestRejected(" + seekResult + ", " + e + ")"); }
        @Override public void onDestroyView() { event("onDestroyView()"); }
        @Override public void onRelease() { event("onRelease()"); }
    }
}
