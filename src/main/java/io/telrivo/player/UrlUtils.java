/*
 * Collects URL and error helpers. It declares regular expressions for spotting credentials and
 * stream path parts in URL text, a search down an exception's cause chain, and a check for a URI
 * whose last path segment relates to "rtsp".
 */
package io.telrivo.player;

import android.net.Uri;
import androidx.media3.datasource.HttpDataSource;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class UrlUtils {
    /**
     * Group 1 captures a key such as api_key, any name ending in token or secret, password, pass
     * or user, together with its = or encoded %3d separator. The value after it runs up to the
     * next & or whitespace.
     */
    public static final Regex SECRET_PATTERN = new Regex("(?i)\\b((?:api_?key|[\\w-]*token|[\\w-]*secret|txtime|password|passwd|pwd|pass|username|user)(?:=|%3d))[^&\\s]+");
    /**
     * Group 1 captures the scheme and "://". The match then continues over a user-info part up to
     * and including the @.
     */
    public static final Regex USERINFO_PATTERN = new Regex("(?i)^([a-z][a-z0-9+.-]*://)[^/@\\s]+@");
    public static final Regex LOCAL_STREAM_PATTERN = new Regex("(?i)(://127\\.0\\.0\\.1:\\d+/fnos-\\d+/).*");
    public static final Regex XTREAM_PATH_PATTERN = new Regex("(?i)(/(?:live|movie|series|timeshift)/)[^/?#\\s]+/[^/?#\\s]+/");
    /**
     * Group 1 is the scheme and host with a trailing slash. Group 2 is a numeric final segment
     * with an optional extension, and the two segments in between are matched but not captured.
     */
    public static final Regex LIVE_PATH_PATTERN = new Regex("(?i)^([a-z][a-z0-9+.-]*://[^/?#\\s]+/)[^/?#\\s]+/[^/?#\\s]+/(\\d+(?:\\.\\w+)?)(?=$|[?#])");

    /**
     * Counts the given throwable as level one, so a target wrapped seven times is still found but
     * one wrapped eight times is not. The cap also ends the loop on a cause chain that cycles. A
     * null input returns null.
     */
    public static final HttpDataSource.InvalidResponseCodeException findCause(Throwable throwable) {
        Throwable cause = throwable;
        // Walk at most 8 levels of the cause chain.
        for (int i = 0; cause != null && i < 8; i++) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                return (HttpDataSource.InvalidResponseCodeException) cause;
            }
            cause = cause.getCause();
        }
        return null;
    }

    public static final boolean isRtspUri(Uri uri) {
        if (HttpUris.isHttpOrHttps(uri)) {
            List<String> pathSegments;
            String lastPathSegment;
            // A null URI or a null segment list yields a null segment, which is then passed to the
            // comparison as it is.
            if (uri != null && (pathSegments = uri.getPathSegments()) != null) {
                lastPathSegment = CollectionsKt.lastOrNull(pathSegments);
            } else {
                lastPathSegment = null;
            }
            if (StringsKt.equals(lastPathSegment, "rtsp", true)) {
                return true;
            }
        }
        return false;
    }
}
