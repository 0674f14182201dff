/* Stand-in for Media3 CacheWriter (called members only). */
package androidx.media3.datasource.cache;

import androidx.media3.datasource.DataSpec;
import java.io.IOException;
import java.io.InterruptedIOException;

public final class CacheWriter {
    /** Told of the caching progress. */
    public interface ProgressListener {
        void onProgress(long requestLength, long bytesCached, long newBytesCached);
    }

    private final CacheDataSource dataSource;
    private final DataSpec dataSpec;
    private final byte[] temporaryBuffer;
    private volatile boolean isCanceled;

    public CacheWriter(CacheDataSource dataSource, DataSpec dataSpec, byte[] temporaryBuffer, ProgressListener progressListener) {
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
        // The progress listener is never called and cached ranges are fetched again, unlike
        // Media3, which reports progress and skips cached ranges.
        this.temporaryBuffer = temporaryBuffer;
    }

    public void cancel() {
        isCanceled = true;
    }

    public void cache() throws IOException {
        try {
            dataSource.open(dataSpec);
            long left = dataSpec.length;
            while (left != 0) {
                if (isCanceled) {
                    throw new InterruptedIOException();
                }
                int read = dataSource.read(temporaryBuffer, 0,
                        (int) (left < 0 ? temporaryBuffer.length : Math.min(left, temporaryBuffer.length)));
                if (read < 0) {
                    break;
                }
                if (left > 0) {
                    left -= read;
                }
            }
        } finally {
            dataSource.close();
        }
    }
}
