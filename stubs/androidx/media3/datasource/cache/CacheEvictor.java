/* Stand-in for Media3 CacheEvictor (called members only). */
package androidx.media3.datasource.cache;

public interface CacheEvictor extends Cache.Listener {
    boolean requiresCacheSpanTouches();

    void onCacheInitialized();

    void onStartFile(Cache cache, String key, long position, long length);
}
