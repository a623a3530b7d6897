/*
 * Tests MPMP over the device MediaPlayer (exo false) and over ExoPlayer (exo true), with calls
 * made through host.onUnity. load builds an MPMP subclass whose NativeManagedCallback appends each
 * event code to sent before passing it on, then calls Initialize and Load; tests compare sent with
 * the codes of Events in order. device configures ShadowMediaPlayer so that every media reports
 * the given duration and wrong-state calls act as on a device. It also keeps the latest shadow in
 * device for the seek and state checks. until polls a condition that is itself evaluated through
 * host.onUnity.
 */
package org.torravik.media;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.torravik.example.DeviceMediaPlayer;
import org.torravik.example.MediaServer;
import org.torravik.example.UnityHost;
import org.torravik.media.MPMP.Events;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.MediaPlayer.MEDIA_ERROR_IO;
import static android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED;
import static android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.torravik.media.MPMP.Events.LOAD;
import static org.torravik.media.MPMP.Events.LOADED;
import static org.torravik.media.MPMP.Events.PAUSE;
import static org.torravik.media.MPMP.Events.PLAY;
import static org.torravik.media.MPMP.Events.STOP;
import static org.robolectric.Shadows.shadowOf;
import static org.torravik.media.MPMP.State.*;

@RunWith(RobolectricTestRunner.class)
public class MPMPTest {

    /**
     * TemporaryFolder gives each test fresh files for its clip copies and removes them afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final UnityHost host = new UnityHost();
    /** The events MPMP sends to its native half, in order. */
    private final List<Integer> sent = new CopyOnWriteArrayList<>();
    /**
     * Written by the create listener each time a MediaPlayer is made, so it refers to the most
     * recent one; volatile makes that write visible to the thread that reads it.
     */
    private volatile ShadowMediaPlayer device;

    /** The device's MediaPlayer: any media lasts durationMs; wrong-state calls fail as on a device. */
    private void device(int durationMs) {
        // MediaInfo takes the duration and a 10 ms preparation delay, so durations come from here
        // and not from the clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 10));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            device = shadow;
        });
    }

    /** Made, initialized and loading on UnityMain, as Unity does it. */
    private MPMP load(boolean exo, String media) throws Exception {
        // The override records the event before calling super, so the event is in sent even if
        // super throws.
        MPMP p = host.onUnity(() -> new MPMP(host.activity, exo) {
            @Override
            public void NativeManagedCallback(int id, int event) {
                sent.add(event);
                super.NativeManagedCallback(id, event);
            }
        });
        host.onUnity(() -> { p.Initialize(); p.Load(media); });
        return p;
    }

    private boolean until(Callable<Boolean> condition) throws Exception {
        // The condition runs through host.onUnity, on the same thread as the MPMP calls it
        // inspects.
        return host.passUntil(4000, () -> host.onUnity(condition));
    }

    private static List<Integer> codes(Events... events) {
        List<Integer> codes = new ArrayList<>();
        // getValue gives each event's int code, the form in which sent holds what
        // NativeManagedCallback received.
        for (Events e : events) codes.add(e.getValue());
        return codes;
    }

    private String clip() throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), MediaServer.clip());
        return "file://" + file.getPath();
    }

    /** The milliseconds MPMP asks the device to seek to. */
    private int seek(MPMP p, float to, boolean normalized) throws Exception {
        // The shadow's pending seek is the millisecond target MPMP passed on, read right after
        // SeekTo on the same thread.
        return host.onUnity(() -> { p.SeekTo(to, normalized); return device.getPendingSeek(); });
    }

    @Test
    public void mediaPlayerPlaysAFile() throws Exception {
        // Every media lasts 2000 ms.
        device(2000);
        MPMP p = load(false, clip());
        assertTrue(until(p::IsPlaying));
        assertEquals(2.0, p.GetDuration(), 0);
        // Pauses first, then seeks to 1.5 s given as seconds (normalized false).
        host.onUnity(() -> { p.Pause(); p.SeekTo(1.5f, false); });
        assertTrue(p.IsPaused());
        // GetCurrentPosition reports seconds: the 1.5 s target comes back as 1.5 while paused.
        assertEquals(1.5, host.onUnity(p::GetCurrentPosition), 0.001);
        host.onUnity(p::Play);
        assertTrue(until(() -> p.getState() == PLAYBACKCOMPLETED));
        host.onUnity(p::Stop);
        assertEquals(STOPPED, p.getState());
        host.onUnity(p::Destroy);
        assertEquals(END, p.getState());
        // Only the first seven events are compared: one pause and resume, then completion and
        // stop; events sent by Destroy are not checked.
        assertEquals(codes(LOAD, LOADED, PLAY, PAUSE, PLAY, Events.PLAYBACKCOMPLETED, STOP), sent.subList(0, 7));

        MPMP q = load(false, clip());
        assertTrue(until(q::IsPlaying));
        host.onUnity(q::Stop);
        device.setState(ShadowMediaPlayer.State.END); // the device's player is gone: prepare fails
        host.onUnity(q::Play);
        // Play after the failed prepare leaves the state ERROR and sends ERROR last.
        assertEquals(ERROR, q.getState());
        assertEquals(Events.ERROR.getValue(), (int) sent.get(sent.size() - 1));
    }

    @Test
    public void exoPlayerPlaysAFile() throws Exception {
        MPMP p = load(true, clip());
        assertTrue(until(p::IsPlaying));
        assertEquals(2.0, p.GetDuration(), 0);
        // These are the clip's own frame size, 96x64.
        assertEquals(96, p.GetVideoWidth());
        assertEquals(64, p.GetVideoHeight());
        assertTrue(until(() -> p.getState() == PLAYBACKCOMPLETED));

        String clip = clip();
        SimpleExoPlayer given = host.onUnity(() -> ExoPlayerFactory.newSimpleInstance(host.activity,
                new DefaultTrackSelector(new Handler(), null), new DefaultLoadControl(), null, false));
        // Calling SetSimpleExoPlayer before Load makes MPMP use the given player, whose position
        // then advances.
        host.onUnity(() -> { p.SetSimpleExoPlayer(given); p.Load(clip); });
        assertTrue(until(p::IsPlaying));
        assertTrue(until(() -> given.getCurrentPosition() > 0));
    }

    @Test
    public void missingFileUrlAndAssetName() throws Exception {
        // A missing file fails inside Load: the state is ERROR and ERROR is the only event, with
        // no LOAD sent first.
        MPMP missing = load(true, "file://" + tmp.getRoot() + "/none.mp4");
        assertEquals(ERROR, missing.getState());
        assertEquals(codes(Events.ERROR), sent);

        sent.clear();
        // The shadow now reports 3000 ms, so the 3.0 s duration comes from it both over HTTP and
        // for the asset.
        device(3000);
        try (MediaServer server = new MediaServer(MediaServer.clip())) {
            MPMP http = load(false, server.url("clip.mp4"));
            assertTrue(until(http::IsPlaying));
            assertEquals(3.0, http.GetDuration(), 0);
        }
        // sent is checked here, after the HTTP playback and before the asset load adds more.
        assertEquals(codes(LOAD, LOADED, PLAY), sent);
        // A bare name with no scheme is played from the assets.
        MPMP asset = load(false, "clip.mp4");
        assertTrue(until(asset::IsPlaying));
        assertEquals(3.0, asset.GetDuration(), 0);
    }

    @Test
    public void exoPlayerRoutesByNameSuffixAndAssetName() throws Exception {
        // The manifest server returns the same short HLS header for every name, while the other
        // server serves the clip.
        try (MediaServer manifest = new MediaServer("#EXTM3U\n".getBytes());
             MediaServer clip = new MediaServer(MediaServer.clip())) {
            // These suffixes route to the streaming sources; with this body each still reaches
            // playing and reports a negative duration.
            for (String name : new String[] {"a.mpd", "a.m3u8", "a.ism", "a.isml"}) {
                MPMP stream = load(true, manifest.url(name));
                assertTrue(name, until(stream::IsPlaying));
                assertTrue(name, stream.GetDuration() < 0);
            }
            // A name without a suffix goes the progressive way and gets the clip's 2.0 s.
            MPMP progressive = load(true, clip.url("a"));
            assertTrue(until(progressive::IsPlaying));
            assertEquals(2.0, progressive.GetDuration(), 0);
            // The .mp4 suffix on manifest bytes ends in ERROR.
            MPMP notMp4 = load(true, manifest.url("a.mp4"));
            assertTrue(until(() -> notMp4.getState() == ERROR));
        }
        MPMP asset = load(true, "clip.mp4");
        assertTrue(until(asset::IsPlaying));
        assertEquals(2.0, asset.GetDuration(), 0);
    }

    @Test
    public void pathInsideTheApkOrAnObbAsksForStorageAndPlaysTheAssetOnExoPlayerOnly() throws Exception {
        // A jar:file path into the apk plays the clip from the assets and starts a request for
        // WRITE_EXTERNAL_STORAGE.
        MPMP asked = load(true, "jar:file:///data/app/org.torravik.app/base.apk!/assets/clip.mp4");
        assertTrue(until(asked::IsPlaying));
        assertEquals(2.0, asked.GetDuration(), 0);
        Intent request = shadowOf(host.activity).getNextStartedActivity();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        // With the permission granted, an obb path plays and no new request is started.
        shadowOf(host.activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MPMP granted = load(true, "/storage/emulated/0/Android/obb/org.torravik.app/clip.mp4");
        assertTrue(until(granted::IsPlaying));
        assertEquals(96, granted.GetVideoWidth());
        assertNull(shadowOf(host.activity).getNextStartedActivity());

        sent.clear();
        // The same obb path on MediaPlayer fails in Load, with ERROR as its only event.
        MPMP mediaPlayer = load(false, "/storage/emulated/0/Android/obb/org.torravik.app/clip.mp4");
        assertEquals(ERROR, mediaPlayer.getState());
        assertEquals(codes(Events.ERROR), sent);
    }

    @Test
    @Config(shadows = DeviceMediaPlayer.class)
    public void audioTrackNumbersCountAudioTracksOnlyAndTheChosenOneIsSelected() throws Exception {
        device(2000);
        // The tracks are indexed video 0, timedtext 1, audio 2 and audio 3; audio track numbers
        // count audio only, so audio 1 is track 3 and there is no audio 2.
        DeviceMediaPlayer.setTracks("video,timedtext,audio,audio");
        String clip = clip();
        MPMP p = host.onUnity(() -> new MPMP(host.activity, false));
        // SetAudioTrack is called before Load, and the choice still reaches the device as the
        // selected track.
        host.onUnity(() -> { p.Initialize(); p.SetAudioTrack(1); p.Load(clip); });
        assertTrue(until(p::IsPlaying));
        assertTrue(p.HasAudioTrack(0));
        assertTrue(p.HasAudioTrack(1));
        assertFalse(p.HasAudioTrack(2));
        assertEquals(3, ((DeviceMediaPlayer) device).selectedTrack);
    }

    @Test
    public void notReadyBeforeLoadAndBufferingIgnoredWhilePreparing() throws Exception {
        device(2000);
        MPMP p = host.onUnity(() -> new MPMP(host.activity, false));
        // Before Load these calls leave the state IDLE, and IsStopped stays true.
        host.onUnity(() -> {
            p.Initialize();
            p.Play();
            p.Pause();
            p.SeekTo(0.5f, true);
            p.Stop();
        });
        assertEquals(IDLE, p.getState());
        assertTrue(p.IsStopped());

        String clip = clip();
        // A buffering update while preparing is ignored, so the level stays 0.
        float whilePreparing = host.onUnity(() -> {
            p.Load(clip);
            p.onBufferingUpdate(null, 45);
            return p.GetBufferLevel();
        });
        assertEquals(0f, whilePreparing, 0);
        assertTrue(p.IsStopped());
        assertTrue(until(p::IsPlaying));
        assertFalse(p.IsStopped());
        // Once prepared, a 45 percent update while paused gives 0.45, and pausing does not count
        // as stopped.
        host.onUnity(() -> { p.Pause(); p.onBufferingUpdate(null, 45); });
        assertFalse(p.IsStopped());
        assertEquals(0.45f, p.GetBufferLevel(), 0.0001);
    }

    @Test
    public void completionOnceAndNotWhileLoopingThenSeekClamps() throws Exception {
        device(2000);
        MPMP p = load(false, clip());
        assertTrue(until(p::IsPlaying));
        // With looping on, a completion callback keeps the state STARTED and sends no event.
        host.onUnity(() -> { p.SetLooping(true); p.onCompletion(null); });
        assertEquals(STARTED, p.getState());
        // Seeking to 1.9 s of 2 s with looping off runs into completion.
        host.onUnity(() -> { p.SetLooping(false); p.SeekTo(1.9f, false); });
        assertTrue(until(() -> p.getState() == PLAYBACKCOMPLETED));
        // A second completion adds no event, as the list below shows.
        host.onUnity(() -> p.onCompletion(null));
        assertEquals(codes(LOAD, LOADED, PLAY, Events.PLAYBACKCOMPLETED), sent);
        assertTrue(p.IsStopped());

        // Normalized 0.25 of 2000 ms is 500 ms, and seeking after completion leaves the state
        // PAUSED.
        assertEquals(500, seek(p, 0.25f, true));
        assertEquals(PAUSED, p.getState());
        // Normalized 1.5 and an absolute 5 s are both clamped to the 2000 ms end, and -1 s is
        // clamped to 0.
        assertEquals(2000, seek(p, 1.5f, true));
        assertEquals(2000, seek(p, 5f, false));
        assertEquals(0, seek(p, -1f, false));
    }

    @Test
    public void serverDeathWhilePlayingReloadsOtherErrorsEndInError() throws Exception {
        device(2000);
        MPMP p = load(false, clip());
        assertTrue(until(p::IsPlaying));
        sent.clear();
        // Server death while playing is handled (true) by a reload, which sends LOAD, LOADED and
        // PLAY again.
        assertTrue(host.onUnity(() -> p.onError(null, MEDIA_ERROR_SERVER_DIED, 0)));
        assertTrue(until(p::IsPlaying));
        assertEquals(codes(LOAD, LOADED, PLAY), sent);

        host.onUnity(p::Pause);
        // The same error while paused ends in ERROR instead.
        host.onUnity(() -> p.onError(null, MEDIA_ERROR_SERVER_DIED, 0));
        assertEquals(ERROR, p.getState());
        MPMP q = load(false, clip());
        assertTrue(until(q::IsPlaying));
        // Any other error ends in ERROR, and a completion after it leaves that state and sends no
        // newer event.
        host.onUnity(() -> { q.onError(null, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO); q.onCompletion(null); });
        assertEquals(ERROR, q.getState());
        assertEquals(Events.ERROR.getValue(), (int) sent.get(sent.size() - 1));
    }

    @Test
    public void loadControlReplacesTheExoPlayer() throws Exception {
        String clip = clip();
        MPMP p = load(true, clip);
        assertTrue(until(p::IsPlaying));
        SimpleExoPlayer first = p.GetSimpleExoPlayer();
        // Without a custom load control the whole clip is buffered.
        assertEquals(100, first.getBufferedPercentage());

        host.onUnity(() -> {
            // Setting a load control before Load makes that Load use a new SimpleExoPlayer instead
            // of the first one.
            p.Set_EXO_LoadControl(true, 1024, 0, 200, 500, 100, 200);
            // With autoplay off, the clip stops at PREPARED until Play is called.
            p.SetAutoPlay(false);
            p.Load(clip);
        });
        assertNotSame(first, p.GetSimpleExoPlayer());
        assertTrue(until(() -> p.getState() == PREPARED));
        assertEquals(2.0, p.GetDuration(), 0);
        // The new load control leaves less than half of the clip buffered after preparing.
        assertTrue(p.GetSimpleExoPlayer().getBufferedPercentage() < 50);
        host.onUnity(p::Play);
        assertTrue(until(() -> p.GetCurrentPosition() > 0.2));
    }
}
