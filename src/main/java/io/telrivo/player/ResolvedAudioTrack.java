/*
 * Value type pairing an audio track's id and flat-list position with its Format; equality and
 * hashing cover all three fields.
 */
package io.telrivo.player;

import androidx.media3.common.Format;

import kotlin.jvm.internal.Intrinsics;

/**
 * A resolved audio track.
 *
 * @param trackId   Track identity.
 * @param flatIndex Position within the flat list of audio tracks.
 * @param format    Format of the track.
 */
public final class ResolvedAudioTrack {
    public final String trackId;
    public final int flatIndex;
    public final Format format;

    /**
     * Parameter order is flatIndex, trackId, format, unlike the field order. Only trackId is
     * null-checked.
     */
    public ResolvedAudioTrack(int flatIndex, String trackId, Format format) {
        Intrinsics.checkNotNullParameter(trackId, "trackId");
        this.trackId = trackId;
        this.flatIndex = flatIndex;
        this.format = format;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResolvedAudioTrack)) return false;
        ResolvedAudioTrack that = (ResolvedAudioTrack) o;
        // Intrinsics.areEqual compares with equals and tolerates nulls.
        if (!Intrinsics.areEqual(this.trackId, that.trackId)) return false;
        if (this.flatIndex != that.flatIndex) return false;
        if (!Intrinsics.areEqual(this.format, that.format)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the same fields equals compares, using the usual 31 multiplier.
        // format.hashCode() is called directly and needs a non-null format.
        int result = trackId.hashCode();
        result = 31 * result + Integer.hashCode(flatIndex);
        result = 31 * result + format.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "ResolvedAudioTrack(trackId=" + trackId + ", flatIndex=" + flatIndex + ", format=" + format + ")";
    }
}
