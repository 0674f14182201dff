/*
 * Holds a track's SourceType together with its index and label, each set once.
 */
package io.telrivo.player;

public final class TrackDescriptor {
    public final int index;
    public final String label;
    public final SourceType track;

    public TrackDescriptor(SourceType track, int index, String label) {
        this.track = track;
        this.index = index;
        this.label = label;
    }
}
