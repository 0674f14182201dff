/*
 * Value object pairing a track id, group ordinal and track index with a format and a selection
 * override; equals compares all five fields, using null-safe checks for the three object fields.
 */
package io.telrivo.player;

import kotlin.jvm.internal.Intrinsics;

public final class TrackOverride extends android.support.v4.media.session.b_2 {
    public final String trackId;
    public final int groupOrdinal;
    public final int trackIndex;
    public final m0.w_2 format;
    public final m0.s1 override;

    public TrackOverride(String trackId, int groupOrdinal, int trackIndex, m0.w_2 format, m0.s1 trackSelectionOverride) {
        super();
        this.trackId = trackId;
        this.groupOrdinal = groupOrdinal;
        this.trackIndex = trackIndex;
        this.format = format;
        this.override = trackSelectionOverride;
    }

    @Override
    public final String toString() {
        return "Override(id=" + trackId + ", groupOrdinal=" + groupOrdinal + ", trackIndex=" + trackIndex + ", format=" + format + ", override=" + override + ")";
    }

    /**
     * Folds the fields in declaration order with multiplier 31: ((((trackId*31 + groupOrdinal)*31
     * + trackIndex)*31 + format)*31 + override), using each object's hash. Unlike equals, it needs
     * trackId, format and override to be non-null.
     */
    @Override
    public final int hashCode() {
        return (override.hashCode() + ((format.hashCode() + ((trackIndex + ((groupOrdinal + (trackId.hashCode() * 31)) * 31)) * 31)) * 31));
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TrackOverride)) {
            return false;
        }
        TrackOverride that = (TrackOverride) other;
        if (!Intrinsics.areEqual(trackId, that.trackId)) {
            return false;
        }
        if (groupOrdinal != that.groupOrdinal) {
            return false;
        }
        if (trackIndex != that.trackIndex) {
            return false;
        }
        if (!Intrinsics.areEqual(format, that.format)) {
            return false;
        }
        if (!Intrinsics.areEqual(override, that.override)) {
            return false;
        }
        return true;
    }
}
