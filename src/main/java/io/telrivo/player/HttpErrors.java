/*
 * Finds the http status error behind an I/O failure (UrlUtils.findCause walks the same chain but
 * stays out of the build with its other helpers).
 */
package io.telrivo.player;

import androidx.media3.datasource.HttpDataSource;

public final class HttpErrors {
    private HttpErrors() {
    }

    /** The first InvalidResponseCodeException in the cause chain, looking at most 8 levels down; else null. */
    public static HttpDataSource.InvalidResponseCodeException findInvalidResponse(Throwable throwable) {
        Throwable cause = throwable;
        for (int i = 0; cause != null && i < 8; i++) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                return (HttpDataSource.InvalidResponseCodeException) cause;
            }
            cause = cause.getCause();
        }
        return null;
    }
}
