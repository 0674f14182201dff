/*
 * Opens requests at a cached redirect landing URI when one is fresh, and otherwise at the original
 * URI, recording where the opened source ended up. A landing on the same origin is opened by
 * upstream with its headers kept. A landing on another origin goes to fallback, if one is set,
 * with rewritten headers. If the landing is rejected with 401, 403, 404, 410, a 5xx status or no
 * status, the entry is evicted and upstream reopens the original request. current tracks the
 * source opened last, and read, getUri, getResponseHeaders and close all go to it.
 */
package io.telrivo.player;

import android.net.Uri;
import android.util.Log;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Data source that opens a request at its cached redirect landing and goes back to
 * the original URI when the landing is rejected.
 */
public final class RedirectAwareDataSource implements DataSource {
    /**
     * Lower-case names of request headers that carry credentials or tokens.
     */
    public static final Set SENSITIVE_HEADERS = SetsKt.setOf(new String[]{
        "authorization",
        "cookie",
        "proxy-authorization",
        "x-emby-token",
        "x-mediabrowser-token",
        "x-plex-token",
        "x-emby-authorization",
        "x-api-key"
    });
    public final DataSource upstream;
    public final RedirectCache cache;
    public final DataSource fallback;
    /**
     * The source that handled the latest open; starts as upstream.
     */
    public DataSource current;

    public RedirectAwareDataSource(DataSource upstream, RedirectCache cache, DataSource fallback) {
        Intrinsics.checkNotNullParameter(cache, "cache");
        this.upstream = upstream;
        this.cache = cache;
        this.fallback = fallback;
        this.current = upstream;
    }


    @Override
    public long open(DataSpec dataSpec) throws IOException {
        try {
            Intrinsics.checkNotNullParameter(dataSpec, "dataSpec");
            Uri originalUri = dataSpec.uri;
            Intrinsics.checkNotNullExpressionValue(originalUri, "uri");

            RedirectCache cache = this.cache;
            Uri landingUri = null;
            // A landing is reused for 30 minutes; an older one is dropped.
            if (HttpUris.isHttpOrHttps(originalUri)) {
                String key = originalUri.toString();
                synchronized (cache.lock) {
                    LandedUriEntry entry = cache.entries.get(key);
                    if (entry != null) {
                        // Example: an entry stored at 1,000,000 ms is reused at 2,700,000, where
                        // 1,700,000 ms have passed, and removed at 2,900,000.
                        if (cache.clock.invoke() - entry.recordedAtMs <= 1800000L) {
                            landingUri = entry.landedUri;
                        } else {
                            cache.entries.remove(key);
                        }
                    }
                }
            }

            if (landingUri == null) {
                // With no usable landing, current is set to upstream before opening the original
                // request, so a later close reaches the right source.
                long contentLength = (this.current = this.upstream).open(dataSpec);

                Uri actualUri = this.upstream.getUri();
                if (actualUri != null) {
                    // Records where the request ended after any redirects, for the next open of
                    // this URI.
                    this.cache.store(originalUri, actualUri);
                }

                return contentLength;
            }

            String originalText = originalUri.toString();
            ParsedOrigin originUrl = ParsedOrigin.parse(originalText);

            // An original URI that cannot be parsed counts as cross-origin.
            boolean sameOrigin = originUrl != null && Intrinsics.areEqual(originUrl, ParsedOrigin.parse(landingUri.toString()));
            // With no fallback, upstream handles even a cross-origin landing.
            DataSource source = sameOrigin || this.fallback == null ? this.upstream : this.fallback;

            DataSpec.Builder landingRequest = dataSpec.buildUpon();
            landingRequest.setUri(landingUri);
            // Only a cross-origin request gets rewritten headers; a same-origin request keeps the
            // original ones.
            if (!sameOrigin) {
                Map headers = dataSpec.httpRequestHeaders;
                Intrinsics.checkNotNullExpressionValue(headers, "httpRequestHeaders");
                landingRequest.setHttpRequestHeaders(withoutSensitiveHeaders(headers));
            }
            DataSpec spec = landingRequest.build();

            // Set before opening so that a failed open can still be closed through close.
            this.current = source;

            try {
                long contentLength = source.open(spec);
                Uri actualUri = source.getUri();

                // Stores only when the source ended at a URI other than the landing.
                if (actualUri != null && !Intrinsics.areEqual(actualUri.toString(), landingUri.toString())) {
                    this.cache.store(originalUri, actualUri);
                }

                return contentLength;
            } catch (InterruptedIOException e) {
                // Interrupts are rethrown so that a cancellation is not treated as a rejected
                // landing.
                throw e;
            } catch (IOException e) {
                Integer code = null;
                HttpDataSource.InvalidResponseCodeException httpError = HttpErrors.findInvalidResponse(e);
                if (httpError != null) {
                    code = httpError.responseCode;
                }

                // Any other HTTP status is passed on; these, or a failure without one, drop the landing.
                if (code != null) {
                    int value = code;
                    // For example, 404 and 503 drop the landing, while 429 or 302 are rethrown to
                    // the caller.
                    if (value != 401 && value != 403 && value != 404 && value != 410 && (500 > value || value >= 600)) {
                        throw e;
                    }
                }

                synchronized (cache.lock) {
                    // The same string key used for the lookup.
                    cache.entries.remove(originalText);
                }
                try {
                    // A close failure is ignored so that the retry still runs.
                    source.close();
                } catch (Throwable closeFailure) {
                    // ignored
                }
                try {
                    Log.i(
                        "ExoVideoView",
                        "[redirect] cached landing rejected (code=" + String.valueOf(code == null ? "io" : code) + "); retrying origin"
                    );
                } catch (Throwable logFailure) {
                    // ignored
                }

                // The retry uses the original dataSpec, with its own URI and headers.
                long contentLength = (this.current = this.upstream).open(dataSpec);
                Uri actualUri = this.upstream.getUri();

                if (actualUri != null) {
                    this.cache.store(originalUri, actualUri);
                }

                return contentLength;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        // Reads from whichever source opened last.
        return this.current.read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        return this.current.getUri();
    }

    @Override
    public Map getResponseHeaders() {
        Map headers = this.current.getResponseHeaders();
        Intrinsics.checkNotNullExpressionValue(headers, "getResponseHeaders(...)");
        return headers;
    }

    @Override
    public void close() throws IOException {
        this.current.close();
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        Intrinsics.checkNotNullParameter(transferListener, "transferListener");
        this.upstream.addTransferListener(transferListener);

        DataSource fallbackSource = this.fallback;
        // Skips the fallback when it is missing or is the same object as upstream, so the listener
        // is never registered twice.
        if (fallbackSource != null && fallbackSource != this.upstream) {
            fallbackSource.addTransferListener(transferListener);
        }
    }

    /** The headers without those named in SENSITIVE_HEADERS (matched in lower case), for another origin. */
    static Map withoutSensitiveHeaders(Map headers) {
        Map kept = new LinkedHashMap();
        for (Object next : headers.entrySet()) {
            Map.Entry entry = (Map.Entry) next;
            if (!SENSITIVE_HEADERS.contains(((String) entry.getKey()).toLowerCase(Locale.ROOT))) {
                kept.put(entry.getKey(), entry.getValue());
            }
        }
        return kept;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
