/*
 * Identifies a track by its source URI and ordinal, with equality and hashing over both.
 */
package io.telrivo.player;

import kotlin.jvm.internal.Intrinsics;

public final class TrackKey {
    public final String sourceUri;
    public final int trackOrdinal;

    /**
     * The constructor takes the ordinal first, the reverse of the field order.
     */
    public TrackKey(int trackOrdinal, String sourceUri) {
        this.sourceUri = sourceUri;
        this.trackOrdinal = trackOrdinal;
    }

    @Override
    public final String toString() {
        String sourceUri = this.sourceUri;
        int trackOrdinal = this.trackOrdinal;
        return "TrackKey(sourceUri=" + sourceUri + ", trackOrdinal=" + trackOrdinal + ")";
    }

    @Override
    public final int hashCode() {
        // Multiplies the sourceUri hash by 31 and adds the ordinal itself, since Integer.hashCode
        // returns the value; sourceUri must be non-null.
        return (Integer.hashCode(this.trackOrdinal) + (this.sourceUri.hashCode() * 31));
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TrackKey)) {
            return false;
        }
        TrackKey trackKey = (TrackKey) other;
        if (!Intrinsics.areEqual(this.sourceUri, trackKey.sourceUri)) {
            return false;
        }
        if (this.trackOrdinal != trackKey.trackOrdinal) {
            return false;
        }
        return true;
    }
}
