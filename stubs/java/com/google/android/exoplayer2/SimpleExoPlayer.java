/*
 * Stand-in for ExoPlayer's SimpleExoPlayer, written for this project: a plain engine that decodes
 * and draws nothing, but loads the media through the project's DataSource, Extractor and
 * LoadControl for real, and runs a playback clock in real time.
 *
 * Threads: events go to a Handler of the looper of the thread that made the player (the main
 * looper when it has none). One loader thread runs the loads one after another; a clock thread
 * ticks every TICK_MS to move the state (READY, rebuffering, ENDED) and free the played bytes. The
 * fields are guarded by one small lock, held only to read or change them and to post events: the
 * LoadControl, the DataSource and the extractor are never called under it, so the getters can be
 * called from any thread and never wait for the engine's work.
 */
package com.google.android.exoplayer2;

import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelections;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.Allocation;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class SimpleExoPlayer implements ExoPlayer {

    /** Video events, delivered like the EventListener's. */
    public interface VideoListener {

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();

        void onVideoTracksDisabled();
    }

    private static final long TICK_MS = 10;
    private static final long LOAD_POLL_MS = 30;
    private static final int MANIFEST_READ_LENGTH = 4096;

    private final TrackSelector<?> trackSelector;
    private final LoadControl loadControl;
    private final Renderer[] renderers = {new TypeRenderer(C.TRACK_TYPE_VIDEO), new TypeRenderer(C.TRACK_TYPE_AUDIO)};
    private final Handler eventHandler;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService loader = Executors.newSingleThreadExecutor(threads("Loader"));
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(threads("Clock"));
    /** The loaded bytes not played yet, in loading order. */
    private final ConcurrentLinkedQueue<Chunk> heldChunks = new ConcurrentLinkedQueue<>();

    private volatile VideoListener videoListener;
    private volatile Surface surface;
    private volatile float volume = 1f;
    private volatile boolean released;

    private final Object lock = new Object();
    // Guarded by lock.
    private MediaSource source;
    private Mp4Extractor extractor;
    private int prepareId;
    /** Changes on prepare, seek, stop, release and error, to drop decisions made before them. */
    private int epoch;
    /** The running (or queued) load, or null. */
    private Load load;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean loading;
    private boolean rebuffering;
    private boolean renderedFirstFrame;
    /** The header of the media (or the manifest of an adaptive stream) has been read. */
    private boolean headerRead;
    private boolean tracksSelected;
    private boolean loadedAll;
    private long durationUs = C.TIME_UNSET;
    private long bufferedUs;
    /** The position at positionNanos; the clock adds to it while it runs. */
    private long positionUs;
    private long positionNanos;
    private float speed = 1f;
    private Format videoFormat;

    SimpleExoPlayer(TrackSelector<?> trackSelector, LoadControl loadControl) {
        this.trackSelector = trackSelector != null ? trackSelector : new DefaultTrackSelector(null, null);
        this.loadControl = loadControl;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        eventHandler = new Handler(looper);
        clock.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    // Player methods.

    @Override
    public void addListener(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /** Sets the video listener; null clears it. */
    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    /** Stored only: nothing is drawn. */
    public void setVideoSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * Calls loadControl.onPrepared() on the calling thread, goes BUFFERING at position 0 and starts
     * loading the source.
     */
    @Override
    public void prepare(MediaSource mediaSource) {
        synchronized (lock) {
            if (released) {
                return;
            }
            cancelLoadLocked();
        }
        releaseHeldChunks();
        loadControl.onPrepared();
        synchronized (lock) {
            if (released) {
                return;
            }
            setStateLocked(STATE_BUFFERING);
            prepareId++;
            source = mediaSource;
            extractor = null;
            headerRead = false;
            tracksSelected = false;
            loadedAll = false;
            rebuffering = false;
            renderedFirstFrame = false;
            durationUs = C.TIME_UNSET;
            videoFormat = null;
            bufferedUs = 0;
            positionUs = 0;
            positionNanos = System.nanoTime();
            startLoadLocked(0);
        }
    }

    @Override
    public void setPlayWhenReady(final boolean playWhenReady) {
        synchronized (lock) {
            if (this.playWhenReady == playWhenReady) {
                return;
            }
            rebaseLocked();
            this.playWhenReady = playWhenReady;
            final int s = state;
            postEvent(l -> l.onPlayerStateChanged(playWhenReady, s));
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        synchronized (lock) {
            return playWhenReady;
        }
    }

    /**
     * Sets the position at once and fires onPositionDiscontinuity. A prepared progressive media is
     * then loaded again from the keyframe at or before the position, BUFFERING until it is ready.
     */
    @Override
    public void seekTo(long positionMs) {
        synchronized (lock) {
            if (released) {
                return;
            }
            long p = Math.max(0, Math.min(positionMs, Long.MAX_VALUE / 1000)) * 1000;
            if (durationUs != C.TIME_UNSET) {
                p = Math.min(p, durationUs);
            }
            rebaseLocked();
            positionUs = p;
            postEvent(l -> l.onPositionDiscontinuity());
            if (source != null && source.getExtractorsFactory() != null && state != STATE_IDLE) {
                cancelLoadLocked();
                setStateLocked(STATE_BUFFERING);
                positionUs = p;
                rebuffering = false;
                loadedAll = false;
                bufferedUs = p;
                startLoadLocked(p);
            }
        }
        releaseHeldChunks();
    }

    /** Cancels the load, goes IDLE keeping the position, then calls loadControl.onStopped(). */
    @Override
    public void stop() {
        synchronized (lock) {
            if (released) {
                return;
            }
            cancelLoadLocked();
            setStateLocked(STATE_IDLE);
            setLoadingLocked(false);
        }
        releaseHeldChunks();
        loadControl.onStopped();
    }

    /** Cancels the load, calls loadControl.onReleased() and ends the threads; no event follows. */
    @Override
    public void release() {
        synchronized (lock) {
            if (released) {
                return;
            }
            released = true;
            cancelLoadLocked();
        }
        releaseHeldChunks();
        loadControl.onReleased();
        clock.shutdown();
        // The cancelled load still closes its source on the loader thread, then the thread ends.
        loader.shutdown();
    }

    @Override
    public int getPlaybackState() {
        synchronized (lock) {
            return state;
        }
    }

    @Override
    public long getDuration() {
        synchronized (lock) {
            return durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
        }
    }

    @Override
    public long getCurrentPosition() {
        synchronized (lock) {
            return positionUsLocked() / 1000;
        }
    }

    @Override
    public long getBufferedPosition() {
        synchronized (lock) {
            long p = positionUsLocked();
            if (durationUs == C.TIME_UNSET) {
                return p / 1000;
            }
            return Math.max(p, loadedAll ? durationUs : bufferedUs) / 1000;
        }
    }

    @Override
    public int getBufferedPercentage() {
        synchronized (lock) {
            if (durationUs == C.TIME_UNSET || durationUs <= 0) {
                return 0;
            }
            long b = Math.max(positionUsLocked(), loadedAll ? durationUs : bufferedUs);
            return (int) Math.min(100, b * 100 / durationUs);
        }
    }

    /**
     * Stored only: ExoPlayer's SimpleExoPlayer passes the volume to its audio renderer, but
     * nothing is played here.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    /** Sets the speed of the playback clock; the position stays continuous. */
    public void setPlaybackParams(PlaybackParams params) {
        float s = params.getSpeed();
        synchronized (lock) {
            rebaseLocked();
            speed = s;
        }
    }

    /** 2: a video and an audio renderer. */
    public int getRendererCount() {
        return renderers.length;
    }

    /** The video format of the prepared media, or null before its header is read or without video. */
    public Format getVideoFormat() {
        synchronized (lock) {
            return videoFormat;
        }
    }

    // State, under the lock.

    private boolean clockRunningLocked() {
        // While the duration is unknown the position never moves, so an adaptive stream stays at
        // 0; ExoPlayer plays media of unknown duration.
        return playWhenReady && state == STATE_READY && durationUs != C.TIME_UNSET;
    }

    /** The position, which never passes the buffered position nor the duration. */
    private long positionUsLocked() {
        if (!clockRunningLocked()) {
            return positionUs;
        }
        long p = positionUs + (long) ((System.nanoTime() - positionNanos) / 1000 * (double) speed);
        long limit = loadedAll ? durationUs : Math.min(bufferedUs, durationUs);
        return Math.max(positionUs, Math.min(p, limit));
    }

    /** Fixes the position as it is now, before something the clock depends on changes. */
    private void rebaseLocked() {
        positionUs = positionUsLocked();
        positionNanos = System.nanoTime();
    }

    private void setStateLocked(final int newState) {
        if (state == newState) {
            return;
        }
        rebaseLocked();
        state = newState;
        final boolean pwr = playWhenReady;
        postEvent(l -> l.onPlayerStateChanged(pwr, newState));
    }

    private void setLoadingLocked(final boolean isLoading) {
        if (loading == isLoading) {
            return;
        }
        loading = isLoading;
        postEvent(l -> l.onLoadingChanged(isLoading));
    }

    private long bufferedDurationUsLocked() {
        return Math.max(0, bufferedUs - positionUsLocked());
    }

    private void startLoadLocked(long startPositionUs) {
        final Load l = new Load(prepareId, source, startPositionUs);
        load = l;
        loader.execute(new Runnable() {
            @Override
            public void run() {
                runLoad(l);
            }
        });
    }

    /** Does not wait: the loader notices the flag (or the interrupt), closes the source and ends. */
    private void cancelLoadLocked() {
        epoch++;
        if (load != null) {
            load.cancelled = true;
            if (load.thread != null) {
                load.thread.interrupt();
            }
            load = null;
        }
    }

    // Events.

    private interface EventCall {
        void call(EventListener listener);
    }

    private interface VideoCall {
        void call(VideoListener listener);
    }

    private void postEvent(final EventCall call) {
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                for (EventListener listener : listeners) {
                    call.call(listener);
                }
            }
        });
    }

    private void postVideoEvent(final VideoCall call) {
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                VideoListener listener = videoListener;
                if (!released && listener != null) {
                    call.call(listener);
                }
            }
        });
    }

    // The clock thread.

    private void tick() {
        try {
            boolean checkReady;
            boolean ready;
            long bufferedDurationUs;
            boolean wasRebuffering;
            int tickEpoch;
            synchronized (lock) {
                if (released) {
                    return;
                }
                checkReady = state == STATE_BUFFERING && headerRead;
                ready = loadedAll;
                bufferedDurationUs = bufferedDurationUsLocked();
                wasRebuffering = rebuffering;
                tickEpoch = epoch;
            }
            if (checkReady && !ready) {
                ready = loadControl.shouldStartPlayback(bufferedDurationUs, wasRebuffering);
            }
            long playedUs;
            boolean ended;
            synchronized (lock) {
                if (released) {
                    return;
                }
                if (checkReady && ready && tickEpoch == epoch && state == STATE_BUFFERING) {
                    setStateLocked(STATE_READY);
                    // Fired with or without a surface; ExoPlayer fires it only once a frame is
                    // drawn to a surface.
                    if (!renderedFirstFrame && videoFormat != null) {
                        renderedFirstFrame = true;
                        postVideoEvent(v -> v.onRenderedFirstFrame());
                    }
                }
                if (state == STATE_READY && durationUs != C.TIME_UNSET) {
                    long p = positionUsLocked();
                    if (p >= durationUs) {
                        setStateLocked(STATE_ENDED);
                        positionUs = durationUs;
                    } else if (playWhenReady && !loadedAll && p >= bufferedUs) {
                        rebuffering = true;
                        setStateLocked(STATE_BUFFERING);
                    }
                }
                playedUs = positionUsLocked();
                ended = state == STATE_ENDED;
            }
            Chunk chunk;
            while ((chunk = heldChunks.peek()) != null && (ended || chunk.endUs < playedUs)) {
                if (heldChunks.remove(chunk)) {
                    loadControl.getAllocator().release(chunk.allocation);
                }
            }
        } catch (RuntimeException e) {
            // A failing LoadControl must not stop the clock; the next tick asks again.
            e.printStackTrace();
        }
    }

    private void releaseHeldChunks() {
        Chunk chunk;
        while ((chunk = heldChunks.poll()) != null) {
            loadControl.getAllocator().release(chunk.allocation);
        }
    }

    // The loader thread.

    private void runLoad(Load load) {
        synchronized (lock) {
            if (load.cancelled) {
                return;
            }
            load.thread = Thread.currentThread();
        }
        Allocator allocator = loadControl.getAllocator();
        DataSource dataSource = null;
        Allocation filling = null;
        try {
            releaseHeldChunks();
            MediaSource source = load.source;
            Mp4Extractor ex = source.getExtractorsFactory() != null ? extractorFor(load) : null;
            if (load.cancelled) {
                return;
            }
            dataSource = source.getDataSourceFactory().createDataSource();
            long position = 0;
            if (ex != null && ex.isHeaderRead()) {
                position = ex.getPositionOfEarliestSample_NoStateChange(load.startPositionUs, true);
            } else if (ex != null) {
                ex.resetFeed();
            }
            Uri uri = source.getUri();
            dataSource.open(new DataSpec(uri, position, position, C.LENGTH_UNSET, uri.toString(), 0));
            setLoading(load, true);
            if (ex == null) {
                readManifest(load, dataSource);
                closeQuietly(load, dataSource);
                dataSource = null;
                onLoadCompleted(load);
                return;
            }

            SampleCursor cursor = null;
            if (ex.isHeaderRead()) {
                onHeaderRead(load, ex);
                cursor = new SampleCursor(ex, position, load.startPositionUs);
            }
            long readPosition = position;
            int chunkLength = allocator.getIndividualAllocationLength();
            int filled = 0;
            long endUs = -1;
            while (!load.cancelled) {
                if (filling == null) {
                    if (cursor != null) {
                        boolean more = loadControl.shouldContinueLoading(getBufferedDurationUs());
                        setLoading(load, more);
                        if (!more) {
                            sleep(LOAD_POLL_MS);
                            continue;
                        }
                    }
                    filling = allocator.allocate();
                    filled = 0;
                }
                int read = dataSource.read(filling.data, filling.offset + filled, chunkLength - filled);
                if (read == C.RESULT_END_OF_INPUT) {
                    break;
                }
                if (cursor == null && ex.feed(filling.data, filling.offset + filled, read)) {
                    onHeaderRead(load, ex);
                    cursor = new SampleCursor(ex, 0, load.startPositionUs);
                }
                filled += read;
                readPosition += read;
                if (cursor != null) {
                    endUs = cursor.advance(readPosition);
                    setBufferedUs(load, endUs);
                }
                if (filled == chunkLength) {
                    heldChunks.add(new Chunk(filling, endUs));
                    filling = null;
                }
            }
            if (load.cancelled) {
                return;
            }
            if (cursor == null) {
                throw new IOException("end of the file before the end of its moov box");
            }
            if (filling != null) {
                heldChunks.add(new Chunk(filling, ex.getDurationUs()));
                filling = null;
            }
            closeQuietly(load, dataSource);
            dataSource = null;
            onLoadCompleted(load);
        } catch (Throwable e) {
            // Also an Error (e.g. a class missing at run time), so the player reports it.
            onLoadError(load, e);
        } finally {
            if (filling != null) {
                allocator.release(filling);
            }
            if (dataSource != null) {
                closeQuietly(load, dataSource);
            }
            synchronized (lock) {
                load.thread = null;
            }
            Thread.interrupted();
            if (load.cancelled) {
                releaseHeldChunks();
            }
        }
    }

    /** The extractor of the prepare that the load belongs to; made once per prepare. */
    private Mp4Extractor extractorFor(Load load) throws IOException {
        synchronized (lock) {
            if (load.prepareId == prepareId && extractor != null) {
                return extractor;
            }
        }
        // Only the factory's first extractor is tried, and it must be MP4; ExoPlayer sniffs each
        // extractor the factory makes.
        Extractor created = load.source.getExtractorsFactory().createExtractors()[0];
        if (!(created instanceof Mp4Extractor)) {
            throw new IOException("the stand-in player parses MP4 only, not with " + created);
        }
        synchronized (lock) {
            if (load.prepareId == prepareId && extractor == null) {
                extractor = (Mp4Extractor) created;
            }
        }
        return (Mp4Extractor) created;
    }

    private void readManifest(Load load, DataSource dataSource) throws IOException {
        byte[] buffer = new byte[MANIFEST_READ_LENGTH];
        while (!load.cancelled && dataSource.read(buffer, 0, buffer.length) != C.RESULT_END_OF_INPUT) {
            // The manifest is fetched whole and not parsed.
        }
        synchronized (lock) {
            if (load != this.load) {
                return;
            }
            headerRead = true;
            postEvent(l -> l.onTimelineChanged(new Timeline(C.TIME_UNSET), null));
        }
    }

    /**
     * Once per prepare, reports the header read by the extractor: the timeline and video events,
     * then loadControl.onTracksSelected (redone by the next load if this one is cancelled first).
     */
    private void onHeaderRead(Load load, Mp4Extractor ex) {
        final Format format = ex.getVideoFormat();
        final long d = ex.getDurationUs();
        List<Mp4Extractor.Track> tracks = ex.getTracks();
        synchronized (lock) {
            if (load != this.load || tracksSelected) {
                return;
            }
            if (!headerRead) {
                headerRead = true;
                durationUs = d;
                videoFormat = format;
                positionUs = Math.min(positionUs, d);
                postEvent(l -> l.onTimelineChanged(new Timeline(d), null));
                if (format != null) {
                    // Rotation 0 and pixel ratio 1 are fixed here; ExoPlayer reports the values of
                    // the video format.
                    postVideoEvent(v -> v.onVideoSizeChanged(format.width, format.height, 0, 1f));
                }
            }
        }
        int[] trackTypes = new int[tracks.size()];
        for (int i = 0; i < trackTypes.length; i++) {
            trackTypes[i] = tracks.get(i).type;
        }
        TrackGroupArray groups = new TrackGroupArray(trackTypes);
        TrackSelections<?> selections = trackSelector.selectTracks(renderers, groups);
        if (load.cancelled) {
            return;
        }
        loadControl.onTracksSelected(renderers, groups, selections);
        synchronized (lock) {
            if (load.prepareId == prepareId) {
                tracksSelected = true;
            }
        }
    }

    private long getBufferedDurationUs() {
        synchronized (lock) {
            return bufferedDurationUsLocked();
        }
    }

    private void setLoading(Load load, boolean isLoading) {
        synchronized (lock) {
            if (load == this.load) {
                setLoadingLocked(isLoading);
            }
        }
    }

    private void setBufferedUs(Load load, long us) {
        synchronized (lock) {
            if (load == this.load) {
                rebaseLocked();
                bufferedUs = us;
            }
        }
    }

    private void onLoadCompleted(Load load) {
        synchronized (lock) {
            if (load != this.load) {
                return;
            }
            this.load = null;
            rebaseLocked();
            loadedAll = true;
            if (durationUs != C.TIME_UNSET) {
                bufferedUs = durationUs;
            }
            setLoadingLocked(false);
        }
    }

    /**
     * Unless the load was cancelled: onPlayerError, IDLE, not loading, then (on the loader thread)
     * loadControl.onStopped() and the source's onLoadError.
     */
    private void onLoadError(Load load, Throwable e) {
        final IOException error = e instanceof IOException ? (IOException) e : new IOException(e);
        synchronized (lock) {
            if (load != this.load || released) {
                return;
            }
            cancelLoadLocked();
            postEvent(l -> l.onPlayerError(ExoPlaybackException.createForSource(error)));
            setStateLocked(STATE_IDLE);
            setLoadingLocked(false);
        }
        loadControl.onStopped();
        load.source.onLoadError(error);
    }

    private void closeQuietly(Load load, DataSource dataSource) {
        synchronized (lock) {
            load.thread = null;
        }
        Thread.interrupted();
        try {
            dataSource.close();
        } catch (Exception e) {
            // Nothing to do: the bytes wanted were read, or the load ends anyway.
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // A cancel: the loop checks the flag.
        }
    }

    private static ThreadFactory threads(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ExoPlayerStandIn:" + name);
                t.setDaemon(true);
                return t;
            }
        };
    }

    // Helpers.

    private static final class TypeRenderer implements Renderer {

        private final int trackType;

        TypeRenderer(int trackType) {
            this.trackType = trackType;
        }

        @Override
        public int getTrackType() {
            return trackType;
        }
    }

    private static final class Load {

        final int prepareId;
        final MediaSource source;
        final long startPositionUs;
        volatile boolean cancelled;
        /** The loader thread while it may be interrupted; guarded by the player's lock. */
        Thread thread;

        Load(int prepareId, MediaSource source, long startPositionUs) {
            this.prepareId = prepareId;
            this.source = source;
            this.startPositionUs = startPositionUs;
        }
    }

    /** Loaded bytes, held until the media time endUs has been played (-1: header bytes only). */
    private static final class Chunk {

        final Allocation allocation;
        final long endUs;

        Chunk(Allocation allocation, long endUs) {
            this.allocation = allocation;
            this.endUs = endUs;
        }
    }

    /** Which samples of each track have been read whole, to tell the buffered position. */
    private static final class SampleCursor {

        private final List<Mp4Extractor.Track> tracks;
        private final int[] next;
        private final long durationUs;
        private final long startPositionUs;

        SampleCursor(Mp4Extractor extractor, long startOffset, long startPositionUs) {
            this.tracks = extractor.getTracks();
            this.durationUs = extractor.getDurationUs();
            this.startPositionUs = startPositionUs;
            next = new int[tracks.size()];
            for (int t = 0; t < next.length; t++) {
                long[] offsets = tracks.get(t).offsets;
                while (next[t] < offsets.length && offsets[next[t]] < startOffset) {
                    next[t]++;
                }
            }
        }

        /** The buffered position once the bytes before readPosition have been read. */
        long advance(long readPosition) {
            long buffered = durationUs;
            for (int t = 0; t < next.length; t++) {
                Mp4Extractor.Track track = tracks.get(t);
                int count = track.offsets.length;
                while (next[t] < count && track.offsets[next[t]] + track.sizes[next[t]] <= readPosition) {
                    next[t]++;
                }
                if (next[t] < count) {
                    buffered = Math.min(buffered, track.timesUs[next[t]]);
                }
            }
            return Math.min(durationUs, Math.max(buffered, startPositionUs));
        }
    }
}
