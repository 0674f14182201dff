/* Stand-in for Media3 CacheDataSource (called members only). */
package androidx.media3.datasource.cache;

import androidx.media3.datasource.DataSink;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import java.io.IOException;

/* Reads from upstream; with a sink, every read is written to the cache under the spec's key. */
public final class CacheDataSource implements DataSource {
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 2;
    private final Cache cache;
    private final DataSource upstream;
    private final DataSink sink;
    private DataSpec spec;
    private long writePosition;

    public CacheDataSource(Cache cache, DataSource upstream, DataSource cacheReadDataSource, DataSink cacheWriteDataSink,
            int flags) {
        this.cache = cache;
        this.upstream = upstream;
        this.sink = cacheWriteDataSink;
    }

    /* The event listener is accepted but this stand-in reports no cache events. */
    public CacheDataSource(Cache cache, DataSource upstream, DataSource cacheReadDataSource, DataSink cacheWriteDataSink,
            int flags, EventListener eventListener) {
        this(cache, upstream, cacheReadDataSource, cacheWriteDataSink, flags);
    }

    public interface EventListener {
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        spec = dataSpec;
        writePosition = dataSpec.position;
        // Every read goes upstream: cached ranges are never served and the cache-read source and
        // flags are ignored, unlike Media3, which serves cached ranges from the cache.
        return upstream.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = upstream.read(buffer, offset, length);
        // A spec without a key caches nothing here; Media3 falls back to a key built from the uri.
        if (read > 0 && sink != null && cache instanceof SimpleCache && spec.key != null) {
            byte[] copy = new byte[read];
            System.arraycopy(buffer, offset, copy, 0, read);
            ((SimpleCache) cache).addSpan(spec.key, writePosition, copy, read);
            writePosition += read;
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        upstream.close();
    }

    public static final class Factory implements DataSource.Factory {
        private Cache cache;
        private DataSource.Factory cacheReadDataSourceFactory;
        private DataSource.Factory upstreamDataSourceFactory;
        private int flags;
        /* Defaults to a CacheDataSink over the factory's cache; null makes the sources read-only. */
        private DataSink.Factory cacheWriteDataSinkFactory = () -> new CacheDataSink(cache, CacheDataSink.DEFAULT_FRAGMENT_SIZE);

        public Factory setCache(Cache cache) {
            this.cache = cache;
            return this;
        }

        public Factory setCacheReadDataSourceFactory(DataSource.Factory factory) {
            cacheReadDataSourceFactory = factory;
            return this;
        }

        public Factory setUpstreamDataSourceFactory(DataSource.Factory factory) {
            upstreamDataSourceFactory = factory;
            return this;
        }

        public Factory setCacheWriteDataSinkFactory(DataSink.Factory factory) {
            cacheWriteDataSinkFactory = factory;
            return this;
        }

        public Factory setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        @Override
        public DataSource createDataSource() {
            // A missing upstream factory throws NullPointerException here; Media3 uses a
            // placeholder upstream that fails only when opened.
            return new CacheDataSource(cache, upstreamDataSourceFactory.createDataSource(),
                    cacheReadDataSourceFactory == null ? null : cacheReadDataSourceFactory.createDataSource(),
                    cacheWriteDataSinkFactory == null ? null : cacheWriteDataSinkFactory.createDataSink(), flags);
        }
    }
}
