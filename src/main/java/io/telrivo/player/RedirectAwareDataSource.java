/*
 * Opens requests at a cached redirect landing URI when one is fresh, and otherwise at the original
 * URI, recording where the opened source ended up. A landing on the same origin is opened by
 * upstream with its headers kept. A landing on another origin goes to fallback, if one is set,
 * with rewritten headers. If the landing is rejected with 401, 403, 404, 410, a 5xx status or no
 * status, the entry is evicted and upstream reopens the original request. current tracks the
 * source opened last, and read, t, k and close all go to it.
 */
package io.telrivo.player;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.Set;

/**
 * Data source that opens a request at its cached redirect landing and goes back to
 * the original URI when the landing is rejected.
 */
public final class RedirectAwareDataSource implements s0.i_2 {
    /**
     * Lower-case names of request headers that carry credentials or tokens.
     */
    public static final Set SENSITIVE_HEADERS = j3.a_2.b0(new String[]{
        "authorization",
        "cookie",
        "proxy-authorization",
        "x-emby-token",
        "x-mediabrowser-token",
        "x-plex-token",
        "x-emby-authorization",
        "x-api-key"
    });
    public final s0.i_2 upstream;
    public final RedirectCache cache;
    public final s0.i_2 fallback;
    /**
     * The source that handled the latest open; starts as upstream.
     */
    public s0.i_2 current;

    public RedirectAwareDataSource(s0.i_2 upstream, RedirectCache cache, s0.i_2 fallback) {
        u5.i_2.e(cache, "cache");
        this.upstream = upstream;
        this.cache = cache;
        this.fallback = fallback;
        this.current = upstream;
    }


    @Override
    public long a(s0.o_2 dataSpec) {
        try {
            u5.i_2.e(dataSpec, "dataSpec");
            Uri originalUri = dataSpec.a;
            u5.i_2.d(originalUri, "uri");

            RedirectCache cache = this.cache;
            Uri landingUri = null;
            // A landing is reused for 30 minutes; an older one is dropped.
            if (j3.a_2.J(originalUri)) {
                String key = originalUri.toString();
                synchronized (cache.lock) {
                    RedirectEntry entry = (RedirectEntry) cache.entries.get(key);
                    if (entry != null) {
                        // Example: an entry stored at 1,000,000 ms is reused at 2,700,000, where
                        // 1,700,000 ms have passed, and removed at 2,900,000.
                        if (((Number) cache.clock.a()).longValue() - entry.storedAtMs <= 1800000L) {
                            landingUri = entry.landingUri;
                        } else {
                            cache.entries.remove(key);
                        }
                    }
                }
            }

            if (landingUri == null) {
                // With no usable landing, current is set to upstream before opening the original
                // request, so a later close reaches the right source.
                long contentLength = (this.current = this.upstream).a(dataSpec);

                Uri actualUri = this.upstream.t();
                if (actualUri != null) {
                    // Records where the request ended after any redirects, for the next open of
                    // this URI.
                    this.cache.store(originalUri, actualUri);
                }

                return contentLength;
            }

            String originalText = originalUri.toString();
            ParsedOrigin originUrl = android.support.v4.media.session.b_2.K(originalText);

            // An original URI that cannot be parsed counts as cross-origin.
            boolean sameOrigin = originUrl != null && u5.i_2.a(originUrl, android.support.v4.media.session.b_2.K(landingUri.toString()));
            // With no fallback, upstream handles even a cross-origin landing.
            s0.i_2 source = sameOrigin || this.fallback == null ? this.upstream : this.fallback;

            s0.n_2 landingRequest = dataSpec.a();
            landingRequest.a = landingUri;
            // Only a cross-origin request gets rewritten headers; a same-origin request keeps the
            // original ones.
            if (!sameOrigin) {
                Map headers = dataSpec.e;
                u5.i_2.d(headers, "httpRequestHeaders");
                landingRequest.e = android.support.v4.media.session.b_2.X(headers);
            }
            s0.o_2 spec = landingRequest.a();

            // Set before opening so that a failed open can still be closed through close.
            this.current = source;

            try {
                if (false) {
                    throw (InterruptedIOException) null;
                }
                long contentLength = source.a(spec);
                Uri actualUri = source.t();

                // Stores only when the source ended at a URI other than the landing.
                if (actualUri != null && !u5.i_2.a(actualUri.toString(), landingUri.toString())) {
                    this.cache.store(originalUri, actualUri);
                }

                return contentLength;
            } catch (InterruptedIOException e) {
                // Interrupts are rethrown so that a cancellation is not treated as a rejected
                // landing.
                throw e;
            } catch (IOException e) {
                Integer code = null;
                s0.w_2 httpError = HttpErrors.findInvalidResponse(e);
                if (httpError != null) {
                    code = httpError.r;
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
                    android.support.v4.media.session.b_2.y(closeFailure);
                }
                try {
                    Log.i(
                        "ExoVideoView",
                        "[redirect] cached landing rejected (code=" + String.valueOf(code == null ? "io" : code) + "); retrying origin"
                    );
                } catch (Throwable logFailure) {
                    android.support.v4.media.session.b_2.y(logFailure);
                }

                // The retry uses the original dataSpec, with its own URI and headers.
                long contentLength = (this.current = this.upstream).a(dataSpec);
                Uri actualUri = this.upstream.t();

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
    public int read(byte[] buffer, int offset, int length) throws a1.d_2, PreviewException, s0.a_2, s0.d_2, s0.e0_2, s0.r_2, s0.u, s0.z_2 {
        u5.i_2.e(buffer, "buffer");
        // Reads from whichever source opened last.
        return this.current.read(buffer, offset, length);
    }

    @Override
    public Uri t() {
        return this.current.t();
    }

    @Override
    public Map k() {
        Map headers = this.current.k();
        u5.i_2.d(headers, "getResponseHeaders(...)");
        return headers;
    }

    @Override
    public void close() {
        this.current.close();
    }

    @Override
    public void z(s0.d0_2 transferListener) {
        u5.i_2.e(transferListener, "transferListener");
        this.upstream.z(transferListener);

        s0.i_2 fallbackSource = this.fallback;
        // Skips the fallback when it is missing or is the same object as upstream, so the listener
        // is never registered twice.
        if (fallbackSource != null && fallbackSource != this.upstream) {
            fallbackSource.z(transferListener);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
