/*
 * Writes a fixed content length into a cache entry's metadata when it is missing or different.
 * syncOffset skips the write when the observed value or the target is not positive, or when gate
 * reports true. Failures during the write go to errorSink instead of propagating.
 */
package io.telrivo.player;

import n0.ReadResult;

public final class OffsetSyncer {
    public final long offset;
    public final ValueSupplier gate;
    public final t0.Cache source;
    public final String key;
    public final ViewDispatcher errorSink;
    public OffsetSyncer(long offset, ValueSupplier gate, t0.Cache source, String key, ViewDispatcher errorSink) {
        this.offset = offset;
        this.gate = gate;
        this.source = source;
        this.key = key;
        this.errorSink = errorSink;
    }
    /**
     * current is only tested for being positive. For example, with current 500, offset 1000 and a
     * stored length of 800, the length is rewritten to 1000.
     */
    public final void syncOffset(long current) {
        long target = this.offset;
        if (current <= 0 || target <= 0 || ((Boolean) gate.a())) {
            return;
        }
        // source must actually be a SimpleCache, or this cast throws ClassCastException.
        t0.SimpleCache cache = (t0.SimpleCache) this.source;
        // Only rewrite the stored content length when it differs.
        if (t0.ContentMetadata.a(cache.j(this.key)) != target) {
            try {
                ReadResult.applyContentLength(cache, this.key, target, new a6.q_2(7));
            } catch (Exception e) {
                errorSink.invoke(e);
            }
        }
    }
}
