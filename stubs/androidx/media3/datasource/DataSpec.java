/* Stand-in for Media3 DataSpec (called members only). */
package androidx.media3.datasource;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;
    public final long position;
    public final long length;
    public final String key;
    public final int flags;
    public final java.util.Map<String, String> httpRequestHeaders;

    public DataSpec(Uri uri, long position, long length, String key, int flags) {
        this(uri, position, length, key, flags, java.util.Collections.emptyMap());
    }

    DataSpec(Uri uri, long position, long length, String key, int flags, java.util.Map<String, String> httpRequestHeaders) {
        this.uri = uri;
        this.position = position;
        this.length = length;
        this.key = key;
        this.flags = flags;
        // Nothing is validated here, unlike Media3, which rejects a negative position and a length
        // that is zero or negative but not C.LENGTH_UNSET.
        this.httpRequestHeaders = httpRequestHeaders;
    }

    /* A builder holding this spec's values. */
    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.uri = uri;
        builder.position = position;
        builder.length = length;
        builder.key = key;
        builder.flags = flags;
        builder.httpRequestHeaders = httpRequestHeaders;
        return builder;
    }

    public static final class Builder {
        private Uri uri;
        private long position;
        private long length = -1;
        private String key;
        private int flags;
        private java.util.Map<String, String> httpRequestHeaders = java.util.Collections.emptyMap();

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setHttpRequestHeaders(java.util.Map<String, String> httpRequestHeaders) {
            this.httpRequestHeaders = httpRequestHeaders;
            return this;
        }

        public DataSpec build() {
            return new DataSpec(uri, position, length, key, flags, httpRequestHeaders);
        }
    }
}
