/*
 * Immutable value pairing a list of audio tracks with a seek map, with equality, hash and text
 * built from both fields.
 */
package io.telrivo.player;

import java.util.ArrayList;

public final class OpenResult {
    public final ArrayList audioTracks;
    public final o1.c0_2 seekMap;

    public OpenResult(ArrayList tracks, o1.c0_2 seekMap) {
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
        return this.audioTracks.equals(other.audioTracks) && u5.i_2.a(this.seekMap, other.seekMap);
    }

    @Override
    public final int hashCode() {
        int result = this.audioTracks.hashCode() * 31;
        o1.c0_2 seekMap = this.seekMap;
        return result + (seekMap == null ? 0 : seekMap.hashCode());
    }

    @Override
    public final String toString() {
        return "OpenResult(audioTracks=" + this.audioTracks + ", seekMap=" + this.seekMap + ")";
    }
}
