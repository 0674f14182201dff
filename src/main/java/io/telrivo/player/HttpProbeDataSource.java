/*
 * Probes an HTTP resource for its final URI and length without reading a body. a issues GET
 * requests, follows redirects by hand, and returns the length found in the response headers, or
 * -1. A redirect that leaves the first URL's origin switches the request headers to the
 * cross-origin set. activeConnection holds the request in flight, if any, so close on another
 * thread can set cancelled and disconnect it. Each blocking step rechecks cancelled and reports
 * cancellation as InterruptedIOException; nothing resets the flag, so a closed instance stays
 * cancelled.
 */
package io.telrivo.player;

import android.net.Uri;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class HttpProbeDataSource implements s0.i_2 {

    /**
     * Starts as dataSpec.a and is replaced by the final URL when a 2xx arrives after redirects.
     */
    public volatile Uri resolvedUri;
    public volatile HttpURLConnection activeConnection;
    public volatile boolean cancelled;
    public final t5.a_2 requestHeadersSupplier;

    public HttpProbeDataSource(t5.a_2 requestHeadersSupplier) {
        this.requestHeadersSupplier = requestHeadersSupplier;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        // Only headers are used; any attempt to read a body gets this exception.
        throw new UnsupportedOperationException("CancelableHttpProbeDataSource is header-only");
    }

    @Override
    public void z(s0.d0_2 transferListener) {
        // Transfers are not reported by this header-only probe.
    }

    @Override
    public Uri t() {
        return resolvedUri;
    }


    @Override
    public void close() {
        // The flag is set before the connection is taken, so a running a either sees cancelled
        // before publishing its next connection or has already published it for this method to
        // disconnect. A blocked getResponseCode then fails, and a reports that as
        // InterruptedIOException.
        cancelled = true;
        HttpURLConnection connection = activeConnection;
        activeConnection = null;
        disconnectQuietly(connection);
    }

    @Override
    public long a(s0.o_2 dataSpec) {
        try {
            if (cancelled) {
                throw new InterruptedIOException("probe cancelled");
            }
            resolvedUri = dataSpec.a;
            // Headers are fetched once per call and used on every hop, or replaced by
            // crossOriginHeaders after an origin change.
            Map headers = (Map) requestHeadersSupplier.a();
            Set sensitiveHeaders = RedirectAwareDataSource.SENSITIVE_HEADERS;
            // Headers used once a redirect leaves the original origin.
            Map crossOriginHeaders = android.support.v4.media.session.b_2.X(headers);

            boolean longT = a.a_2.z(dataSpec.a);
            // Timeouts in ms are 15000 to connect and 45000 to read when a.a_2.z returns true for
            // the URI; otherwise both are 8000.
            int INT_ConnectTimeout = longT ? 15000 : 8000;
            int INT_ReadTimeout = longT ? 45000 : 8000;

            URL url = new URL(dataSpec.a.toString());
            URL INT_CurrentUrl = url;
            int INT_RedirectCount = 0;
            // At most 21 requests are made. Each redirect raises the count, and a redirect
            // answered at count 20 leaves the loop for the too-many-redirects error.
            while (INT_RedirectCount <= 20) {
                if (cancelled) {
                    throw new InterruptedIOException("probe cancelled");
                }
                HttpURLConnection INT_Connection = ProxyRouter.openProxiedConnection(INT_CurrentUrl);
                INT_Connection.setConnectTimeout(INT_ConnectTimeout);
                INT_Connection.setReadTimeout(INT_ReadTimeout);
                // Redirects are followed by hand, so the hop count, protocol check and header
                // switch below apply to each one.
                INT_Connection.setInstanceFollowRedirects(false);
                INT_Connection.setDoInput(true);
                INT_Connection.setRequestMethod("GET");

                Iterator iterator = headers.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    INT_Connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                }
                Set keys = headers.keySet();
                boolean hasAcceptEncoding = false;
                // Looks for a caller-supplied Accept-Encoding, using z5.l.h as the comparison.
                if (keys == null || !keys.isEmpty()) {
                    Iterator it = keys.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        String key = (String) it.next();
                        if (z5.l.h(key, "Accept-Encoding")) {
                            hasAcceptEncoding = true;
                            break;
                        }
                    }
                }
                if (!hasAcceptEncoding) {
                    // Asks for the body without content coding, so the Content-Length seen is that
                    // of the plain resource.
                    INT_Connection.setRequestProperty("Accept-Encoding", "identity");
                }

                // Published before the recheck, so close either sees this connection or leaves
                // cancelled set for the test below.
                activeConnection = INT_Connection;
                if (cancelled) {
                    disconnectQuietly(INT_Connection);
                    activeConnection = null;
                    throw new InterruptedIOException("probe cancelled");
                }

                int INT_ResponseCode;
                try {
                    INT_ResponseCode = INT_Connection.getResponseCode();
                } catch (IOException e) {
                    disconnectQuietly(INT_Connection);
                    // close may already have cleared the field, so it is cleared only while it
                    // still points at this connection.
                    if (activeConnection == INT_Connection) {
                        activeConnection = null;
                    }
                    // A failure caused by close disconnecting the socket is reported as
                    // cancellation rather than as the raw IOException.
                    if (cancelled) {
                        throw new InterruptedIOException("probe cancelled");
                    }
                    throw e;
                }

                switch (INT_ResponseCode) {
                    case 300:
                    case 301:
                    case 302:
                    case 303:
                    case 307:
                    case 308: {
                        String INT_LOCATION = INT_Connection.getHeaderField("Location");
                        disconnectQuietly(INT_Connection);
                        if (activeConnection == INT_Connection) {
                            activeConnection = null;
                        }
                        // A redirect without a usable Location ends the probe with s0.w_2,
                        // carrying the status and header fields.
                        if (INT_LOCATION == null || INT_LOCATION.length() == 0) {
                            INT_Connection.getResponseMessage();
                            Map<String, List<String>> headerFields = INT_Connection.getHeaderFields();
                            String tag = p0.p0_2.a;
                            throw new s0.w_2(INT_ResponseCode, null, headerFields, dataSpec);
                        }
                        INT_CurrentUrl = new URL(INT_CurrentUrl, INT_LOCATION);
                        boolean compareOrigin;
                        String protocol = INT_CurrentUrl.getProtocol();
                        String lowerProtocol = protocol.toLowerCase(Locale.ROOT);
                        // Only http and https targets are followed; any other protocol ends with
                        // an IOException naming it.
                        if (lowerProtocol.equals("http") || lowerProtocol.equals("https")) {
                            Set redirectSensitiveHeaders = RedirectAwareDataSource.SENSITIVE_HEADERS;
                            // The origin is compared with the first URL, not the previous hop. It
                            // matches on the same scheme ignoring case, the same host after
                            // trimming, bracket removal and lowercasing, and equal positive ports
                            // as b_2.z gives for each scheme.
                            String scheme2 = url.getProtocol();
                            compareOrigin = false;
                            if (scheme2 != null) {
                                Locale locale = Locale.US;
                                String lowerScheme = scheme2.toLowerCase(locale);
                                if (lowerScheme.length() <= 0) {
                                    lowerScheme = null;
                                }
                                if (lowerScheme != null) {
                                    String protocol2 = INT_CurrentUrl.getProtocol();
                                    if (protocol2 != null) {
                                        String lowerProtocol2 = protocol2.toLowerCase(locale);
                                        if (lowerProtocol2.length() <= 0) {
                                            lowerProtocol2 = null;
                                        }
                                        if (lowerProtocol2 != null && lowerScheme.equals(lowerProtocol2)) {
                                            String host = url.getHost();
                                            if (host != null) {
                                                String trimmedHost = z5.l.D(host).toString();
                                                if (trimmedHost != null) {
                                                    String unbracketedHost = z5.l.E(trimmedHost, '[', ']');
                                                    if (unbracketedHost != null) {
                                                        String lowerHost = unbracketedHost.toLowerCase(locale);
                                                        if (lowerHost.length() <= 0) {
                                                            lowerHost = null;
                                                        }
                                                        if (lowerHost != null) {
                                                            String newHost = INT_CurrentUrl.getHost();
                                                            if (newHost != null) {
                                                                String trimmedNewHost = z5.l.D(newHost).toString();
                                                                if (trimmedNewHost != null) {
                                                                    String unbracketedNewHost = z5.l.E(trimmedNewHost, '[', ']');
                                                                    if (unbracketedNewHost != null) {
                                                                        String lowerNewHost = unbracketedNewHost.toLowerCase(locale);
                                                                        if (lowerNewHost.length() <= 0) {
                                                                            lowerNewHost = null;
                                                                        }
                                                                        if (lowerNewHost != null && lowerHost.equals(lowerNewHost)) {
                                                                            int portScheme1 = android.support.v4.media.session.b_2.z(url.getPort(), lowerScheme);
                                                                            int portScheme2 = android.support.v4.media.session.b_2.z(INT_CurrentUrl.getPort(), lowerProtocol2);
                                                                            if (portScheme1 > 0 && portScheme1 == portScheme2) {
                                                                                compareOrigin = true;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Once swapped, headers are never swapped back, even if a later hop
                            // returns to the original origin.
                            if (!compareOrigin) {
                                headers = crossOriginHeaders;
                            }
                            INT_RedirectCount++;
                        } else {
                            String str5 = "Unsupported redirect protocol: ".concat(lowerProtocol);
                            throw new IOException(str5);
                        }
                        break;
                    }
                    default: {
                        if (200 <= INT_ResponseCode && INT_ResponseCode < 300) {
                            String currentUrlStr = INT_CurrentUrl.toString();

                            // resolvedUri changes only when redirects led to another URL; if
                            // Uri.parse fails, the value from dataSpec stays.
                            if (!currentUrlStr.equals(dataSpec.a.toString())) {
                                Object parsed;
                                try {
                                    parsed = Uri.parse(currentUrlStr);
                                } catch (Throwable e2) {
                                    parsed = android.support.v4.media.session.b_2.y(e2);
                                }
                                Uri uri = (Uri) (parsed instanceof j5.c_2 ? null : parsed);
                                if (uri != null) {
                                    resolvedUri = uri;
                                }
                            }
                            String contentLengthHeader = INT_Connection.getHeaderField("Content-Length");
                            String contentRangeHeader = INT_Connection.getHeaderField("Content-Range");
                            long contentLength = -1;
                            long parsedLength = -1;
                            if (contentRangeHeader != null) {
                                // Takes the part of Content-Range that z5.l.w selects with '/'; a
                                // blank value or "*" counts as unknown.
                                String totalLengthStr = z5.l.D(z5.l.w(contentRangeHeader, '/', "")).toString();
                                if (totalLengthStr == null || totalLengthStr.length() <= 0 || totalLengthStr.equals("*")) {
                                    totalLengthStr = null;
                                }
                                if (totalLengthStr != null) {
                                    Long totalLength = z5.l.C(totalLengthStr);
                                    if (totalLength != null) {
                                        parsedLength = totalLength;
                                    }
                                }
                            }
                            // A positive Content-Range total wins. Otherwise Content-Length is
                            // tried, and a missing header or a value that parses to 0 or less
                            // gives -1.
                            if (parsedLength <= 0) {
                                parsedLength = -1;
                                if (contentLengthHeader != null) {
                                    String lengthStr = z5.l.D(contentLengthHeader).toString();
                                    if (lengthStr != null) {
                                        Long length = z5.l.C(lengthStr);
                                        if (length != null) {
                                            parsedLength = length;
                                        }
                                    }
                                }
                                if (parsedLength > 0) {
                                    contentLength = parsedLength;
                                }
                            } else {
                                contentLength = parsedLength;
                            }
                            // The body is never read, so the connection is dropped as soon as the
                            // headers are parsed.
                            disconnectQuietly(INT_Connection);
                            if (activeConnection == INT_Connection) {
                                activeConnection = null;
                            }
                            return contentLength;
                        }
                        // Any other status, such as 4xx or 5xx, ends with s0.w_2, carrying the
                        // code and header fields.
                        INT_Connection.getResponseMessage();
                        Map<String, List<String>> headerFields = INT_Connection.getHeaderFields();
                        disconnectQuietly(INT_Connection);
                        if (activeConnection == INT_Connection) {
                            activeConnection = null;
                        }
                        String tag = p0.p0_2.a;
                        throw new s0.w_2(INT_ResponseCode, null, headerFields, dataSpec);
                    }
                }
            }
            // Reached only after the redirect count passes 20.
            throw new IOException("Too many redirects (> 20)");
        } catch (Throwable thrown) {
            // a declares no checked exceptions, so IOException and InterruptedIOException leave
            // unchanged through sneakyThrow rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    public static void disconnectQuietly(HttpURLConnection connection) {
        // Accepts null and swallows any Exception from disconnect, so cleanup cannot replace the
        // error being thrown.
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (java.lang.Exception unused) {
            }
        }
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
