/*
 * Immutable value pairing a list of audio tracks with a seek map, with equality, hash and text
 * built from both fields.
 */
package io.telrivo.player;

import java.util.ArrayList;

public final class OpenResult {
    public final ArrayList audioTracks;
    public final androidx.media3.extractor.SeekMap seekMap;

    public OpenResult(ArrayList tracks, androidx.media3.extractor.SeekMap seekMap) {
        super();
        this.audioTracks = tracks;
        this.seekMap = seekMap;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OpenResult)) {
            return false;
        }
        OpenResult other = (OpenResult) obj;
        // Track lists compare element by element in order; audioTracks is dereferenced here and in
        // hashCode, so it must not be null, while a null seekMap is handled by hashCode.
        return this.audioTracks.equals(other.audioTracks) && kotlin.jvm.internal.Intrinsics.areEqual(this.seekMap, other.seekMap);
    }

    @Override
    public final int hashCode() {
        int result = this.audioTracks.hashCode() * 31;
        androidx.media3.extractor.SeekMap seekMap = this.seekMap;
        return result + (seekMap == null ? 0 : seekMap.hashCode());
    }

    @Override
    public final String toString() {
        return "OpenResult(audioTracks=" + this.audioTracks + ", seekMap=" + this.seekMap + ")";
    }
}
