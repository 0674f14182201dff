/* Stand-in for Media3 TrackOutput (called members only). */
package androidx.media3.extractor;

import androidx.media3.common.Format;

/** Receives the format and samples of one track from an extractor. */
public interface TrackOutput {
    void format(Format format);
}
