/*
 * Keeps a snapshot of how many bytes are cached ahead of a play position for one key, and answers
 * range queries from it. Prefetch schedules a SeekUpdateTask on the executor with the current
 * generation. The scheduled flag allows at most one queued task at a time, and once released is
 * set, both methods return without doing anything.
 */
package io.telrivo.player;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import androidx.media3.datasource.cache.Cache;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class CacheOwner {
    public final ExecutorService executor;
    public final AtomicLong generation;
    public final AtomicBoolean scheduled;
    public final AtomicBoolean running;
    public volatile boolean released;
    public volatile CacheSnapshot snapshot;

    public CacheOwner(ExecutorService executor) {
        Intrinsics.checkNotNullParameter(executor, "executor");
        this.executor = executor;
        this.snapshot = new CacheSnapshot(15, null);
        this.generation = new AtomicLong(0L);
        this.scheduled = new AtomicBoolean(false);
        this.running = new AtomicBoolean(false);
    }

    public static void prefetch(CacheOwner owner, Cache cache, String key, long position, long length) {
        Intrinsics.checkNotNullParameter(cache, "cache");
        Intrinsics.checkNotNullParameter(key, "key");
        // compareAndSet claims the single scheduling slot, so a call made while a task is already
        // scheduled returns without queuing another.
        if (owner.released || key.length() == 0 || length <= 0 || !owner.scheduled.compareAndSet(false, true)) {
            return;
        }
        long gen = owner.generation.get();
        try {
            owner.executor.execute(new SeekUpdateTask(owner, gen, cache, key, position, length));
        } catch (Exception unused) {
            // If the executor refuses the task, the flag is cleared so a later call can schedule
            // again.
            owner.scheduled.set(false);
        }
    }

    // Bytes cached ahead of the given position, capped at the requested length.
    public final long cachedBytesFrom(long position, long length, String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (this.released || key.length() == 0 || length <= 0) {
            return 0L;
        }
        CacheSnapshot snapshot = this.snapshot;
        // The snapshot counts only when its key matches and it has bytes ahead. The cached range
        // runs from playByte up to, but not including, playByte + aheadBytes.
        if (Intrinsics.areEqual(snapshot.key, key) && snapshot.aheadBytes > 0) {
            long playByte = snapshot.playByte;
            long end = snapshot.aheadBytes + playByte;
            if (position >= playByte && position < end) {
                // Example: playByte 1000, aheadBytes 500 and position 1200 give end 1500 and 300
                // bytes left, passed on together with 0 and length.
                return RangesKt.coerceIn(end - position, 0L, length);
            }
            return 0L;
        }
        return 0L;
    }
}
