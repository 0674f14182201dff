/*
 * Extractor wrapper that hands the wrapped extractor a CachingTrackOutput on init. Every seek map
 * the extractor reports is then stored under cacheKey before it reaches the real output.
 */
package io.telrivo.player;

import extractor.Extractor;
import extractor.ExtractorOutput;
import extractor.ForwardingExtractor;

/** Wraps the extractor output in a [CachingTrackOutput] so seek maps get cached. */
public final class CachingTrackSource extends ForwardingExtractor {
    public final String cacheKey;
    public final MediaSourceCache cache;

    public CachingTrackSource(Extractor extractor, String cacheKey, MediaSourceCache cache) {
        super(extractor);
        this.cacheKey = cacheKey;
        this.cache = cache;
    }

    @Override
    public void init(ExtractorOutput output) {
        // Wrapping happens on each init call, so each new output gets its own caching layer.
        super.init(
                new CachingTrackOutput(
                        output,
                        this.cacheKey,
                        this.cache));
    }
}
