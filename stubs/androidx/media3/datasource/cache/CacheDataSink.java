/* Stand-in for Media3 CacheDataSink (called members only). */
package androidx.media3.datasource.cache;

public final class CacheDataSink {
    final Cache cache;

    public CacheDataSink(Cache cache, long fragmentSize) {
        this.cache = cache;
    }
}
