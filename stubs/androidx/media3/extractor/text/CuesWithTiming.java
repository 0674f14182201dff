/* Stand-in for Media3 CuesWithTiming (called members only). */
package androidx.media3.extractor.text;

import androidx.media3.common.C;
import androidx.media3.common.text.Cue;
import java.util.List;

public final class CuesWithTiming {
    public final List<Cue> cues;
    public final long startTimeUs;
    public final long durationUs;
    public final long endTimeUs;

    public CuesWithTiming(List<Cue> cues, long startTimeUs, long durationUs) {
        // Keeps the given list itself; the library stores an immutable copy.
        this.cues = cues;
        this.startTimeUs = startTimeUs;
        this.durationUs = durationUs;
        this.endTimeUs = startTimeUs == C.TIME_UNSET || durationUs == C.TIME_UNSET ? C.TIME_UNSET : startTimeUs + durationUs;
    }
}
