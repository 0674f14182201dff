/* Stand-in for Media3 CacheDataSink (called members only). */
package androidx.media3.datasource.cache;

import androidx.media3.datasource.DataSink;

public final class CacheDataSink implements DataSink {
    final Cache cache;

    public CacheDataSink(Cache cache, long fragmentSize) {
        this.cache = cache;
    }
}
