package org.torravik.example;

import android.media.MediaFormat;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.List;

/**
 * The device's MediaPlayer: it lists the media's tracks, which Robolectric's player does not, and
 * tells which track it is asked to select.
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {

    /** Track types in MediaPlayer.TrackInfo's numbering: the index of the name is the type. */
    private static final List<String> TYPES = Arrays.asList("unknown", "video", "audio", "timedtext", "subtitle", "metadata");
    /**
     * Static so setTracks can run before MPMP builds its MediaPlayer; every player instance shares
     * it, and resetTracks clears it between tests.
     */
    private static String[] tracks = {};

    /**
     * Stays -1 until selectTrack is called. It is volatile so a value written on the calling
     * thread is seen when read from another.
     */
    public volatile int selectedTrack = -1;

    /** The media's tracks in order, e.g. "video,audio,audio". */
    public static void setTracks(String commaSeparatedTypes) {
        // An empty string gives no tracks, because "".split(",") would give one empty name, and
        // TYPES maps that to type -1.
        tracks = commaSeparatedTypes.isEmpty() ? new String[0] : commaSeparatedTypes.split(",");
    }

    @Resetter
    public static void resetTracks() {
        tracks = new String[0];
        // Robolectric's own static state is reset too, since this resetter takes the place of the
        // inherited one.
        ShadowMediaPlayer.resetStaticState();
    }

    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() {
        MediaPlayer.TrackInfo[] info = new MediaPlayer.TrackInfo[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            // TrackInfo has no public constructor, so reflection builds it. A name missing from
            // TYPES gives type -1.
            info[i] = ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, TYPES.indexOf(tracks[i])), ClassParameter.from(MediaFormat.class, new MediaFormat()));
        }
        return info;
    }

    @Implementation
    protected void selectTrack(int index) {
        System.out.println("[device] MediaPlayer.selectTrack(" + index + ")");
        selectedTrack = index;
    }
}
