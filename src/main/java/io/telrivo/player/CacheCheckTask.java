/*
 * Checks on a worker whether length bytes from position are cached for key. It then posts a
 * CacheCheckResult with tag, the answer and both listeners through the reader's callbackPoster.
 */
package io.telrivo.player;

import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.SimpleCache;

public final class CacheCheckTask implements Runnable {
    public final CachedStreamReader input;
    public final Cache cache;
    public final String key;
    public final long position;
    public final long length;
    public final long tag;
    public final CacheLoadRequest listener;
    public final PreviewCacheMissLogger errorListener;

    public CacheCheckTask(CachedStreamReader input, Cache cache, String key, long position, long length, long tag, CacheLoadRequest listener, PreviewCacheMissLogger errorListener) {
        this.input = input;
        this.cache = cache;
        this.key = key;
        this.position = position;
        this.length = length;
        this.tag = tag;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    public final void run() {
        CachedStreamReader inputSnapshot = this.input;
        Cache cacheSnapshot = this.cache;
        String keySnapshot = this.key;
        long positionSnapshot = this.position;
        long lengthSnapshot = this.length;
        long tagSnapshot = this.tag;
        CacheLoadRequest listenerSnapshot = this.listener;
        PreviewCacheMissLogger errorListenerSnapshot = this.errorListener;
        Object result;
        try {
            SimpleCache simpleCache = (SimpleCache) cacheSnapshot;
            boolean fullyCached;
            // The lookup runs under the cache's lock. A missing entry gives false; otherwise the
            // range counts as cached only when a returns at least length, so 4096 of 4096 passes
            // but 1000 does not.
            synchronized (simpleCache) {
                t0.l content = simpleCache.c.g(keySnapshot);
                fullyCached = content != null && content.a(positionSnapshot, lengthSnapshot) >= lengthSnapshot;
            }
            result = fullyCached;
        } catch (Throwable e) {
            result = kotlin.ResultKt.createFailure(e);
        }
        // A failure becomes a Result.Failure, which is read as not cached, so the result is
        // still posted.
        boolean cached = (Boolean) (result instanceof kotlin.Result.Failure ? Boolean.FALSE : result);
        ((CallbackPoster) inputSnapshot.callbackPoster).post(
                new CacheCheckResult(inputSnapshot, tagSnapshot, cached, listenerSnapshot, errorListenerSnapshot));
    }
}
