/* Stand-in for Media3 SubtitleParser (called members only): parses subtitle bytes into CuesWithTiming
 * handed to a consumer. */
package androidx.media3.extractor.text;

import androidx.media3.common.C;
import androidx.media3.common.util.Consumer;

public interface SubtitleParser {
    /** Where cues are wanted: all of them, or only those from a start time on. */
    final class OutputOptions {
        private static final OutputOptions ALL = new OutputOptions(C.TIME_UNSET, false);

        public final long startTimeUs;
        public final boolean outputAllCues;

        private OutputOptions(long startTimeUs, boolean outputAllCues) {
            this.startTimeUs = startTimeUs;
            this.outputAllCues = outputAllCues;
        }

        public static OutputOptions allCues() {
            return ALL;
        }
    }

    void parse(byte[] data, int offset, int length, OutputOptions outputOptions, Consumer<CuesWithTiming> output);

    int getCueReplacementBehavior();

    default void reset() {}
}
