/* Stand-in for Media3 DefaultDataSource (called members only). */
package androidx.media3.datasource;

import android.content.Context;
import java.io.IOException;

public final class DefaultDataSource implements DataSource {
    private final DataSource.Factory baseFactory;
    private DataSource active;

    DefaultDataSource(DataSource.Factory baseFactory) {
        this.baseFactory = baseFactory;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        // Only file and scheme-less uris get a file source here; Media3 also routes asset, content
        // and data uris to their own sources.
        active = scheme == null || scheme.equals("file") ? new FileDataSource() : baseFactory.createDataSource();
        return active.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return active.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        if (active != null) {
            active.close();
        }
        active = null;
    }

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory baseDataSourceFactory;

        public Factory(Context context, DataSource.Factory baseDataSourceFactory) {
            this.baseDataSourceFactory = baseDataSourceFactory;
        }

        @Override
        public DataSource createDataSource() {
            return new DefaultDataSource(baseDataSourceFactory);
        }
    }
}
