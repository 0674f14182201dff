/*
 * Runs one cache probe for a PrefetchController and publishes it only if the controller is not
 * released. Its generation must also still equal the one this task was given, checked before and
 * after the cache reads. With 5 given and 6 read at either check, nothing is published. The
 * running flag is cleared in finally, so it is false after every run, including failed or stale
 * ones.
 */
package io.telrivo.player;

import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.SimpleCache;

/**
 * Reads the cache space and the cached byte count for one key and reports them
 * while the controller's generation is still current.
 */
public final class CacheProbeTask implements Runnable {
    public final PrefetchController input;
    public final long generation;
    public final Cache cache;
    public final String key;
    public final long length;
    public final long position;
    public final ExoPlatformViewCreator callback;

    public CacheProbeTask(PrefetchController input, long generation, Cache cache, String key, long length, long position, ExoPlatformViewCreator callback) {
        this.input = input;
        this.generation = generation;
        this.cache = cache;
        this.key = key;
        this.length = length;
        this.position = position;
        this.callback = callback;
    }

    @Override
    public final void run() {
        PrefetchController controller = this.input;
        long generationSnapshot = this.generation;
        Cache cacheSnapshot = this.cache;
        String keySnapshot = this.key;
        long lengthSnapshot = this.length;
        long positionSnapshot = this.position;
        ExoPlatformViewCreator callbackSnapshot = this.callback;
        try {
            if (!controller.released && controller.generation.get() == generationSnapshot) {
                SimpleCache simpleCache = (SimpleCache) cacheSnapshot;
                long cacheSpace;
                synchronized (simpleCache) {
                    // Cache space is read under the cache's lock.
                    cacheSpace = simpleCache.i;
                }
                if (cacheSpace < 0L) {
                    cacheSpace = 0L;
                }
                long cachedBytes;
                // An empty key, a length of zero or less, or a negative answer from h each give 0
                // cached bytes.
                if (keySnapshot.length() <= 0 || lengthSnapshot <= 0L
                        || (cachedBytes = simpleCache.h(positionSnapshot, lengthSnapshot, keySnapshot)) < 0L) {
                    cachedBytes = 0L;
                }
                if (!controller.released && controller.generation.get() == generationSnapshot) {
                    if (positionSnapshot < 0L) {
                        positionSnapshot = 0L;
                    }
                    CacheSnapshot snapshot = new CacheSnapshot(keySnapshot, positionSnapshot, cachedBytes, cacheSpace);
                    // An empty key still reaches the callback but never replaces
                    // controller.window.
                    if (keySnapshot.length() > 0) {
                        controller.window = snapshot;
                    }
                    callbackSnapshot.onSnapshot(snapshot);
                }
            }
        } catch (Exception e) {
            // Probe failures are ignored.
        } finally {
            controller.running.set(false);
        }
    }
}
