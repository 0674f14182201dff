/* Stand-in for Media3 CacheSpan (called members only). */
package androidx.media3.datasource.cache;

import java.io.File;

/**
 * Not Comparable here, unlike Media3's, which orders spans by key, then position.
 */
public class CacheSpan {
    public final String key;
    public final long position;
    public final long length;
    public final File file;

    public CacheSpan(String key, long position, long length, File file) {
        this.key = key;
        this.position = position;
        this.length = length;
        this.file = file;
    }
}
