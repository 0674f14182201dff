/*
 * Per-track state ExtractorSession keeps for one extractor track: the format once known, the
 * track's ordinal, how many samples have been read since the last seek, and whether a
 * background-mode switch is pending. seek resets the last two.
 */
package io.telrivo.player;

public final class TrackState {
    public final int trackOrdinal;
    public androidx.media3.common.Format format;
    public int readSampleCount;
    public boolean pendingBackgroundMode;

    public TrackState(int trackOrdinal) {
        this.trackOrdinal = trackOrdinal;
    }
}
