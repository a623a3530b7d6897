/*
 * Stand-in for ExoPlayer's SimpleCache, written for this project: keeps the spans of each key as
 * files named <id>.<position>.<timestamp>.v2.exo in one folder, with an index in memory. One
 * monitor (this) guards the index and the hole locks; the evictor is called while holding it.
 */
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.C;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

public final class SimpleCache implements Cache {

    private final File cacheDir;
    private final CacheEvictor evictor;

    private final Map<String, TreeSet<CacheSpan>> spans = new HashMap<>();
    private final Map<String, Integer> keyIds = new HashMap<>();
    private final Map<String, Long> contentLengths = new HashMap<>();
    /** Keys whose hole is locked by startReadWrite until releaseHoleSpan. */
    private final Set<String> lockedKeys = new HashSet<>();
    /** Files handed out by startFile and not committed yet, with their key and position. */
    private final Map<File, CacheSpan> startedFiles = new HashMap<>();

    /** Creates cacheDir if missing. Files already in it are ignored: the cache starts empty. */
    public SimpleCache(File cacheDir, CacheEvictor evictor) {
        this.cacheDir = cacheDir;
        this.evictor = evictor;
        // ExoPlayer's SimpleCache indexes the span files already in the folder; this stub always
        // starts with no spans.
        cacheDir.mkdirs();
        evictor.onCacheInitialized();
    }

    @Override
    public synchronized NavigableSet<CacheSpan> getCachedSpans(String key) {
        TreeSet<CacheSpan> keySpans = spans.get(key);
        return keySpans == null ? new TreeSet<CacheSpan>() : new TreeSet<CacheSpan>(keySpans);
    }

    @Override
    public synchronized CacheSpan startReadWrite(String key, long position) throws InterruptedException {
        while (true) {
            CacheSpan span = startReadWriteNonBlocking(key, position);
            if (span != null) {
                return span;
            }
            wait();
        }
    }

    /** Like startReadWrite, but null instead of waiting. */
    private CacheSpan startReadWriteNonBlocking(String key, long position) {
        CacheSpan cached = findCachedSpan(key, position);
        if (cached != null) {
            return cached;
        }
        if (lockedKeys.contains(key)) {
            return null;
        }
        lockedKeys.add(key);
        long length = C.LENGTH_UNSET;
        TreeSet<CacheSpan> keySpans = spans.get(key);
        if (keySpans != null) {
            CacheSpan next = keySpans.higher(probe(key, position));
            if (next != null) {
                length = next.position - position;
            }
        }
        return new CacheSpan(key, position, length, false, null, System.currentTimeMillis());
    }

    /** Unlocks the hole's key and wakes waiting startReadWrite calls. A cached span is ignored. */
    @Override
    public synchronized void releaseHoleSpan(CacheSpan holeSpan) {
        // ExoPlayer's SimpleCache requires this to be the key's locked hole. This stub instead
        // ignores null and cached spans and never checks the lock.
        if (holeSpan == null || holeSpan.isCached) {
            return;
        }
        lockedKeys.remove(holeSpan.key);
        notifyAll();
    }

    @Override
    public synchronized File startFile(String key, long position, long maxLength) {
        // ExoPlayer's SimpleCache requires the key to be locked by startReadWrite here; this stub
        // does not check.
        evictor.onStartFile(this, key, position, maxLength);
        Integer id = keyIds.get(key);
        if (id == null) {
            id = keyIds.size();
            keyIds.put(key, id);
        }
        long timestamp = System.currentTimeMillis();
        File file;
        do {
            file = new File(cacheDir, id + "." + position + "." + timestamp + ".v2.exo");
            timestamp++;
        } while (file.exists() || startedFiles.containsKey(file));
        startedFiles.put(file, probe(key, position));
        return file;
    }

    /**
     * Adds the file as a span and tells the evictor. An empty file is deleted instead, and so is one
     * that would overlap a span already cached.
     */
    @Override
    public synchronized void commitFile(File file) {
        // ExoPlayer's SimpleCache also requires the key to be locked here; this stub only requires
        // a file it started.
        CacheSpan started = startedFiles.remove(file);
        if (started == null) {
            throw new IllegalStateException("File was not started by this cache: " + file);
        }
        long length = file.length();
        if (length == 0 || overlapsCachedSpan(started.key, started.position, length)) {
            file.delete();
            return;
        }
        CacheSpan span = new CacheSpan(started.key, started.position, length, true, file, System.currentTimeMillis());
        TreeSet<CacheSpan> keySpans = spans.get(span.key);
        if (keySpans == null) {
            keySpans = new TreeSet<>();
            spans.put(span.key, keySpans);
        }
        keySpans.add(span);
        notifyAll();
        evictor.onSpanAdded(this, span);
    }

    /** Removes the cached span at span's key and position (if any), deletes its file, tells the evictor. */
    @Override
    public synchronized void removeSpan(CacheSpan span) {
        TreeSet<CacheSpan> keySpans = spans.get(span.key);
        if (keySpans == null) {
            return;
        }
        CacheSpan stored = keySpans.floor(probe(span.key, span.position));
        if (stored == null || stored.position != span.position) {
            return;
        }
        keySpans.remove(stored);
        if (keySpans.isEmpty()) {
            spans.remove(span.key);
        }
        stored.file.delete();
        evictor.onSpanRemoved(this, stored);
    }

    /** With length C.LENGTH_UNSET, whether all up to the content length is cached (false if unknown). */
    @Override
    public synchronized boolean isCached(String key, long position, long length) {
        long end = position + length;
        if (length == C.LENGTH_UNSET) {
            Long contentLength = contentLengths.get(key);
            if (contentLength == null) {
                return false;
            }
            end = contentLength;
        }
        while (position < end) {
            CacheSpan span = findCachedSpan(key, position);
            if (span == null) {
                return false;
            }
            position = span.position + span.length;
        }
        return true;
    }

    @Override
    public synchronized boolean setContentLength(String key, long length) {
        TreeSet<CacheSpan> keySpans = spans.get(key);
        if (keySpans != null && !keySpans.isEmpty()) {
            CacheSpan last = keySpans.last();
            if (last.position + last.length > length) {
                return false;
            }
        }
        contentLengths.put(key, length);
        return true;
    }

    @Override
    public synchronized long getContentLength(String key) {
        Long length = contentLengths.get(key);
        return length == null ? C.LENGTH_UNSET : length;
    }

    /** The cached span holding position, or null. */
    private CacheSpan findCachedSpan(String key, long position) {
        TreeSet<CacheSpan> keySpans = spans.get(key);
        if (keySpans == null) {
            return null;
        }
        CacheSpan floor = keySpans.floor(probe(key, position));
        if (floor != null && position < floor.position + floor.length) {
            return floor;
        }
        return null;
    }

    private boolean overlapsCachedSpan(String key, long position, long length) {
        TreeSet<CacheSpan> keySpans = spans.get(key);
        if (keySpans == null) {
            return false;
        }
        CacheSpan floor = keySpans.floor(probe(key, position));
        if (floor != null && position < floor.position + floor.length) {
            return true;
        }
        CacheSpan higher = keySpans.higher(probe(key, position));
        return higher != null && higher.position < position + length;
    }

    private static CacheSpan probe(String key, long position) {
        return new CacheSpan(key, position, C.LENGTH_UNSET, false, null, 0);
    }
}
