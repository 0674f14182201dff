/*
 * Bundles one of two deferred jobs into a Runnable, chosen by kind. Kind 0 reads a counter from a
 * cache and reports it to a ResultCallback. Any other kind updates a view with two bitmaps. The
 * owner, stamp and both payloads are untyped and cast per branch, so callers must pass the types
 * the chosen kind expects.
 */
package io.telrivo.player;

import android.graphics.Bitmap;

import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.SimpleCache;

import messaging.ResultCallback;

public final class CacheCallbackTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final long stamp;
    public final Object first;
    public final Object second;

    public CacheCallbackTask(Object owner, long stamp, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.stamp = stamp;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Hands the cache's counter to the callback while the owner is still on the same generation
                CacheOwner cacheOwner = (CacheOwner) this.owner;
                long generation = this.stamp;
                Cache cache = (Cache) this.first;
                ResultCallback callback = (ResultCallback) this.second;
                try {
                    // The owner is checked both before the read and before the callback. A release
                    // or a new generation that arrives while the cache lock is held therefore
                    // still suppresses the report.
                    if (!cacheOwner.released && cacheOwner.generation.get() == generation) {
                        SimpleCache simpleCache = (SimpleCache) cache;
                        long cachedBytes;
                        // The field is read while holding the cache object's monitor.
                        synchronized (simpleCache) {
                            cachedBytes = simpleCache.getCacheSpace();
                        }
                        // Negative values are reported as 0.
                        if (cachedBytes < 0L) {
                            cachedBytes = 0L;
                        }

                        if (!cacheOwner.released && cacheOwner.generation.get() == generation) {
                            callback.onResult(cachedBytes);
                        }
                    }
                } catch (Exception e) {
                    // Failures are ignored
                }
                return;
            }
            default: {
                app.subtitle.ass.AssSession session = (app.subtitle.ass.AssSession) this.owner;
                long frameTime = this.stamp;
                Bitmap firstBitmap = (Bitmap) this.first;
                Bitmap secondBitmap = (Bitmap) this.second;
                app.subtitle.ass.FrameSurface surface = session.frameSink;
                app.subtitle.ass.FrameView view = (app.subtitle.ass.FrameView) surface;
                // Taking the maximum means a task with an older stamp never lowers frameId.
                view.frameId = Math.max(view.frameId, frameTime);
                // bitmap is cleared, and the view invalidated, only when bitmap was set, so repeated tasks
                // do not redraw for nothing.
                if (view.bitmap != null) {
                    view.bitmap = null;
                    view.invalidate();
                }
                // The replaced bitmaps are released once the view no longer draws them; either may be null.
                Runnable update = () -> {
                    if (firstBitmap != null) firstBitmap.recycle();
                    if (secondBitmap != null) secondBitmap.recycle();
                };
                view.runWhenAttached(update);
                return;
            }
        }
    }
}
