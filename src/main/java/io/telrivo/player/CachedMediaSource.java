/*
 * A stream held in the local media cache: the cache, the key its spans are stored under, and the
 * stream's length in bytes when known (C.LENGTH_UNSET otherwise). ExtractorSession reads cache
 * and key to ask how many bytes are cached at a seek target, and getLength for its inputs.
 */
package io.telrivo.player;

import androidx.media3.datasource.cache.Cache;

public final class CachedMediaSource {
    public final Cache cache;
    public final String key;
    public final long length;

    public CachedMediaSource(Cache cache, String key, long length) {
        this.cache = cache;
        this.key = key;
        this.length = length;
    }

    public final long getLength() {
        return length;
    }
}
