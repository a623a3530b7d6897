/*
 * Tests Util8's helpers on a real SimpleCache whose evictor ignores every callback. It checks how
 * touching spans of one key group into contiguous areas, optionally limited to a byte range. It
 * also checks the two character lines of the buffering debug picture and the short strings for a
 * Uri and a DataSpec. put and fill are static helpers that other tests in the package also call to
 * commit spans.
 */
package com.zallebex.extensionsframe8;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheEvictor;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class Util8Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void groupsTouchingSpansAndFiltersTheRange() throws Exception {
        // All five callbacks do nothing, so no span is ever evicted during the test.
        Cache cache = new SimpleCache(tmp.getRoot(), new CacheEvictor() {
            public void onCacheInitialized() {}
            public void onStartFile(Cache c, String k, long p, long m) {}
            public void onSpanAdded(Cache c, CacheSpan s) {}
            public void onSpanRemoved(Cache c, CacheSpan s) {}
            public void onSpanTouched(Cache c, CacheSpan o, CacheSpan n) {}
        });
        // bytes 0-149 | gap | 200-299 | 1-byte gap | 301-309
        for (long[] s : new long[][]{{100, 50}, {0, 100}, {250, 50}, {200, 50}, {301, 9}}) {
            // Inserted out of order; the areas still come back sorted by position, with touching
            // spans grouped.
            put(cache, "k", s[0], s[1]);
        }
        // A separate key, used to show that grouping is per key.
        put(cache, "one", 7, 3);

        ArrayList<ArrayList<CacheSpan>> areas = new ArrayList<>();
        // Pre-filled with one area, to show that new areas are appended after it.
        areas.add(new ArrayList<>(cache.getCachedSpans("one")));
        // appends to the caller's list and counts only the groups it added
        assertEquals(3, Util8.getContiguousCachedAreas(cache, "k", areas));
        assertEquals("[[7], [0, 100], [200, 250], [301]]", positions(areas));
        // This overload returns a new list; an unknown key gives an empty one.
        assertEquals("[[7]]", positions(Util8.getContiguousCachedAreas(cache, "one")));
        assertEquals("[]", positions(Util8.getContiguousCachedAreas(cache, "none")));

        // left limit exclusive, right limit inclusive, -1 for none
        assertEquals("3 [[0, 100], [200, 250], [301]]", range(cache, -1, -1));
        // An area is kept when its last byte lies past the left limit and its first byte is at or
        // before the right one: 149 > 148 and 301 <= 301 keep both ends.
        assertEquals("3 [[0, 100], [200, 250], [301]]", range(cache, 148, 301));
        // The first area ends at byte 149, not past 149, so it drops out.
        assertEquals("2 [[200, 250], [301]]", range(cache, 149, -1));
        // The last area starts at 301, after the limit 300, so it drops out.
        assertEquals("2 [[0, 100], [200, 250]]", range(cache, -1, 300));
        // 309 is the final cached byte, so no area extends past it.
        assertEquals("0 []", range(cache, 309, -1));
        // 299 > 200 and 200 <= 200 keep only the middle area.
        assertEquals("1 [[200, 250]]", range(cache, 200, 200)); // equal limits are allowed
        // A left limit above the right one is rejected.
        assertThrows(IllegalArgumentException.class, () -> range(cache, 201, 200));
    }

    @Test
    public void drawsTheBufferingDebugInfo() {
        // 11 chars over 1000 bytes: byte b is char b / 100; cached 0-199 and 500-509
        char[] line1 = new char[11];
        // Only line1 is checked here; the second line buffer is discarded.
        Util8.getBufferingDebugInfoChars(1000, new long[]{0, 500}, new long[]{199, 509}, 0, 0, 0, line1, new char[11]);
        assertEquals("[.].[].....", new String(line1)); // a one-char area keeps both brackets
        // read mark ',' when cached, 'i' when not; play mark '; the 0..1 mark '*' or a combined symbol
        assertEquals(".,.*....'..", line2(100, 800, 0.3));
        // read 300 falls in the gap, so it shows uncached; play 800 and 0.8 share char 8 and show
        // one combined symbol.
        assertEquals("...i...._..", line2(300, 800, 0.8));
        // read 510 and play 500 share char 5, and the value 1 lands on the last char, 10.
        assertEquals(".....;....*", line2(510, 500, 1)); // one past an area's end counts as cached
        assertEquals(".....+.....", line2(510, 500, 0.5));
        // 0 lands on char 0; read and play both at 900, outside any area, share char 9.
        assertEquals("*........i.", line2(900, 900, 0));
    }

    @Test
    public void shortensSources() {
        assertEquals("http..mp4", Util8.getShortSourceString(Uri.parse("http://h/media/movie.mp4")));
        assertEquals("file..234", Util8.getShortSourceString(Uri.parse("file:///c/0.100.1234.v2.exo")));
        // A path this short is kept as it is after the scheme.
        assertEquals("http..ab", Util8.getShortSourceString(Uri.parse("http://h/ab")));
        // The DataSpec's fields are 7 absolute position, 5 position and 9 length, appended in that
        // order of labels.
        assertEquals("http..mp4; pos=5; absPos=7; length=9",
                Util8.getShortSourceString(new DataSpec(Uri.parse("http://h/movie.mp4"), 7, 5, 9, null, 0)));
    }

    private static String line2(long read, long play, double exo01) {
        char[] line2 = new char[11];
        // Only line2 is returned; line1 is discarded.
        Util8.getBufferingDebugInfoChars(1000, new long[]{0, 500}, new long[]{199, 509}, read, play, exo01, new char[11], line2);
        return new String(line2);
    }

    private static String range(Cache cache, long left, long right) {
        ArrayList<ArrayList<CacheSpan>> areas = new ArrayList<>();
        // The returned count comes first, then the positions of the spans that were appended.
        return Util8.getContiguousCachedAreasRange(cache, "k", left, right, areas) + " " + positions(areas);
    }

    private static String positions(List<ArrayList<CacheSpan>> areas) {
        List<List<Long>> out = new ArrayList<>();
        for (List<CacheSpan> area : areas) {
            List<Long> p = new ArrayList<>();
            area.forEach(s -> p.add(s.position));
            out.add(p);
        }
        return out.toString();
    }

    static void put(Cache cache, String key, long position, long length) throws Exception {
        // Reserves a file for the span, sizes it to length, then commits it so it appears among
        // the cached spans.
        cache.commitFile(fill(cache.startFile(key, position, length), length));
    }

    static File fill(File f, long length) throws Exception {
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(length); // sparse: nothing is written
        }
        return f;
    }
}
