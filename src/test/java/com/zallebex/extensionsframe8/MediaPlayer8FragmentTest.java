/*
 * Checks that load on an adaptive-cache fragment accepts each URI and sets mMediaSourceType from
 * the end of its path. .mpd gives DASH and .m3u8 gives HLS, even with a query string. .ism, .isml
 * and .ism/Manifest give smooth streaming, and anything else gives the default extractor.
 */
package com.zallebex.extensionsframe8;

import com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheMediaPlayer8Fragment;
import com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheMediaPlayer8Params;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayer8FragmentTest {

    @Test
    public void loadPicksTheSourceTypeByExtension() {
        // Built with neither a listener nor the second parameter; load still works.
        MediaPlayer8Fragment fragment = AdaptiveCacheMediaPlayer8Fragment.newInstance(new AdaptiveCacheMediaPlayer8Params(null, null));
        String[][] uriAndType = {
                {"http://127.0.0.1/live.mpd", "DASH"},
                {"http://127.0.0.1/live.m3u8", "HLS"},
                {"http://127.0.0.1/live.ism", "SMOOTH_STREAMING"},
                {"http://127.0.0.1/live.isml", "SMOOTH_STREAMING"},
                {"http://127.0.0.1/live.ism/Manifest", "SMOOTH_STREAMING"},
                {"http://127.0.0.1/live.m3u8?token=a.b", "HLS"},
                {"http://127.0.0.1/clip.mp4", "DEFAULT_MEDIA_EXTRACTOR"},
                {"http://127.0.0.1/clip", "DEFAULT_MEDIA_EXTRACTOR"},
        };
        for (String[] c : uriAndType) {
            assertTrue(fragment.load(c[0]));
            // The URI is the failure message, so a mismatch names the failing case.
            assertEquals(c[0], c[1], fragment.mMediaSourceType.name());
        }
    }
}
