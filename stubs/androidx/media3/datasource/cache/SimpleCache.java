/* Stand-in for Media3 SimpleCache (called members only). */
package androidx.media3.datasource.cache;

import androidx.media3.database.DatabaseProvider;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* Spans are kept in memory only (the database provider is not used by this stand-in). */
public final class SimpleCache implements Cache {
    private final File cacheDir;
    private final CacheEvictor evictor;
    private final Map<String, List<CacheSpan>> spans = new HashMap<>();
    private long totalSpace;

    /**
     * Nothing stops two instances from sharing cacheDir in this stub, unlike Media3, which throws
     * IllegalStateException when the folder is already used by another SimpleCache.
     */
    public SimpleCache(File cacheDir, CacheEvictor evictor, DatabaseProvider databaseProvider) {
        this.cacheDir = cacheDir;
        this.evictor = evictor;
        cacheDir.mkdirs();
        evictor.onCacheInitialized();
    }

    @Override
    public synchronized Set<String> getKeys() {
        return new HashSet<>(spans.keySet());
    }

    @Override
    public synchronized long getCacheSpace() {
        return totalSpace;
    }

    @Override
    public synchronized long getCachedLength(String key, long position, long length) {
        long end = length == -1 ? Long.MAX_VALUE : position + length;
        long at = position;
        boolean found = true;
        while (found && at < end) {
            found = false;
            for (CacheSpan span : spans.getOrDefault(key, new ArrayList<>())) {
                if (span.position <= at && span.position + span.length > at) {
                    at = span.position + span.length;
                    found = true;
                }
            }
        }
        // An uncached position gives -1 in this stub, unlike Media3, which returns minus the
        // length of the uncached run starting at position, capped at length.
        return at == position ? -1 : Math.min(at, end) - position;
    }

    @Override
    public synchronized long getCachedBytes(String key, long position, long length) {
        long end = length == -1 ? Long.MAX_VALUE : position + length;
        long bytes = 0;
        for (CacheSpan span : spans.getOrDefault(key, new ArrayList<>())) {
            long s = Math.max(span.position, position);
            long e = Math.min(span.position + span.length, end);
            if (e > s) {
                bytes += e - s;
            }
        }
        return bytes;
    }

    /* The spans held for key, ordered by position. */
    public synchronized java.util.NavigableSet<CacheSpan> getCachedSpans(String key) {
        java.util.TreeSet<CacheSpan> set = new java.util.TreeSet<>(java.util.Comparator.comparingLong((CacheSpan span) -> span.position));
        set.addAll(spans.getOrDefault(key, new ArrayList<>()));
        return set;
    }

    /* Records a written span, as the cache's write path does. */
    public synchronized void addSpan(String key, long position, byte[] data, int length) {
        evictor.onStartFile(this, key, position, length);
        // A folder removed from under the cache is made again before the write.
        cacheDir.mkdirs();
        File file = new File(cacheDir, Integer.toHexString(key.hashCode()) + "." + position + ".v3.exo");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(data, 0, length);
        } catch (java.io.IOException e) {
            return;
        }
        CacheSpan span = new CacheSpan(key, position, length, file);
        spans.computeIfAbsent(key, k -> new ArrayList<>()).add(span);
        totalSpace += length;
        evictor.onSpanAdded(this, span);
    }

    @Override
    public synchronized void removeResource(String key) {
        for (CacheSpan span : new ArrayList<>(spans.getOrDefault(key, new ArrayList<>()))) {
            removeSpan(span);
        }
        spans.remove(key);
    }

    @Override
    public synchronized void removeSpan(CacheSpan span) {
        List<CacheSpan> list = spans.get(span.key);
        if (list != null && list.remove(span)) {
            totalSpace -= span.length;
            span.file.delete();
            if (list.isEmpty()) {
                spans.remove(span.key);
            }
            evictor.onSpanRemoved(this, span);
        }
    }
}
