/*
 * The URI check that UrlUtils.isRtspUri makes before it compares the last path segment: only an
 * http or https URI can carry the HTTP response codes that HttpRetryPolicy reads.
 */
package a;

import android.net.Uri;

public final class ComparisonUtils {
    private ComparisonUtils() {
    }

    /** Whether the uri's scheme is http or https, in any case; false for a null uri or scheme. */
    public static boolean matches(Uri uri) {
        String scheme = uri != null ? uri.getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
