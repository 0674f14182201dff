/*
 * The URI check that UrlUtils.isRtspUri makes before it compares the last path segment: only an
 * http or https URI can carry the HTTP response codes that HttpRetryPolicy reads.
 */
package io.telrivo.player;

import android.net.Uri;

public final class HttpUris {
    private HttpUris() {
    }

    /** Whether the uri's scheme is http or https, in any case; false for a null uri or scheme. */
    public static boolean isHttpOrHttps(Uri uri) {
        String scheme = uri != null ? uri.getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
