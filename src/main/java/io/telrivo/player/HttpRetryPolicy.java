/*
 * Override getRetryDelayMsFor takes the error's exception from loadErrorInfo.exception as an
 * IOException and uses UrlUtils.findCause to get a response-code exception from it. It returns
 * C.TIME_UNSET only for the code and URI cases it tests. Any other code, or no such
 * exception at all, falls through to the base class's getRetryDelayMsFor.
 */
package io.telrivo.player;

import androidx.media3.common.C;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

/**
 * Answers with an unset time for HTTP 429 responses, and for 502/504 responses
 * whose URI {@link UrlUtils#isRtspUri} accepts; everything else goes to the
 * base policy.
 */
public final class HttpRetryPolicy extends DefaultLoadErrorHandlingPolicy {
    @Override
    public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        HttpDataSource.InvalidResponseCodeException responseError =
                UrlUtils.findCause(loadErrorInfo.exception);
        if (responseError != null && responseError.responseCode == 429) {
            return C.TIME_UNSET;
        }
        if (responseError != null
                && (responseError.responseCode == 502 || responseError.responseCode == 504)
                && (UrlUtils.isRtspUri(responseError.dataSpec.uri)
                    || UrlUtils.isRtspUri(loadErrorInfo.loadEventInfo.uri))) {
            return C.TIME_UNSET;
        }
        return super.getRetryDelayMsFor(loadErrorInfo);
    }

    /**
     * The int is only passed on to the base constructor.
     */
    public HttpRetryPolicy(int minimumLoadableRetryCount) {
        super(minimumLoadableRetryCount);
    }
}
