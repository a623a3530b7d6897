/*
 * Checks AdaptiveCacheDataSource in three ways. First, a generated 6 MB faststart MP4 is loaded
 * fully by a MediaPlayer8Fragment made through UnityBridge, then read a second time from the
 * filled cache. Second, an open that is blocked while waiting for its first bytes is interrupted.
 * Third, the volatile params report an opened request's length. The record helper turns listener
 * interfaces into proxies that store callback arguments in the seen array, which the first test
 * polls through host.passUntil. faststartMp4 builds the file with mp4parser, sizing moov before
 * writing its chunk offset so that the offset lands on the first mdat byte.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.zallebex.exoplayerforunity.UnityBridge;
import com.zallebex.extensionsframe8.ControlListener;
import com.zallebex.extensionsframe8.FarthestCacheEvictor;
import com.zallebex.extensionsframe8.MediaPlayer8Fragment;
import com.zallebex.extensionsframe8.PlaybackListener;
import com.zallebex.extensionsframe8.Util8;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.Box;
import org.mp4parser.BasicContainer;
import org.mp4parser.boxes.iso14496.part12.*;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.torravik.example.MediaServer;
import org.torravik.example.UnityHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.*;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.*;

import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.*;

/**
 * Robolectric supplies the Android classes used here (Uri, the metadata retriever shadow, the
 * application's cache directory) inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptiveCacheDataSourceTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own host and its own
     * seen slots.
     */
    private final UnityHost host = new UnityHost();
    /**
     * Slot 0 takes the fragment passed to onInitialized and slot 1 the latest onLoadingChanged
     * flag; both stay null until their callback arrives.
     */
    private final Object[] seen = new Object[2];

    @Test
    public void readsTheServedBytesAcrossCacheFiles() throws Exception {
        byte[] media = faststartMp4(20, 300_000); // 2 s of video, 6 MB: more than one 5 MiB cache file
        try (MediaServer server = new MediaServer(media)) {
            String url = server.url("big.mp4");
            // The shadow retriever answers this URL with 2000 ms, matching the 20 samples of 100
            // ms at timescale 1000 written into the file.
            ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_DURATION, "2000");
            // Total bits over the 2 s duration: about 6,000,000 bytes × 8 / 2 gives about
            // 24,000,000 bits per second, and the int product stays below its limit for this size.
            ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_BITRATE, String.valueOf(media.length * 8 / 2));
            host.setMemoryClass(256);
            host.onUnity(() -> UnityBridge.initOrReinit(new AdaptiveCacheMediaPlayer8Params(record(ControlListener.class, 0), null)));
            assertTrue(host.passUntil(5000, () -> seen[0] != null));
            MediaPlayer8Fragment player = (MediaPlayer8Fragment) seen[0];
            PlaybackListener loading = record(PlaybackListener.class, 1);
            // The && chain stops at the first call that returns false, so load and startLoading
            // run only if the calls before them succeed.
            host.onUnity(() -> player.setPlaybackListener(loading) && player.load(url) && player.startLoading());
            // Boolean.FALSE.equals is false while slot 1 is still null, so the wait ends only
            // after a loading-changed callback has reported false and the buffer covers the whole
            // duration.
            assertTrue(host.passUntil(20000, () -> Boolean.FALSE.equals(seen[1]) && player.getBufferLevel01RelativeToDuration() == 1));

            // the player has loaded it all and closed the data source; read it again from the cache
            Field holder = MediaPlayer8Fragment.class.getDeclaredField("mExoPlayerHolder");
            // The fragment's delegate sits in the field mExoPlayerHolder; setAccessible lets
            // reflection read it, and the cast below holds for the adaptive cache params used
            // here.
            holder.setAccessible(true);
            AdaptiveCacheDelegate delegate = (AdaptiveCacheDelegate) holder.get(player);
            // The first contiguous cached area must hold more than one element, which the test
            // takes as the file spanning several cache files.
            assertTrue(Util8.getContiguousCachedAreas(delegate.getSimpleCache(), url).get(0).size() > 1);
            AdaptiveCacheDataSource source = delegate.dataSource;
            // Opening from position 0 with an unset length must report the full media length.
            assertEquals(media.length, source.open(new DataSpec(Uri.parse(url), 0, C.LENGTH_UNSET, url)));
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            // Reads in 64 KiB steps, copying the n bytes each read returns, until
            // RESULT_END_OF_INPUT; short reads are written as they are.
            for (int n; (n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) read.write(buffer, 0, n);
            source.close();
            player.release();
            // The byte-for-byte comparison catches gaps or reordering at the boundaries between
            // cache files.
            assertArrayEquals(media, read.toByteArray());
        }
    }

    @Test
    public void anOpenInterruptedWhileItWaitsForTheFirstBytesFails() throws Exception {
        try (MediaServer server = new MediaServer(MediaServer.clip())) {
            String url = server.url("clip.mp4");
            ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_DURATION, "2000");
            ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_BITRATE, "47000");
            // A cache directory of its own keeps this test's SimpleCache apart from those of other
            // tests.
            File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "open");
            // 1024 MiB of disk and 100 MiB of RAM; the subclass hands out one SimpleCache built
            // with a FarthestCacheEvictor that takes this delegate.
            AdaptiveCacheDelegate delegate = new AdaptiveCacheDelegate(1024L << 20, 100L << 20, dir) {
                final SimpleCache cache = new SimpleCache(dir, new FarthestCacheEvictor(this));
                @Override public SimpleCache getSimpleCache() { return cache; }
            };
            SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(RuntimeEnvironment.getApplication(), null, new DefaultLoadControl(), null, false);
            delegate.setExoPlayer(player);
            AdaptiveCacheDataSource source = new AdaptiveCacheDataSource(RuntimeEnvironment.getApplication(), delegate);
            // Holds whatever open produced, either its returned length or the exception it threw,
            // and is read by the test thread after join.
            Object[] opened = new Object[1];
            Thread opener = new Thread(() -> {
                delegate.lock.lock(); // the bufferer's loop waits for it, so no byte gets cached
                try {
                    opened[0] = source.open(new DataSpec(Uri.parse(url), 0, C.LENGTH_UNSET, url));
                } catch (Exception e) {
                    // Catching every Exception lets the assertion report an unexpected type
                    // through opened[0] instead of losing it on this thread.
                    opened[0] = e;
                } finally {
                    // Unlocking in finally releases the lock even when open throws, so the
                    // bufferer's loop can go on once this thread ends.
                    delegate.lock.unlock();
                }
            });
            opener.start();
            // Polls the opener's stack until a frame of waitForEnoughBytesToBeCached appears, so
            // the interrupt lands while open is blocked there rather than before it starts
            // waiting.
            assertTrue(host.passUntil(5000, () -> Arrays.stream(opener.getStackTrace()).anyMatch(f -> f.getMethodName().equals("waitForEnoughBytesToBeCached"))));
            opener.interrupt();
            opener.join();
            // The value is printed as the failure message; a returned length, or any exception
            // that is not an IOException, fails the test.
            assertTrue(String.valueOf(opened[0]), opened[0] instanceof IOException);
            source.close();
            player.release();
        }
    }

    @Test
    public void bytesRemainingOfAnOpenedRequestAreItsLength() {
        AdaptiveCacheDataSourceVolatileParams params = new AdaptiveCacheDataSourceVolatileParams();
        // Position 200 and length 1000: the bytes remaining equal the length, 1000, not the length
        // minus the position (800).
        params.onOpenDataSpec(new DataSpec(Uri.parse("http://127.0.0.1/clip.mp4"), 200, 1000, "clip"));
        assertEquals(1000, params.getBytesRemaining());
    }

    /** Records into seen[slot] the fragment of onInitialized or the flag of onLoadingChanged. */
    private <T> T record(Class<T> type, int slot) {
        // Each call builds a new proxy over the one interface; methods other than the two recorded
        // ones return null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // equals, hashCode and toString are forwarded to the test object, so the proxy acts as
            // an ordinary object wherever it is stored or printed.
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            // String.matches tests the whole name, so only these two callbacks write, each storing
            // its first argument into the given slot.
            if (method.getName().matches("onInitialized|onLoadingChanged")) seen[slot] = args[0];
            return null;
        }));
    }

    /** ftyp, moov with one video track of equal sync samples in one chunk, then mdat of random bytes. */
    private static byte[] faststartMp4(int samples, int sampleSize) throws Exception {
        // Creation and modification times fixed at the epoch keep the output the same on every
        // run.
        Date epoch = new Date(0);
        MovieHeaderBox mvhd = new MovieHeaderBox();
        // Timescale 1000 makes every duration count milliseconds: 20 samples × 100 gives 2000.
        mvhd.setTimescale(1000);
        mvhd.setDuration(samples * 100L);
        mvhd.setCreationTime(epoch);
        mvhd.setModificationTime(epoch);
        TrackHeaderBox tkhd = new TrackHeaderBox();
        tkhd.setCreationTime(epoch);
        tkhd.setModificationTime(epoch);
        MediaHeaderBox mdhd = new MediaHeaderBox();
        mdhd.setTimescale(1000);
        mdhd.setDuration(samples * 100L);
        mdhd.setCreationTime(epoch);
        mdhd.setModificationTime(epoch);
        HandlerBox hdlr = new HandlerBox();
        hdlr.setHandlerType("vide");
        hdlr.setName("video");
        SampleSizeBox stsz = new SampleSizeBox();
        long[] sizes = new long[samples];
        Arrays.fill(sizes, sampleSize);
        stsz.setSampleSizes(sizes);
        TimeToSampleBox stts = new TimeToSampleBox();
        // One stts entry gives every sample a duration of 100 ticks.
        stts.setEntries(List.of(new TimeToSampleBox.Entry(samples, 100)));
        SampleToChunkBox stsc = new SampleToChunkBox();
        // One stsc entry: from chunk 1 on, each chunk holds all samples and uses sample
        // description 1, so the single stco offset covers the whole mdat.
        stsc.setEntries(List.of(new SampleToChunkBox.Entry(1, samples, 1)));
        StaticChunkOffsetBox stco = new StaticChunkOffsetBox();
        // A one-element offset array sizes stco now, and rewriting that single 32-bit entry later
        // leaves moov's size unchanged.
        stco.setChunkOffsets(new long[1]);
        MovieBox moov = container(new MovieBox(), mvhd, container(new TrackBox(), tkhd, container(new MediaBox(), mdhd, hdlr,
                container(new MediaInformationBox(), container(new SampleTableBox(), stsz, stts, stsc, stco)))));
        FileTypeBox ftyp = new FileTypeBox("isom", 0, List.of("isom"));
        // The sizes of ftyp and moov plus the 8-byte mdat header give where the first sample
        // begins.
        stco.setChunkOffsets(new long[]{ftyp.getSize() + moov.getSize() + 8});

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ftyp.getBox(Channels.newChannel(out));
        moov.getBox(Channels.newChannel(out));
        byte[] mdat = new byte[samples * sampleSize];
        // Seed 5 makes the random payload repeat between runs.
        new Random(5).nextBytes(mdat);
        // The 8-byte mdat header is a big-endian 32-bit size that counts the header itself,
        // followed by the ASCII type; 8 + 6,000,000 fits in 32 bits.
        out.write(ByteBuffer.allocate(8).putInt(8 + mdat.length).put("mdat".getBytes()).array());
        out.write(mdat);
        return out.toByteArray();
    }

    /**
     * Adds children in the given order and returns the same box with its own type, so nested
     * containers can be built in one expression.
     */
    private static <T extends BasicContainer> T container(T box, Box... children) {
        for (Box child : children) box.addBox(child);
        return box;
    }
}
