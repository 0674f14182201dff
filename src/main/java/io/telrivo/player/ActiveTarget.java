/*
 * An immutable value identifying the current playback target by source URI, an optional track id,
 * a track ordinal, a generation and a minimum live sequence. equals, hashCode and toString all
 * cover the same five fields, so two targets that differ only in generation are distinct keys.
 */
package io.telrivo.player;

import unnamed.Strings;

public final class ActiveTarget {
    public final String sourceUri;
    public final String trackId;
    public final int trackOrdinal;
    public final long generation;
    public final long minLiveSeq;
    public ActiveTarget(String sourceUri, String trackId, int trackOrdinal, long generation, long minLiveSeq) {
        // sourceUri cannot be null here, because hashCode calls sourceUri.hashCode() without a
        // check.
        u5.Intrinsics.e(sourceUri, "sourceUri");
        this.sourceUri = sourceUri;
        this.trackId = trackId;
        this.trackOrdinal = trackOrdinal;
        this.generation = generation;
        this.minLiveSeq = minLiveSeq;
    }

    @Override
    public final String toString() {
        // Produces text of the form ActiveTarget(sourceUri=..., trackId=..., trackOrdinal=...,
        // generation=..., minLiveSeq=...), where a null trackId prints as "null".
        StringBuilder builder = Strings.concat("ActiveTarget(sourceUri=", this.sourceUri, ", trackId=", this.trackId, ", trackOrdinal=");
        builder.append(this.trackOrdinal);
        builder.append(", generation=");
        builder.append(this.generation);
        builder.append(", minLiveSeq=");
        builder.append(this.minLiveSeq);
        builder.append(")");
        return builder.toString();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ActiveTarget)) {
            return false;
        }
        ActiveTarget other = (ActiveTarget) obj;
        return u5.Intrinsics.a(this.sourceUri, other.sourceUri) && u5.Intrinsics.a(this.trackId, other.trackId) && this.trackOrdinal == other.trackOrdinal && this.generation == other.generation && this.minLiveSeq == other.minLiveSeq;
    }

    @Override
    public final int hashCode() {
        // Combines the fields in declaration order as ((((s*31+t)*31+o)*31+g)*31+m), with int
        // overflow simply wrapping. A null trackId counts as 0; for example, with every field
        // hashing to 0 the result is 0.
        int hashCode = this.sourceUri.hashCode() * 31;
        String trackId = this.trackId;
        int withTrack = (hashCode + (trackId == null ? 0 : trackId.hashCode())) * 31;
        int withOrdinal = (Integer.hashCode(this.trackOrdinal) + withTrack) * 31;
        int withGeneration = (Long.hashCode(this.generation) + withOrdinal) * 31;
        return Long.hashCode(this.minLiveSeq) + withGeneration;
    }
}
