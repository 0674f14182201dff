/* Stand-in for Media3 LoadErrorHandlingPolicy (called members only). */
package androidx.media3.exoplayer.upstream;

import androidx.media3.exoplayer.source.LoadEventInfo;
import java.io.IOException;

/** Decides whether and when a failed load is tried again. */
public interface LoadErrorHandlingPolicy {
    /** Milliseconds to wait before the next try, or C.TIME_UNSET when the error is fatal. */
    long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo);

    /** How many errors in a row are retried before the error is reported. */
    int getMinimumLoadableRetryCount(int dataType);

    /** One failed load: what was being read, the error, and how many errors in a row it makes. */
    final class LoadErrorInfo {
        public final LoadEventInfo loadEventInfo;
        public final IOException exception;
        public final int errorCount;

        public LoadErrorInfo(LoadEventInfo loadEventInfo, IOException exception, int errorCount) {
            this.loadEventInfo = loadEventInfo;
            this.exception = exception;
            this.errorCount = errorCount;
        }
    }
}
