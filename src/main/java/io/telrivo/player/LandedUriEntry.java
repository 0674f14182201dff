/*
 * Pairs a URI with the long recordedAtMs; two entries are equal only when both the URI and the
 * timestamp match.
 */
package io.telrivo.player;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

public final class LandedUriEntry {
    public final Uri landedUri;

    public final long recordedAtMs;

    public LandedUriEntry(Uri landedUri, long recordedAtMs) {
        this.landedUri = landedUri;
        this.recordedAtMs = recordedAtMs;
    }

    @Override
    public final String toString() {
        return "Entry(landedUri=" + landedUri + ", recordedAtMs=" + recordedAtMs + ")";
    }

    /**
     * Multiplies the URI hash by 31 and adds Long.hashCode, which XORs the timestamp's high and
     * low 32 bits; landedUri must be non-null here.
     */
    @Override
    public final int hashCode() {
        int uriHash = landedUri.hashCode();
        int result = uriHash * 31;
        int timeHash = Long.hashCode(recordedAtMs);
        return result + timeHash;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof LandedUriEntry)) {
            return false;
        } else {
            LandedUriEntry landedUriEntry = (LandedUriEntry) other;
            if (!Intrinsics.areEqual(landedUri, landedUriEntry.landedUri)) {
                return false;
            } else {
                return recordedAtMs == landedUriEntry.recordedAtMs;
            }
        }
    }
}
