/* Stand-in for Media3 DefaultHttpDataSource (called members only). */
package androidx.media3.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource implements HttpDataSource {
    /** Media3's defaults: a connection or a read that waits longer fails. */
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;

    private final Map<String, String> requestProperties;
    private final TransferListener listener;
    private HttpURLConnection connection;
    private InputStream stream;
    private DataSpec dataSpec;

    DefaultHttpDataSource(Map<String, String> requestProperties, TransferListener listener) {
        this.requestProperties = requestProperties;
        this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
        for (Map.Entry<String, String> e : requestProperties.entrySet()) {
            connection.setRequestProperty(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : dataSpec.httpRequestHeaders.entrySet()) {
            connection.setRequestProperty(e.getKey(), e.getValue());
        }
        if (dataSpec.position > 0 || dataSpec.length >= 0) {
            connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-"
                    + (dataSpec.length >= 0 ? String.valueOf(dataSpec.position + dataSpec.length - 1) : ""));
        }
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            throw new HttpDataSource.InvalidResponseCodeException(code, dataSpec);
        }
        stream = connection.getInputStream();
        long length = connection.getContentLengthLong();
        // A server that ignores Range answers 200 with the whole body: the bytes before the
        // position are skipped, so reads start where the spec asks.
        if (code == 200 && dataSpec.position > 0) {
            stream.skipNBytes(dataSpec.position);
            length = length < 0 ? -1 : Math.max(0, length - dataSpec.position);
        }
        // onTransferInitializing is never called here, while Media3 reports it before connecting
        // and onTransferStart after.
        if (listener != null) {
            listener.onTransferStart(this, dataSpec, true);
        }
        return length;
    }

    /* Where the latest open ended, after any redirects the connection followed. */
    @Override
    public android.net.Uri getUri() {
        return connection == null ? null : android.net.Uri.parse(connection.getURL().toString());
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = stream.read(buffer, offset, length);
        if (read > 0 && listener != null) {
            listener.onBytesTransferred(this, dataSpec, true, read);
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        if (stream != null) {
            stream.close();
        }
        if (connection != null) {
            connection.disconnect();
        }
        // Each close after an open reports the end again, unlike Media3, which reports it once per
        // opened transfer.
        if (listener != null && dataSpec != null) {
            listener.onTransferEnd(this, dataSpec, true);
        }
    }

    public static final class Factory implements DataSource.Factory {
        private final Map<String, String> defaultRequestProperties = new HashMap<>();
        private TransferListener transferListener;
        private boolean allowCrossProtocolRedirects;

        public Factory setAllowCrossProtocolRedirects(boolean allow) {
            // The flag is stored but never applied, so connections follow only HttpURLConnection's
            // same-protocol redirects; Media3 also follows http-to-https hops when it is set.
            allowCrossProtocolRedirects = allow;
            return this;
        }

        public Factory setTransferListener(TransferListener transferListener) {
            this.transferListener = transferListener;
            return this;
        }

        public synchronized Factory setDefaultRequestProperties(Map<String, String> properties) {
            defaultRequestProperties.clear();
            defaultRequestProperties.putAll(properties);
            return this;
        }

        @Override
        public synchronized DataSource createDataSource() {
            return new DefaultHttpDataSource(new HashMap<>(defaultRequestProperties), transferListener);
        }
    }
}
