/*
 * Defers one of two ExoVideoPlatformView cache calls until run; the constructor overload used
 * fixes which one.
 */
package io.telrivo.player;

public final class CacheCallTask implements Runnable {
    public final int mode;
    public final long input;
    public final t0.t_2 cache;
    public final String key;
    public final String label;

    public CacheCallTask(long input, t0.t_2 cache, String key, String label) {
        // This parameter order gives mode 0, where run calls retainOnlyCache.
        this.mode = 0;
        this.input = input;
        this.cache = cache;
        this.key = key;
        this.label = label;
    }

    public CacheCallTask(t0.t_2 cache, String key, long input, String label) {
        // This order gives mode 1, where run calls releaseCacheEntry; both modes pass the same
        // four values in the same order.
        this.mode = 1;
        this.cache = cache;
        this.key = key;
        this.input = input;
        this.label = label;
    }

    @Override
    public final void run() {
        switch(this.mode) {
            case 0:
                ExoVideoPlatformView.retainOnlyCache(this.input, this.cache, this.key, this.label);
                return;
            // Any mode but 0 lands here, though the constructors only set 0 or 1.
            default:
                ExoVideoPlatformView.releaseCacheEntry(this.input, this.cache, this.key, this.label);
                return;
        }
    }
}
