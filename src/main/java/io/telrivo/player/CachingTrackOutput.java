/*
 * Extractor output wrapper that saves each seek map in a shared cache before passing it
 * downstream.
 */
package io.telrivo.player;

import extractor.ExtractorOutput;
import extractor.SeekMap;
import forwarding.ForwardingExtractorOutput;

/** Stores each seek map in [cache] under [cacheKey] before forwarding it. */
public final class CachingTrackOutput extends ForwardingExtractorOutput {
    public final String cacheKey;
    public final MediaSourceCache cache;

    public CachingTrackOutput(ExtractorOutput extractorOutput, String cacheKey, MediaSourceCache cache) {
        super(extractorOutput);
        this.cacheKey = cacheKey;
        this.cache = cache;
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        // An empty key skips caching, but the map is still forwarded.
        if (this.cacheKey.length() > 0) {
            MediaSourceCache mediaSourceCache = this.cache;
            String string = this.cacheKey;
            // Writes hold the cache object's lock.
            synchronized (mediaSourceCache) {
                mediaSourceCache.cache.put(string, seekMap);
            }
        }

        // Because forwarding comes after the put, the map is already cached when downstream
        // receives it.
        super.seekMap(seekMap);
    }
}
