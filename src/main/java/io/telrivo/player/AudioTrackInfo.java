/*
 * Value object for one track that ExtractorSession.open found: the source id, the track id from
 * the format, the ordinal and the format itself. Equality and hashing use all four.
 */
package io.telrivo.player;

import java.util.Objects;

public final class AudioTrackInfo {
    public final String sourceUri;
    public final String trackId;
    public final int trackOrdinal;
    public final androidx.media3.common.Format format;

    public AudioTrackInfo(String sourceUri, String trackId, int trackOrdinal, androidx.media3.common.Format format) {
        this.sourceUri = sourceUri;
        this.trackId = trackId;
        this.trackOrdinal = trackOrdinal;
        this.format = format;
    }

    @Override
    public final String toString() {
        return new StringBuilder("TelrivoAudioTrackInfo(sourceUri=").append(sourceUri).append(", trackId=").append(trackId).append(", trackOrdinal=")
                .append(trackOrdinal).append(", format=").append(format).append(")").toString();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioTrackInfo)) {
            return false;
        }
        AudioTrackInfo that = (AudioTrackInfo) other;
        // Objects.equals treats two nulls as equal for the string and format fields; ordinals
        // compare by value.
        if (!Objects.equals(sourceUri, that.sourceUri)) {
            return false;
        }
        if (!Objects.equals(trackId, that.trackId)) {
            return false;
        }
        if (trackOrdinal != that.trackOrdinal) {
            return false;
        }
        if (!Objects.equals(format, that.format)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds sourceUri, trackId, trackOrdinal and format in that order with multiplier 31. Only
        // trackId is null-checked, so sourceUri and format must be non-null here.
        int result = sourceUri.hashCode() * 31;
        result = (result + (trackId == null ? 0 : trackId.hashCode())) * 31;
        result = (Integer.hashCode(trackOrdinal) + result) * 31;
        return format.hashCode() + result;
    }
}
