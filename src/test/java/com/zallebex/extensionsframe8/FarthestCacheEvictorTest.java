package com.zallebex.extensionsframe8;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheDataSource;
import com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheDelegate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.torravik.example.MediaServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FarthestCacheEvictorTest {

    /**
     * 1 << 20 = 1,048,576 fits an int. Holding it in a long keeps products such as 60 * MiB from
     * overflowing.
     */
    private static final long MiB = 1 << 20;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void ordersSpansByDistanceFromThePlaybackPosition() throws Exception {
        // 30 MiB is the maximum the evictor keeps, as the second test fills exactly.
        AdaptiveCacheDelegate delegate = new AdaptiveCacheDelegate(30 * MiB, 29 * MiB, tmp.newFolder());
        // Ready delegate: a player at 0 ms and the clip's header, so the origin is the byte offset
        // of its first sample (past the header), not 0.
        byte[] clip = MediaServer.clip();
        Mp4Extractor extractor = new Mp4Extractor();
        // The whole clip is fed so the header is complete before the delegate reads it.
        assertTrue(extractor.feed(clip, 0, clip.length));
        SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(RuntimeEnvironment.getApplication(), null, new DefaultLoadControl(), null, false);
        try {
            delegate.setExoPlayer(player);
            delegate.setMp4Extractor(extractor);
            AdaptiveCacheDataSource source = new AdaptiveCacheDataSource(RuntimeEnvironment.getApplication(), delegate);
            source.varParams.onGotContentLength(clip.length);
            source.varParams.onGotMetadata(3000, 115000);
            // o > 100 shows the origin is a sample's offset past the header, not byte 0.
            long o = delegate.getPositionOfEarliestNearestSampleFrom(delegate.getPositionUsClamped(), true);
            assertTrue(o > 100);

            FarthestCacheEvictor evictor = new FarthestCacheEvictor(delegate);
            SimpleCache cache = new SimpleCache(tmp.newFolder(), evictor);
            // Ahead spans count as 30 MiB (+ the bytes left to cache) nearer than they are.
            for (long p : new long[]{o - 8, 0, 32, o + 20 * MiB, o + 40 * MiB, o + 60 * MiB}) {
                // 16-byte spans, so space limits play no part and only the ordering is tested.
                Util8Test.put(cache, "k", p, 16);
            }
            List<CacheSpan> spans = new ArrayList<>(cache.getCachedSpans("k"));
            spans.sort(evictor); // evicted first: far ahead, behind (earliest first), 20 MiB ahead, the origin's
            List<Long> order = new ArrayList<>();
            spans.forEach(s -> order.add(s.position));
            // Among behind spans the earlier one is farther, so 0 goes before 32 and o - 8 is kept
            // longest.
            assertEquals(List.of(o + 60 * MiB, o + 40 * MiB, 0L, 32L, o + 20 * MiB, o - 8), order);
        } finally {
            // Released in finally so a failed assertion does not leak the player.
            player.release();
        }
    }

    @Test
    public void evictsFarthestFirstToStayUnderTheMaximum() throws Exception {
        // No extractor yet: the delegate is busy and the origin stays 0.
        AdaptiveCacheDelegate delegate = new AdaptiveCacheDelegate(30 * MiB, 29 * MiB, tmp.newFolder());
        File dir = tmp.newFolder();
        SimpleCache cache = new SimpleCache(dir, new FarthestCacheEvictor(delegate));
        // Three 10 MiB spans at 0, 100 and 50 MiB make 30 MiB with origin 0.
        put(cache, 0);
        put(cache, 100);
        put(cache, 50);
        assertEquals("[0, 50, 100]", mib(cache)); // exactly at the maximum
        // Adding 10 MiB would reach 40 MiB, so 100, the farthest from 0, goes.
        put(cache, 20); // starting the file makes room by evicting the farthest
        assertEquals("[0, 20, 50]", mib(cache));

        // Two files started before either commits: the second commit goes past the maximum.
        File a = Util8Test.fill(cache.startFile("k", 80 * MiB, 10 * MiB), 10 * MiB); // evicts 50
        // The committed spans 0 and 20 plus these 10 MiB make 30 MiB, so starting b evicts nothing
        // while a is pending.
        File b = Util8Test.fill(cache.startFile("k", 10 * MiB, 10 * MiB), 10 * MiB);
        cache.commitFile(a);
        assertEquals("[0, 20, 80]", mib(cache));
        // This commit makes 40 MiB, and 80, the farthest, is evicted to get back to 30.
        cache.commitFile(b);
        assertEquals("[0, 10, 20]", mib(cache));
        // The evicted spans' files are gone from the directory, not only from the cache's index.
        long onDisk = 0;
        for (File f : dir.listFiles()) {
            onDisk += f.length();
        }
        assertEquals(30 * MiB, onDisk);
    }

    private static void put(SimpleCache cache, long positionMiB) throws Exception {
        Util8Test.put(cache, "k", positionMiB * MiB, 10 * MiB);
    }

    private static String mib(SimpleCache cache) {
        List<Long> p = new ArrayList<>();
        // Positions shown in whole MiB.
        cache.getCachedSpans("k").forEach(s -> p.add(s.position / MiB));
        return p.toString();
    }
}
