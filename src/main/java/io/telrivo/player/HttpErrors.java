/*
 * Finds the http status error behind an I/O failure; the search is UrlUtils.findCause's.
 */
package io.telrivo.player;

import androidx.media3.datasource.HttpDataSource;

public final class HttpErrors {
    private HttpErrors() {
    }

    /** The first InvalidResponseCodeException in the cause chain, looking at most 8 levels down; else null. */
    public static HttpDataSource.InvalidResponseCodeException findInvalidResponse(Throwable throwable) {
        return UrlUtils.findCause(throwable);
    }
}
