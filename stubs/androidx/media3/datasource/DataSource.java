/* Stand-in for Media3 DataSource (called members only). */
package androidx.media3.datasource;

import java.io.IOException;

public interface DataSource {
    long open(DataSpec dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;

    /* The uri read from after the latest open (a redirect's target), or null; none by default. */
    default android.net.Uri getUri() {
        return null;
    }

    /* Headers of the latest response; none by default. */
    default java.util.Map<String, java.util.List<String>> getResponseHeaders() {
        return java.util.Collections.emptyMap();
    }

    /* Sources that report transfers take the listener; by default it is not used. */
    default void addTransferListener(TransferListener transferListener) {
    }

    interface Factory {
        DataSource createDataSource();
    }
}
