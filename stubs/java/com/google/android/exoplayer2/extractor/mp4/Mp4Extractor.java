/*
 * Stand-in for ExoPlayer's Mp4Extractor, written for this project: reads the header (moov box) of
 * a faststart MP4 fed to it from the start of the file, and gives the duration, the video format
 * and the sample tables of its audio and video tracks. The moov box is parsed with isoparser.
 */
package com.google.android.exoplayer2.extractor.mp4;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.Extractor;

import org.mp4parser.Box;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MediaBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.SampleSizeBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.SampleToChunkBox;
import org.mp4parser.boxes.iso14496.part12.SyncSampleBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Mp4Extractor implements Extractor {

    /** The sample table of an audio or video track, in decoding order. */
    public static final class Track {

        /** C.TRACK_TYPE_VIDEO or C.TRACK_TYPE_AUDIO. */
        public final int type;
        /** Decoding time of each sample, in microseconds from the start of the track. */
        public final long[] timesUs;
        /** Offset of each sample in the file. */
        public final long[] offsets;
        public final int[] sizes;
        /** Whether each sample is a sync sample (keyframe). */
        public final boolean[] sync;

        Track(int type, long[] timesUs, long[] offsets, int[] sizes, boolean[] sync) {
            this.type = type;
            this.timesUs = timesUs;
            this.offsets = offsets;
            this.sizes = sizes;
            this.sync = sync;
        }

        /** Index of the last sample starting at or before timeUs (0 when none does). */
        int getIndexOfSampleAt(long timeUs) {
            int index = Arrays.binarySearch(timesUs, timeUs);
            if (index < 0) {
                index = -index - 2;
            }
            return Math.max(0, index);
        }
    }

    // The header, published once: tracks first, durationUs last.
    private volatile List<Track> tracks;
    private volatile Format videoFormat;
    private volatile long durationUs = C.TIME_UNSET;
    private volatile boolean released;

    // Parsing state, used by the one thread that feeds. head holds the bytes fed from boxStart on.
    private byte[] head = new byte[4096];
    private int headLength;
    private long boxStart;
    private long bytesFed;

    /**
     * Feeds the next bytes of the file (the first call gives its first bytes). Returns true once
     * the header has been read; later calls do nothing and return true.
     *
     * @throws IOException when the file is not a faststart MP4 (mdat before moov), when the
     *     header cannot be parsed, or after release.
     */
    public boolean feed(byte[] data, int offset, int length) throws IOException {
        if (released) {
            head = null;
            throw new IOException("Mp4Extractor was released");
        }
        if (tracks != null) {
            return true;
        }
        // ExoPlayer's Mp4Extractor has no feed method; it pulls bytes through an ExtractorInput
        // and can ask the loader to seek.
        long dataStart = bytesFed;
        bytesFed += length;
        int skip = (int) Math.min(length, Math.max(0, boxStart - dataStart));
        append(data, offset + skip, length - skip);
        while (headLength >= 8) {
            long size = readUnsignedInt(head, 0);
            String type = new String(head, 4, 4, StandardCharsets.US_ASCII);
            int headerSize = 8;
            if (size == 1) {
                if (headLength < 16) {
                    return false;
                }
                size = (readUnsignedInt(head, 8) << 32) | readUnsignedInt(head, 12);
                headerSize = 16;
            }
            // ExoPlayer's Mp4Extractor reads such files by seeking past mdat to the moov box; this
            // stub throws instead.
            if (type.equals("mdat")) {
                throw new IOException("not a faststart MP4: mdat comes before moov");
            }
            if (size < headerSize) {
                throw new IOException("no moov box found (box '" + type + "' of size " + size + " at " + boxStart + ")");
            }
            if (type.equals("moov")) {
                if (size > Integer.MAX_VALUE - 16) {
                    throw new IOException("moov box too large: " + size);
                }
                if (headLength < size) {
                    return false;
                }
                parseMoov(head, (int) size);
                head = null;
                return true;
            }
            boxStart += size;
            int drop = (int) Math.min(headLength, size);
            System.arraycopy(head, drop, head, 0, headLength - drop);
            headLength -= drop;
        }
        return false;
    }

    /**
     * Makes the next feed start again from the first byte of the file, dropping a header read in
     * part. Does nothing once the header has been read.
     */
    public void resetFeed() {
        if (tracks == null && !released) {
            head = new byte[4096];
            headLength = 0;
            boxStart = 0;
            bytesFed = 0;
        }
    }

    /** Whether the header has been read. */
    public boolean isHeaderRead() {
        return durationUs != C.TIME_UNSET;
    }

    /**
     * Duration from the movie header (else that of the longest track), or C.TIME_UNSET before the
     * header has been read.
     */
    public long getDurationUs() {
        return durationUs;
    }

    /** The format of the video track, or null when there is none or before the header is read. */
    public Format getVideoFormat() {
        return videoFormat;
    }

    /** The audio and video tracks (an empty list before the header has been read). */
    public List<Track> getTracks() {
        List<Track> t = tracks;
        return t == null ? Collections.<Track>emptyList() : t;
    }

    /**
     * The smallest byte offset among each track's sample at positionUs (the last sample starting
     * at or before it), or, with useLastKeyframe, among each track's last sync sample at or before
     * that sample. Returns -1 before the header has been read.
     */
    public long getPositionOfEarliestSample_NoStateChange(long positionUs, boolean useLastKeyframe) {
        List<Track> t = tracks;
        if (t == null) {
            return -1;
        }
        long earliest = Long.MAX_VALUE;
        for (Track track : t) {
            int index = track.getIndexOfSampleAt(positionUs);
            if (useLastKeyframe) {
                while (index > 0 && !track.sync[index]) {
                    index--;
                }
            }
            earliest = Math.min(earliest, track.offsets[index]);
        }
        return earliest;
    }

    /** Frees the parsing buffer; the header already read stays readable. */
    @Override
    public void release() {
        released = true;
    }

    private void append(byte[] data, int offset, int length) {
        if (headLength + length > head.length) {
            head = Arrays.copyOf(head, Math.max(head.length * 2, headLength + length));
        }
        System.arraycopy(data, offset, head, headLength, length);
        headLength += length;
    }

    private static long readUnsignedInt(byte[] b, int i) {
        return ((b[i] & 0xFFL) << 24) | ((b[i + 1] & 0xFFL) << 16) | ((b[i + 2] & 0xFFL) << 8) | (b[i + 3] & 0xFFL);
    }

    private void parseMoov(byte[] box, int length) throws IOException {
        List<Track> parsed = new ArrayList<>();
        Format video = null;
        long duration = 0;
        try (IsoFile isoFile = new IsoFile(Channels.newChannel(new ByteArrayInputStream(box, 0, length)))) {
            MovieBox moov = isoFile.getMovieBox();
            if (moov == null) {
                throw new IOException("moov box could not be parsed");
            }
            for (TrackBox trak : moov.getBoxes(TrackBox.class)) {
                MediaBox mdia = trak.getMediaBox();
                SampleTableBox stbl = trak.getSampleTableBox();
                if (mdia == null || mdia.getHandlerBox() == null || mdia.getMediaHeaderBox() == null || stbl == null) {
                    continue;
                }
                String handler = mdia.getHandlerBox().getHandlerType();
                int type = "vide".equals(handler) ? C.TRACK_TYPE_VIDEO : "soun".equals(handler) ? C.TRACK_TYPE_AUDIO : 0;
                if (type == 0) {
                    continue;
                }
                long timescale = mdia.getMediaHeaderBox().getTimescale();
                Track track = parseSampleTable(type, timescale, stbl);
                if (track == null) {
                    continue;
                }
                parsed.add(track);
                duration = Math.max(duration, mdia.getMediaHeaderBox().getDuration() * 1000000L / timescale);
                if (type == C.TRACK_TYPE_VIDEO && video == null) {
                    TrackHeaderBox tkhd = trak.getTrackHeaderBox();
                    video = new Format(getMimeType(stbl), (int) tkhd.getWidth(), (int) tkhd.getHeight());
                }
            }
            MovieHeaderBox mvhd = moov.getMovieHeaderBox();
            if (mvhd != null && mvhd.getTimescale() > 0 && mvhd.getDuration() > 0) {
                duration = mvhd.getDuration() * 1000000L / mvhd.getTimescale();
            }
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IOException("moov box could not be parsed", e);
        }
        if (parsed.isEmpty()) {
            throw new IOException("MP4 has no audio or video samples");
        }
        videoFormat = video;
        tracks = Collections.unmodifiableList(parsed);
        durationUs = Math.max(1, duration);
    }

    /** The track's sample table, or null when it has no samples. */
    private static Track parseSampleTable(int type, long timescale, SampleTableBox stbl) throws IOException {
        SampleSizeBox stsz = stbl.getSampleSizeBox();
        if (stsz == null || stsz.getSampleCount() == 0 || timescale <= 0) {
            return null;
        }
        if (stbl.getTimeToSampleBox() == null || stbl.getSampleToChunkBox() == null || stbl.getChunkOffsetBox() == null) {
            throw new IOException("incomplete sample table");
        }
        int count = (int) stsz.getSampleCount();
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) {
            sizes[i] = (int) stsz.getSampleSizeAtIndex(i);
        }

        long[] timesUs = new long[count];
        int s = 0;
        long time = 0;
        for (TimeToSampleBox.Entry entry : stbl.getTimeToSampleBox().getEntries()) {
            for (long k = 0; k < entry.getCount() && s < count; k++) {
                // Only decoding times are kept. Unlike ExoPlayer, this stub applies no composition
                // offsets (ctts) and no edit lists, so times of reordered video frames differ.
                timesUs[s++] = time * 1000000L / timescale;
                time += entry.getDelta();
            }
        }
        while (s < count) {
            timesUs[s++] = time * 1000000L / timescale;
        }

        long[] chunkOffsets = stbl.getChunkOffsetBox().getChunkOffsets();
        List<SampleToChunkBox.Entry> stsc = stbl.getSampleToChunkBox().getEntries();
        long[] offsets = new long[count];
        s = 0;
        for (int e = 0; e < stsc.size() && s < count; e++) {
            long firstChunk = stsc.get(e).getFirstChunk();
            long lastChunk = e + 1 < stsc.size() ? stsc.get(e + 1).getFirstChunk() - 1 : chunkOffsets.length;
            long samplesPerChunk = stsc.get(e).getSamplesPerChunk();
            for (long chunk = firstChunk; chunk <= lastChunk && chunk <= chunkOffsets.length && s < count; chunk++) {
                long offset = chunkOffsets[(int) chunk - 1];
                for (long k = 0; k < samplesPerChunk && s < count; k++) {
                    offsets[s] = offset;
                    offset += sizes[s];
                    s++;
                }
            }
        }
        if (s < count) {
            throw new IOException("sample table maps " + s + " of " + count + " samples to chunks");
        }

        boolean[] sync = new boolean[count];
        SyncSampleBox stss = stbl.getSyncSampleBox();
        if (stss == null) {
            Arrays.fill(sync, true);
        } else {
            for (long number : stss.getSampleNumber()) {
                if (number >= 1 && number <= count) {
                    sync[(int) number - 1] = true;
                }
            }
        }
        return new Track(type, timesUs, offsets, sizes, sync);
    }

    private static String getMimeType(SampleTableBox stbl) {
        if (stbl.getSampleDescriptionBox() == null || stbl.getSampleDescriptionBox().getBoxes().isEmpty()) {
            return null;
        }
        Box entry = stbl.getSampleDescriptionBox().getBoxes().get(0);
        switch (entry.getType()) {
            case "avc1":
            case "avc3":
                return "video/avc";
            case "hvc1":
            case "hev1":
                return "video/hevc";
            case "mp4v":
                return "video/mp4v-es";
            default:
                return null;
        }
    }
}
