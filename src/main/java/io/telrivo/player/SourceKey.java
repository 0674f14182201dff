/*
 * Key of one cached audio track in AudioChunkCache: the track ordinal and the source uri. Equality
 * and hashing use both.
 */
package io.telrivo.player;

import java.util.Objects;

public final class SourceKey {
    public final int trackOrdinal;
    public final String sourceUri;

    public SourceKey(int trackOrdinal, String sourceUri) {
        this.trackOrdinal = trackOrdinal;
        this.sourceUri = sourceUri;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SourceKey)) return false;
        SourceKey that = (SourceKey) other;
        return trackOrdinal == that.trackOrdinal && Objects.equals(sourceUri, that.sourceUri);
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(trackOrdinal) * 31 + (sourceUri == null ? 0 : sourceUri.hashCode());
    }
}
