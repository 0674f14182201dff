/*
 * Refreshes a CacheOwner's cache snapshot in the background: run asks the cache about the
 * span at position for key, then stores the answer as the controller's new window. It does this
 * only while the controller is not released and still holds the generation captured at
 * construction. The controller's scheduled flag is reset to false on every exit, early returns and
 * exceptions included.
 */
package io.telrivo.player;

import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.SimpleCache;

public final class SeekUpdateTask implements java.lang.Runnable {
    public final CacheOwner owner;
    public final long generation;
    public final Cache source;
    public final java.lang.String key;
    public final long position;
    public final long length;

    public SeekUpdateTask(CacheOwner prefetchController, long generation, Cache cache, java.lang.String key, long position, long length) {
        this.owner = prefetchController;
        this.generation = generation;
        this.source = cache;
        this.key = key;
        this.position = position;
        this.length = length;
    }

    @Override
    public final void run() {
        io.telrivo.player.CacheOwner controller = this.owner;
        long expectedGeneration = this.generation;
        Cache cache = this.source;
        java.lang.String cacheKey = this.key;
        long start = this.position;
        long span = this.length;
        try {
            // Exits before touching the cache when the controller is released or its generation
            // has moved past the captured value.
            if (controller.released || controller.generation.get() != expectedGeneration) {
                return;
            }
            long cachedBytes = ((SimpleCache) cache).getCachedLength(cacheKey, start, span);
            // A negative answer becomes 0, so the snapshot never records a negative ahead count;
            // for example, -1 stores 0.
            if (cachedBytes < 0) {
                cachedBytes = 0;
            }
            // a newer request or a release may have happened while querying the cache
            if (controller.released || controller.generation.get() != expectedGeneration) {
                return;
            }
            // A negative start is stored as play byte 0, and the cache space of the previous
            // window carries over through copyWith.
            controller.snapshot = io.telrivo.player.CacheSnapshot.copyWith(controller.snapshot, cacheKey, start >= 0 ? start : 0L, cachedBytes);
        } catch (java.lang.Exception e) {
            // best effort: a failed refresh keeps the previous snapshot
        } finally {
            controller.scheduled.set(false);
        }
    }
}
