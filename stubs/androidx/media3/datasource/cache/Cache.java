/* Stand-in for Media3 Cache (called members only). */
package androidx.media3.datasource.cache;

import java.util.Set;

public interface Cache {
    Set<String> getKeys();

    long getCacheSpace();

    long getCachedLength(String key, long position, long length);

    long getCachedBytes(String key, long position, long length);

    void removeResource(String key);

    void removeSpan(CacheSpan span);

    interface Listener {
        void onSpanAdded(Cache cache, CacheSpan span);

        void onSpanRemoved(Cache cache, CacheSpan span);

        void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan);
    }
}
