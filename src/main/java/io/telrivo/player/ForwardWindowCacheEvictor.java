/*
 * Keeps a media cache under a byte limit while protecting a window of bytes around the play head.
 * Span callbacks keep a sorted set of the cache's spans up to date. Each added span, and each file
 * start with a known length, runs an eviction pass. A pass removes the set's first span while it
 * lies wholly before the window, or otherwise its last span if that starts at or past the window.
 * It stops once the content fits or neither end is evictable. The limit, play head and window
 * sizes are volatile, and a pass reads them once at its start.
 */
package io.telrivo.player;

import androidx.media3.common.C;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheEvictor;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.datasource.cache.SimpleCache;
import kotlin.comparisons.ComparisonsKt;
import java.util.TreeSet;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ForwardWindowCacheEvictor implements CacheEvictor {

    /**
     * Both defaults are 16 MiB (16 × 1024 × 1024 bytes).
     */
    public static final long DEFAULT_PROTECT_AHEAD_BYTES = 16777216;
    public static final long DEFAULT_PROTECT_BEHIND_BYTES = 16777216;

    public static final EvictorCompanion Companion = new EvictorCompanion();

    private volatile long maxBytes;
    private volatile long playHeadBytes;
    private volatile long protectAheadBytes;
    private volatile long protectBehindBytes;
    private final TreeSet<CacheSpan> byPosition;

    /**
     * Each key function returns one field of a span (its length, cache key or position) as a
     * Comparable.
     */
    public static Comparable<?> lengthKey(CacheSpan span) {
        return lengthKeyOf(span);
    }

    public static Comparable<?> cacheKey(CacheSpan span) {
        return cacheKeyOf(span);
    }

    private static final Comparable<?> lengthKeyOf(CacheSpan span) {
        Intrinsics.checkNotNullParameter(span, "it");
        return Long.valueOf(span.length);
    }

    private static final Comparable<?> cacheKeyOf(CacheSpan span) {
        Intrinsics.checkNotNullParameter(span, "it");
        return span.key;
    }

    public static Comparable<?> positionKey(CacheSpan span) {
        return positionKeyOf(span);
    }

    private static final Comparable<?> positionKeyOf(CacheSpan span) {
        Intrinsics.checkNotNullParameter(span, "it");
        return Long.valueOf(span.position);
    }

    public ForwardWindowCacheEvictor(long maxBytes, long protectBehindBytes, long protectAheadBytes) {
        this.maxBytes = maxBytes;
        this.protectBehindBytes = protectBehindBytes;
        this.protectAheadBytes = protectAheadBytes;

        // The TreeSet's order comes from a comparator built over three selector functions. Spans
        // that the comparator reports as equal are stored only once.
        Function1[] selectors = new Function1[3];
        selectors[0] = (Function1<CacheSpan, Comparable<?>>) ForwardWindowCacheEvictor::positionKey;
        selectors[1] = (Function1<CacheSpan, Comparable<?>>) ForwardWindowCacheEvictor::cacheKey;
        selectors[2] = (Function1<CacheSpan, Comparable<?>>) ForwardWindowCacheEvictor::lengthKey;
        this.byPosition = new TreeSet<>(ComparisonsKt.compareBy(selectors));
    }

    public ForwardWindowCacheEvictor(long maxBytes, long protectBehindBytes, long protectAheadBytes, int defaultsMask, DefaultConstructorMarker marker) {
        // Mask bit 2 swaps in the default behind window and bit 4 the default ahead window. For
        // example, mask 6 uses 16 MiB for both. maxBytes is always taken as passed.
        this(maxBytes, (defaultsMask & 2) != 0 ? DEFAULT_PROTECT_BEHIND_BYTES : protectBehindBytes, (defaultsMask & 4) != 0 ? DEFAULT_PROTECT_AHEAD_BYTES : protectAheadBytes);
    }

    private final void evict(Cache cache, long newSpanLength) {
        int size;
        // Negative settings are clamped to 0 so the window bounds below stay meaningful.
        long playHeadBytes = getPlayHeadBytes();
        if (playHeadBytes < 0) {
            playHeadBytes = 0;
        }
        long protectBehindBytes = getProtectBehindBytes();
        if (protectBehindBytes < 0) {
            protectBehindBytes = 0;
        }
        long protectAheadBytes = getProtectAheadBytes();
        if (protectAheadBytes < 0) {
            protectAheadBytes = 0;
        }
        // For example, a play head at 40 MiB with 16 MiB each way gives bounds of 24 MiB and 56
        // MiB. A play head at 10 MiB with 16 MiB behind gives Long.MIN_VALUE, so no span counts as
        // behind. The ahead bound stops at Long.MAX_VALUE instead of overflowing.
        long behindLimit = playHeadBytes - protectBehindBytes;
        if (playHeadBytes < protectBehindBytes) {
            behindLimit = Long.MIN_VALUE;
        }
        long aheadLimit = Long.MAX_VALUE;
        if (Long.MAX_VALUE - playHeadBytes >= protectAheadBytes) {
            aheadLimit = playHeadBytes + protectAheadBytes;
        }
        do {
            SimpleCache simpleCache = (SimpleCache) cache;
            long cacheSpace;
            synchronized (simpleCache) {
                cacheSpace = simpleCache.getCacheSpace();
            }
            // The pass ends when the figure read from the cache plus newSpanLength fits within
            // maxBytes, or when there is nothing left to remove.
            if (cacheSpace + newSpanLength <= getMaxBytes() || this.byPosition.isEmpty()) {
                return;
            }
            // Evict spans lying wholly behind the protected window first, then spans beyond it.
            CacheSpan first = this.byPosition.first();
            CacheSpan last = this.byPosition.last();
            // If the first span reaches into the protected window, the last span is tried instead.
            // If that one starts before the ahead bound, the pass returns even though the limit is
            // still exceeded.
            if (first.position + first.length > behindLimit) {
                if (last.position < aheadLimit) {
                    return;
                }
                first = last;
            }
            size = this.byPosition.size();
            synchronized (simpleCache) {
                simpleCache.removeSpan(first);
            }
        } while (this.byPosition.size() < size);
    }

    public final long getMaxBytes() {
        return this.maxBytes;
    }

    public final long getPlayHeadBytes() {
        return this.playHeadBytes;
    }

    public final long getProtectAheadBytes() {
        return this.protectAheadBytes;
    }

    public final long getProtectBehindBytes() {
        return this.protectBehindBytes;
    }

    public boolean requiresCacheSpanTouches() {
        return false;
    }

    public void onCacheInitialized() {
    }

    public void onSpanAdded(Cache cache, CacheSpan span) {
        Intrinsics.checkNotNullParameter(cache, "cache");
        Intrinsics.checkNotNullParameter(span, "span");
        this.byPosition.add(span);
        // The new span is already in the set and can itself be evicted if it lies outside the
        // window. No extra incoming length is added.
        evict(cache, 0);
    }

    public void onSpanRemoved(Cache cache, CacheSpan span) {
        Intrinsics.checkNotNullParameter(cache, "cache");
        Intrinsics.checkNotNullParameter(span, "span");
        this.byPosition.remove(span);
    }

    public void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan) {
        Intrinsics.checkNotNullParameter(cache, "cache");
        Intrinsics.checkNotNullParameter(oldSpan, "oldSpan");
        Intrinsics.checkNotNullParameter(newSpan, "newSpan");
        // The old span is removed before the new one is added, so the set keeps one entry per span
        // after a touch.
        this.byPosition.remove(oldSpan);
        this.byPosition.add(newSpan);
    }

    public void onStartFile(Cache cache, String key, long position, long length) {
        Intrinsics.checkNotNullParameter(cache, "cache");
        Intrinsics.checkNotNullParameter(key, "key");
        // A length of -1 skips the pass. A known length is reserved in advance, so room is made
        // before the file is written.
        if (length != C.LENGTH_UNSET) {
            evict(cache, length);
        }
    }

    public final void setMaxBytes(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /**
     * This is only read at the start of the next pass; a pass already running keeps the bounds it
     * computed.
     */
    public final void setPlayHeadBytes(long playHeadBytes) {
        this.playHeadBytes = playHeadBytes;
    }

    public final void setProtectAheadBytes(long protectAheadBytes) {
        this.protectAheadBytes = protectAheadBytes;
    }

    public final void setProtectBehindBytes(long protectBehindBytes) {
        this.protectBehindBytes = protectBehindBytes;
    }
}
