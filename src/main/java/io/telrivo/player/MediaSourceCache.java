/*
 * Looks up cached o1.c0_2 sources by URI string in a b1.d_2, with access synchronized on this
 * object.
 */
package io.telrivo.player;

public final class MediaSourceCache {

    public final b1.d_2 cache;

    public MediaSourceCache() {
        this.cache = new b1.d_2(4, 0.75F, true, 3);
    }

    public synchronized o1.c0_2 getCachedSource(String sourceUri) {
        return (o1.c0_2) cache.get(sourceUri);
    }
}
