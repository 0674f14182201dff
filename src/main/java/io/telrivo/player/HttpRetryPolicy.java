/*
 * Override B takes the error's exception from loadErrorInfo.q as an IOException and uses
 * UrlUtils.findCause to get a response-code exception from it. B returns -9223372036854775807 only
 * for the code and URI cases it tests. Any other code, or no such exception at all, falls through
 * to the base class's B.
 */
package io.telrivo.player;

import java.io.IOException;

import s0.HttpDataSource;

/**
 * Answers with an unset time for HTTP 429 responses, and for 502/504 responses
 * whose URI {@link UrlUtils#isRtspUri} accepts; everything else goes to the
 * base policy.
 */
public final class HttpRetryPolicy extends j1.n_2 {
    @Override
    public long B(g1.o_2 loadErrorInfo) {
        HttpDataSource.InvalidResponseCodeException responseError =
                UrlUtils.findCause((IOException) loadErrorInfo.q);
        if (responseError != null && responseError.responseCode == 429) {
            return -9223372036854775807L;
        }
        if (responseError != null
                && (responseError.responseCode == 502 || responseError.responseCode == 504)
                && (UrlUtils.isRtspUri(responseError.dataSpec.uri)
                    || UrlUtils.isRtspUri(((i1.w_2) loadErrorInfo.p).b))) {
            return -9223372036854775807L;
        }
        return super.B(loadErrorInfo);
    }

    /**
     * The int is only passed on to the base constructor.
     */
    public HttpRetryPolicy(int ignored) {
        super(ignored);
    }
}
