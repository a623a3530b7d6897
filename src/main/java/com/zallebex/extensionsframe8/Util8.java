/*
 * Groups the cached byte spans of one ExoPlayer cache key into runs of byte-adjacent spans and
 * trims those runs to a byte window. It also renders the cached areas, read position and play
 * position as two character bars for buffering debug output. getContiguousCachedAreasRange chains
 * the grouping and trimming steps, and both work on the caller's list in place. The other methods
 * format data sources, threads, megabyte sizes and percentages as short strings for logs.
 */
package com.zallebex.extensionsframe8;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;

import java.util.ArrayList;
import java.util.NavigableSet;

public final class Util8 {

    //Returns the number of groups.
    public static int getContiguousCachedAreas(Cache cache, String key,
                                               ArrayList<ArrayList<CacheSpan>> result) {
        // Appends groups to result without clearing it and returns only the number added here.
        // Spans are taken in the set's order. For example, spans at 0 (length 100), 100 (length
        // 50) and 300 (length 10) give the groups [0,100] and [300], and the count is 2.
        int groupCount = 0;
        NavigableSet<CacheSpan> cachedSpans = cache.getCachedSpans(key);
        if (cachedSpans != null) {
            int size = cachedSpans.size();
            if (size > 0) {
                groupCount++;
                if (size == 1) {
                    result.add(new ArrayList<>(1));
                    result.get(result.size() - 1).add(cachedSpans.first());
                } else {
                    ArrayList<CacheSpan> currentContiguousArea = new ArrayList<>();
                    // Taking the first span out of the set before the loop means iteration starts
                    // at the second span, so the first span is not compared with itself.
                    CacheSpan prevSpan = cachedSpans.pollFirst();
                    currentContiguousArea.add(prevSpan);
                    result.add(currentContiguousArea);
                    for (CacheSpan span : cachedSpans) {
                        // A span joins the current group only if it starts exactly where the
                        // previous span ends. Any gap or overlap starts a new group.
                        if (span.position == prevSpan.position + prevSpan.length) {
                            prevSpan = span;
                            currentContiguousArea.add(span);
                        } else {
                            prevSpan = span;
                            currentContiguousArea = new ArrayList<>();
                            currentContiguousArea.add(span);
                            result.add(currentContiguousArea);
                            groupCount++;
                        }
                    }
                }
            }
        }
        return groupCount;
    }

    public static ArrayList<ArrayList<CacheSpan>> getContiguousCachedAreas(Cache cache, String key) {
        ArrayList<ArrayList<CacheSpan>> result = new ArrayList<>();
        getContiguousCachedAreas(cache, key, result);
        return result;
    }

    /**
     * Drops areas from the front while the area's last byte is at or before
     * leftmostTouchedByteExcl, and drops areas from the back while the area's first byte is after
     * rightmostTouchedByteIncl. A limit of -1 disables that side. For example, with areas [0..149]
     * and [300..309], left 149 and right 200, both areas are removed and 0 is returned. Trimming
     * stops at the first area kept on each side, so the list is assumed to be in ascending order.
     */
    public static int filterContiguousCachedAreasRange(long leftmostTouchedByteExcl, long rightmostTouchedByteIncl,
                                                       ArrayList<ArrayList<CacheSpan>> contiguousAreas) {
        // The limits are checked against each other only when a right limit is given.
        if (rightmostTouchedByteIncl != -1 && leftmostTouchedByteExcl > rightmostTouchedByteIncl) {
            throw new IllegalArgumentException("leftmostTouchedByteExcl=" + leftmostTouchedByteExcl +
                    " > rightmostTouchedByteIncl=" + rightmostTouchedByteIncl);
        }

        int numContiguousAreas = contiguousAreas.size();
        if (leftmostTouchedByteExcl != -1) {
            while (numContiguousAreas > 0) {
                ArrayList<CacheSpan> curArea = contiguousAreas.get(0);
                int curAreaArraySize = curArea.size();
                CacheSpan curEndSpan = curArea.get(curAreaArraySize - 1);
                long curAreaEndByte = curEndSpan.position + curEndSpan.length - 1;
                if (curAreaEndByte > leftmostTouchedByteExcl)
                    break;

                numContiguousAreas--;
                contiguousAreas.remove(0);
            }
        }

        if (rightmostTouchedByteIncl != -1) {
            while (numContiguousAreas > 0) {
                CacheSpan curStartSpan = contiguousAreas.get(numContiguousAreas - 1).get(0);
                long curAreaStartByte = curStartSpan.position;
                if (curAreaStartByte <= rightmostTouchedByteIncl)
                    break;

                numContiguousAreas--;
                contiguousAreas.remove(numContiguousAreas);
            }
        }

        return numContiguousAreas;
    }

    //leftmostTouchedByteExcl == -1 means no left limit
    //rightmostTouchedByte == -1 means no right limit
    public static int getContiguousCachedAreasRange(Cache cache, String key,
                                                    long leftmostTouchedByteExcl, long rightmostTouchedByte,
                                                    ArrayList<ArrayList<CacheSpan>> contiguousAreas) {
        getContiguousCachedAreas(cache, key, contiguousAreas);
        // The count returned covers the whole list, including any areas the caller had in it
        // before the call.
        return filterContiguousCachedAreasRange(leftmostTouchedByteExcl, rightmostTouchedByte, contiguousAreas);
    }

    public static void getBufferingDebugInfoChars(double contentLength, long[] contiguousCachedAreasStart,
                                                  long[] contiguousCachedAreasEnd, long readPosByte,
                                                  long playPosByte, double playPosExo01, char[] line1, char[] line2) {
        //line1: [..[..]...].....
        //Not exactly correct as it shows the rounded value by not exactly correct "char" style.
        int numAreas = contiguousCachedAreasStart.length;
        int numChars = line1.length;
        int i;
        for (i = 0; i < numChars; i++)
            line1[i] = '.';

        for (i = 0; i < numAreas; i++) {
            // Maps a byte to a character index as byte / contentLength * (numChars - 1), then
            // rounds. With contentLength 1000 and 11 chars, byte 500 maps to index 5.
            int lPos = (int) (Math.round(contiguousCachedAreasStart[i] / contentLength * (numChars - 1)));
            int rPos = (int) (Math.round(contiguousCachedAreasEnd[i] / contentLength * (numChars - 1)));
            // When an area maps to one character, '[' moves one place left if that place is free,
            // so both brackets show.
            if (lPos == rPos && lPos > 0 && line1[lPos - 1] == '.')
                lPos--;
            // Later areas overwrite the bracket characters of earlier areas that map to the same
            // places.
            line1[lPos] = '[';
            line1[rPos] = ']';
        }

        //line2: .;......'......
        //Not exactly correct as it shows the rounded value by not exact "char" style.
        for (i = 0; i < numChars; i++)
            line2[i] = '.';

        int readPosChar = (int) (Math.round(readPosByte / contentLength * (double) (numChars - 1)));
        int playPosChar = (int) (Math.round(playPosByte / contentLength * (double) (numChars - 1)));
        // The play position is drawn first, so the read marker can overwrite it when both map to
        // the same character.
        line2[playPosChar] = '\'';

        char lastReadChar = 'i';
        char c = 'i';
        for (i = 0; i < numAreas; i++) {
            // A read position up to one byte past an area's end still counts as cached.
            if (contiguousCachedAreasStart[i] <= readPosByte && readPosByte <= contiguousCachedAreasEnd[i] + 1) {
                lastReadChar = ',';
                c = ';';
                break;
            }
        }
        // The read marker is ',' when the position is cached and 'i' when it is not. If the marker
        // falls on the play position's character, ';' is used when cached and 'i' when not.
        line2[readPosChar] = readPosChar != playPosChar ? lastReadChar : c;

        // This marker comes from a 0..1 fraction and merges with what is already drawn: '.'
        // becomes '*', the play mark becomes '_', and ';' becomes '+'. Characters not tested, such
        // as ',' or 'i', stay as they are.
        int playPos3Char = (int) (Math.round((double) (numChars - 1) * playPosExo01));
        if (line2[playPos3Char] == '.') {
            line2[playPos3Char] = '*';
        } else if (line2[playPos3Char] == '|') {
            line2[playPos3Char] = '/';
        } else if (line2[playPos3Char] == '\'') {
            line2[playPos3Char] = '_';
        } else if (line2[playPos3Char] == ':') {
            line2[playPos3Char] = '-';
        } else if (line2[playPos3Char] == ';') {
            line2[playPos3Char] = '+';
        } else if (line2[playPos3Char] == '=') {
            line2[playPos3Char] = '&';
        }
    }

    public static String getThreadString() {
        // Puts the thread name and numeric id side by side so log lines from threads with the same
        // name can be told apart.
        return Thread.currentThread().getName() + "; ThreadID=" + Thread.currentThread().getId();
    }

    public static String getShortSourceString(DataSpec dataSpec) {
        return getShortSourceString(dataSpec.uri) + "; pos=" + dataSpec.position +
                "; absPos=" + dataSpec.absoluteStreamPosition + "; length=" + dataSpec.length;
    }

    public static String getShortSourceString(DataSource dataSource) {
        // Uses toString only when the source has no Uri.
        return dataSource.getUri() == null ? dataSource.toString() : getShortSourceString(dataSource.getUri());
    }

    //Only shows the scheme and the last three characters of the file name
    public static String getShortSourceString(Uri uri) {
        // For example, a path ending in "12345.v2.exo" with scheme "http" gives "http..345".
        String file = uri.getLastPathSegment().replace(".v2.exo", "");
        // The lower bound of zero keeps the whole name when it is shorter than three characters.
        file = file.substring(Math.max(0, file.length() - 3));
        return uri.getScheme() + ".." + file;
    }

    public static double toMBDouble(double sizeInByte) {
        // Divides by 2^20 bytes per megabyte.
        return sizeInByte / 1048576;
    }

    public static long toMBLong(double sizeInByte) {
        return (long) (sizeInByte / 1048576);
    }

    public static String toPercent(double value, double out_of) {
        return toPercent(value, out_of, 0);
    }

    public static String toPercent(double value, double out_of, int decPlaces) {
        // The pattern is built from decPlaces, so 2 gives "%.2f". Formatting follows the default
        // locale.
        return String.format("%." + decPlaces + "f", Util8.toPercentDouble(value, out_of)) + "%";
    }

    public static double toPercentDouble(double value, double out_of) {
        return ((value) / (out_of)) * 100;
    }

    public static String toMB(double sizeInByte) {
        // Casting to long drops fractional bytes before formatting.
        return toMB((long) sizeInByte);
    }

    public static String toMB(double sizeInByte, int decPlaces) {
        return toMB((long) sizeInByte, decPlaces);
    }

    public static String toMB(long sizeInByte) {
        return toMB(sizeInByte, 6);
    }

    public static String toMB(Long sizeInByte) {
        // A null size gives the text "null" rather than being unboxed.
        return sizeInByte == null ? "null" : toMB(sizeInByte, 6);
    }

    //Small difference: rounds instead of floor.
    public static String toMB(long sizeInByte, int decPlaces) {
        // A decPlaces of zero or less rounds to whole megabytes, so 1572864 bytes (1.5 MB) gives
        // "2". A decPlaces of 2 gives "1.50" instead.
        return decPlaces <= 0 ? String.format("%d", Math.round(Util8.toMBDouble(sizeInByte)))
                : String.format("%." + decPlaces + "f", Util8.toMBDouble(sizeInByte));
    }

    public static boolean bitMaskContainsFlag(int bitMask, int flag) {
        // True when any bit of flag is set in bitMask, so a flag of 0 always gives false.
        return (bitMask & flag) != 0;
    }
}
