/* Stand-in for Media3 CacheDataSink (called members only). */
package androidx.media3.datasource.cache;

import androidx.media3.datasource.DataSink;

public final class CacheDataSink implements DataSink {
    public static final long DEFAULT_FRAGMENT_SIZE = 5 * 1024 * 1024;

    final Cache cache;

    public CacheDataSink(Cache cache, long fragmentSize) {
        // fragmentSize is ignored; Media3 splits cache files by it.
        this.cache = cache;
    }
}
