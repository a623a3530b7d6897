/*
 * Plays a clip written to a temporary file through ExoPlayerForUnity's static state, with each
 * call made on UnityHost's Unity thread. createTex yields the texture id and a 16 by 16 size, and
 * init starts loading. update is then polled until inited, after which the clip's 96 by 64 size is
 * exposed. Calling __init again on the same texture invalidates the first surface and reaches
 * inited again.
 */
package com.zallebex.exoplayerforunity;

import android.view.Surface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.torravik.example.MediaServer;
import org.torravik.example.UnityHost;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerForUnityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final UnityHost host = new UnityHost();

    @Test
    public void feedsTheClipToUnitysTexture() throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), MediaServer.clip());
        String url = "file://" + file.getPath();

        int[] tex = host.onUnity(ExoPlayerForUnity::createTex);
        assertArrayEquals(new int[] {ExoPlayerForUnity.textureId, 16, 16}, tex);

        host.onUnity(() -> ExoPlayerForUnity.init(tex[0], url));
        // Calls update on the Unity thread repeatedly, for up to 3000 ms, until inited turns true.
        assertTrue(host.passUntil(3000, () -> {
            host.onUnity(() -> ExoPlayerForUnity.update(tex[0]));
            return ExoPlayerForUnity.inited;
        }));
        assertEquals(96, ExoPlayerForUnity.width);
        assertEquals(64, ExoPlayerForUnity.height);
        Surface first = ExoPlayerForUnity.surface;

        host.onUnity(() -> ExoPlayerForUnity.__init(tex[0], url));
        // Reinitialising replaces the surface, leaving the previous one invalid.
        assertFalse(first.isValid());
        assertTrue(host.passUntil(3000, () -> ExoPlayerForUnity.inited));
        assertEquals(96, ExoPlayerForUnity.width);
        // The player lives in a static field, so it is released here explicitly.
        ExoPlayerForUnity.player.release();
    }
}
